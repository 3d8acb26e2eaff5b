/*
 * Holds mutable per-step state that the batch listeners share. RecordItemSkipListener adds skip
 * counts and failed records, TransformationChunkListener copies the counts into the step execution
 * after each chunk, and TransformationStepListener reads the failed records, the bad-file settings
 * and the failure flag to write the bad-record file and choose the exit status.
 */
package com.pelvofen.bdt.batch.listener;

import com.pelvofen.bdt.dto.policy.data.AbstractFileInfo;
import com.pelvofen.bdt.record.modal.RecordItem;

import java.util.ArrayList;
import java.util.List;

public class CustomStepExecutionDetails {

	private String source;
	private String destination;
	/**
	 * RecordItemSkipListener adds to this count for both process skips and write skips.
	 */
	private int processSkipCount;
	private int writeSkipCount;
	private boolean createBadRecordFile;
	private AbstractFileInfo badFileInfo;
	private String badRecordFileHeader;
	/**
	 * When true, TransformationStepListener.afterStep returns FAILED whatever the write count is.
	 */
	private boolean batchFailed;
	/**
	 * TransformationStepListener.beforeStep stores this in the step context under "source.count".
	 */
	private int sourceCount;

	public int getProcessSkipCount() {
		return processSkipCount;
	}

	public void setProcessSkipCount(int processSkipCount) {
		this.processSkipCount = processSkipCount;
	}

	public int getWriteSkipCount() {
		return writeSkipCount;
	}

	/**
	 * Only this setter and addFailedRecord are synchronized. The other accessors rely on the caller
	 * for thread safety.
	 */
	public synchronized void setWriteSkipCount(int writeSkipCount) {
		this.writeSkipCount = writeSkipCount;
	}

	public List<RecordItem> getFailedRecords() {
		return failedRecords;
	}

	public void setFailedRecords(List<RecordItem> failedRecords) {
		this.failedRecords = failedRecords;
	}

	/**
	 * Starts as an empty list, so records can be added without calling setFailedRecords first;
	 * setFailedRecords replaces the whole list.
	 */
	private List<RecordItem> failedRecords = new ArrayList<RecordItem>();

	public synchronized void addFailedRecord(RecordItem record) {
		this.failedRecords.add(record);
	}

	public void addFailedRecords(List<RecordItem> records) {
		this.failedRecords.addAll(records);
	}

	/**
	 * When true, afterStep writes the failed records to the file described by badFileInfo.
	 */
	public boolean createBadRecordFile() {
		return createBadRecordFile;
	}

	public void setCreateBadRecordFile(boolean createBadRecordFile) {
		this.createBadRecordFile = createBadRecordFile;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getBadRecordFileHeader() {
		return badRecordFileHeader;
	}

	public void setBadRecordFileHeader(String badRecordFileHeader) {
		this.badRecordFileHeader = badRecordFileHeader;
	}

	public AbstractFileInfo getBadFileInfo() {
		return badFileInfo;
	}

	public void setBadFileInfo(AbstractFileInfo badFileInfo) {
		this.badFileInfo = badFileInfo;
	}

	public boolean isBatchFailed() {
		return batchFailed;
	}

	public void setBatchFailed(boolean batchFailed) {
		this.batchFailed = batchFailed;
	}

	public int getSourceCount() {
		return sourceCount;
	}

	public void setSourceCount(int sourceCount) {
		this.sourceCount = sourceCount;
	}

}
