/*
 * Groups items from a delegate ItemReader into lists of up to size items, one list per read()
 * call, and returns null once a call gathers nothing. Lines that fail parsing are logged, stored
 * as failed records on the CustomStepExecutionDetails and counted as skips. Other exceptions are
 * counted as skips too, while fatal reader exceptions and SQL errors other than -4470 propagate.
 * As a step listener it opens an ItemStream delegate before the step and closes it afterwards.
 */
package com.pelvofen.bdt.batch.reader;

import com.pelvofen.bdt.batch.listener.CustomStepExecutionDetails;
import com.pelvofen.bdt.record.modal.TextLineRecordItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStream;
import org.springframework.batch.item.NonTransientResourceException;
import org.springframework.batch.item.ReaderNotOpenException;
import org.springframework.batch.item.file.FlatFileParseException;
import org.springframework.jdbc.UncategorizedSQLException;

/**
 * Custom batch list reader to return a list of items.
 * 
 * 
 */
public class BatchItemListReader<T> implements BatchItemReader<List<T>>, StepExecutionListener{
	
	private ItemReader<T> itemReader;
	private int size;
	private Logger logger= LoggerFactory.getLogger(BatchItemListReader.class);
	private int readCount;
	private int readSkipCount;
	private CustomStepExecutionDetails customStepExecutionDetails;
	
	public void initializeLogger(Logger logger) {
		this.logger = logger;
	}

	public BatchItemListReader(ItemReader<T> itemReader, int size) {
		this.itemReader = itemReader;
		this.size = size;

	}
	
	/**
	 * Must be set before any line can fail parsing, since the parse-failure branch calls it
	 * without a null check.
	 */
	public void setCustomStepExecutionDetails(
			CustomStepExecutionDetails customStepExecutionDetails) {
		this.customStepExecutionDetails = customStepExecutionDetails;
	}

	public int getReadCount() {
		return readCount;
	}
	
	private void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	@Override
	public List<T> read() throws Exception {

		// A new holder is made on every call, so each returned list belongs to its own batch.
		BatchItemListReader<T>.ResultHolder holder = new ResultHolder();
		boolean result = false;

		do {
			try {
				result = process(itemReader.read(), holder);
			} 

			catch (UncategorizedSQLException use) {
				// Error code -4470 ends the current list the same way end of input does, keeping
				// the items gathered so far.
				if (use.getSQLException().getErrorCode() == -4470)
					logger.trace(use.getMessage());
				else {
					logger.warn(use.getMessage());
					// any other SQL error is no end of input: the step must see it
					throw use;
				}
				
				result = false;
			}

			//A delegate that cannot go on (I/O failure, not open) would fail the same way on every read
			catch (NonTransientResourceException | ReaderNotOpenException fatal) {
				throw fatal;
			}

			//Lines that fail parsing are recorded as failed records and skipped
			catch (FlatFileParseException rpe) {
				logger.error(rpe.getMessage());
				logger.debug(rpe.getMessage(), rpe);
				customStepExecutionDetails.addFailedRecord(new TextLineRecordItem(rpe.getInput(), rpe.getLineNumber()));
				readSkipCount++;
				// The loop keeps going, so a bad line costs one skip rather than the rest of the
				// list.
				result = true;
			}

			catch (Exception e) {
				logger.error(e.getMessage());
				logger.debug(e.getMessage(), e);
				readSkipCount++;
				result = true;
			}

		} while (result);

		// For example, with size 3 and a delegate returning a, b, then null, the list [a, b] is
		// returned and readCount rises by 2. The next call gets null at once and returns null.
		if (holder.getRecords() == null
				|| holder.getRecords().size() < 1) {
			return null;
		} else {
			setReadCount(readCount + holder.getRecords().size());
			return holder.getRecords();
		}

	}

	/**
	 * Stops the loop on end of input or when the list holds exactly size items. With size 0 or
	 * below the count never matches, so only end of input stops it.
	 */
	private boolean process(T value,
			BatchItemListReader<T>.ResultHolder holder) {

		if (value == null) {
			return false;
		}

		holder.addRecord(value);
		if (holder.getRecords().size() == size)
			return false;
		else
			return true;

	}

	
	/**
	 * 
	 * Class to hold list of items;
	 *
	 */
	private class ResultHolder {
		private List<T> records= new ArrayList<T>(); 

		public List<T> getRecords() {
			return records;
		}

		public void addRecord(T record) {
			records.add(record);
		}
	}

	public int getReadSkipCount() {
		return readSkipCount;
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		if(itemReader instanceof ItemStream)
			((ItemStream)itemReader).open(stepExecution.getExecutionContext());
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		if(itemReader instanceof ItemStream){
			((ItemStream)itemReader).close();
		}
		// Returning null leaves the step's exit status as it is.
		return null;
	}

}
