/*
 * Counts skipped items and collects them into the shared CustomStepExecutionDetails so the step
 * listener can write them to the bad-record file.
 */
package com.pelvofen.bdt.batch.listener;

import com.pelvofen.bdt.record.modal.RecordItem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.SkipListener;

public class RecordItemSkipListener<T, S> implements SkipListener<T, S> {
	private static final Logger logger = LoggerFactory.getLogger(RecordItemSkipListener.class);

	private CustomStepExecutionDetails skipCounter;

	public RecordItemSkipListener(CustomStepExecutionDetails skipCounter) {
		this.skipCounter = skipCounter;
	}

	/**
	 * Read skips are not recorded here; the chunk listener takes the read skip count from the
	 * reader.
	 */
	@Override
	public void onSkipInRead(Throwable t) {

	}

	@Override
	public void onSkipInWrite(S item, Throwable t) {
		// Only List items are counted, and their elements are treated as RecordItem. A list of 3
		// records adds 3 to processSkipCount, not to writeSkipCount. Other item types are ignored.
		if (item instanceof List<?>) {
			List<RecordItem> records = (List<RecordItem>)item;
			skipCounter.setProcessSkipCount(skipCounter.getProcessSkipCount() + records.size());
			skipCounter.addFailedRecords(records);
		}

	}

	@Override
	public void onSkipInProcess(T item, Throwable t) {
		if (item instanceof List<?>) {
			List<RecordItem> records = (List<RecordItem>)item;
			skipCounter.setProcessSkipCount(skipCounter.getProcessSkipCount() + records.size());
			skipCounter.addFailedRecords(records);
		}

	}

}
