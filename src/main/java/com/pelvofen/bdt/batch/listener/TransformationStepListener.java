/*
 * beforeStep puts the source count into the step context, and with the table constructor also the
 * serialized table and its state. afterStep first writes the failed records collected in the
 * shared CustomStepExecutionDetails, then derives the exit status from the write count, the
 * batch-failed flag and, for in-place updates, the skip counts. The details object is filled by
 * RecordItemSkipListener during the step, so its list and counts are complete only by the time
 * afterStep runs.
 */
package com.pelvofen.bdt.batch.listener;

import com.pelvofen.bdt.batch.BatchUtil;
import com.pelvofen.bdt.data.DatabaseTable;
import com.pelvofen.bdt.data.TransformationExecutionContext;
import com.pelvofen.bdt.io.FileRecordWriter;
import com.pelvofen.bdt.record.modal.RecordItem;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.file.FlatFileItemWriter;

/** Step listener that stores the source count and table details before a step, and after the step writes the failed
 * records file and decides the exit status. */
public class TransformationStepListener implements StepExecutionListener {

    /** The custom step execution details. */
    private CustomStepExecutionDetails customStepExecutionDetails;
    /** The db table. */
    private DatabaseTable dbTable;
    /** The table state. */
    private TransformationExecutionContext tableState;

    /** The logger. */
    private Logger logger = LoggerFactory.getLogger(TransformationStepListener.class);

    /** The in place update. */
    private boolean inPlaceUpdate = false;

    /** Instantiates a new transformation step listener.
     * 
     * @param customStepExecutionDetails
     *            the custom step execution details */
    public TransformationStepListener(CustomStepExecutionDetails customStepExecutionDetails) {
        this.customStepExecutionDetails = customStepExecutionDetails;
    }

    /** Instantiates a new transformation step listener.
     * 
     * @param customStepExecutionDetails
     *            the custom step execution details
     * @param table
     *            the table
     * @param inPlaceUpdate
     *            the in place update
     * @param tableState
     *            the table state */
    public TransformationStepListener(CustomStepExecutionDetails customStepExecutionDetails, DatabaseTable table, boolean inPlaceUpdate,
	    TransformationExecutionContext tableState) {
        this.customStepExecutionDetails = customStepExecutionDetails;
        this.dbTable = table;
        this.inPlaceUpdate = inPlaceUpdate;
        this.tableState = tableState;
    }

    /* (non-Javadoc)
     * 
     * @see org.springframework.batch.core.StepExecutionListener#beforeStep(org.springframework.batch.core.StepExecution) */
    @Override
    public void beforeStep(StepExecution stepExecution) {
        // The source count is stored for every step, even when no table was given.
        stepExecution.getExecutionContext().put("source.count", customStepExecutionDetails.getSourceCount());
        // Only the four-argument constructor sets dbTable, so a listener built from the details
        // alone stores the source count only.
        if (dbTable != null) {
            stepExecution.getExecutionContext().put(BatchUtil.STR_TABLE_DETAILS, BatchUtil.serialize(this.dbTable));
            stepExecution.getExecutionContext().put(BatchUtil.STR_TABLE_STATE, BatchUtil.serialize(this.tableState));
        }
    }

    /* (non-Javadoc)
     * 
     * @see org.springframework.batch.core.StepExecutionListener#afterStep(org.springframework.batch.core.StepExecution) */
    @Override
    public ExitStatus afterStep(StepExecution stepExecution) {
        if (customStepExecutionDetails.createBadRecordFile()) {

            List<RecordItem> records = customStepExecutionDetails.getFailedRecords();
            FlatFileItemWriter<Object> writer = null;
            try {
                FileRecordWriter<Object> fileRecordWriter = new FileRecordWriter<Object>();
                // FileRecordWriter builds the flat-file writer from the bad-file settings held in
                // the details object.
                writer = fileRecordWriter.getWriter(customStepExecutionDetails.getBadFileInfo());

                // A fresh ExecutionContext opens the writer with no saved restart position.
                writer.open(new ExecutionContext());
                if (StringUtils.isNotEmpty(customStepExecutionDetails.getBadRecordFileHeader())) {
                    // The header goes out as a one-element list, so it is written as a single line
                    // before the records.
                    List<String> headers = Arrays.asList(customStepExecutionDetails.getBadRecordFileHeader());
                    writer.write(headers);
                }
                // All failed records are written in one call; an empty list still leaves the
                // header-only file.
                writer.write(records);

            } catch (Exception e) {
                // A failure while writing the bad file is only logged and does not change the exit
                // status chosen below.
                logger.error("error writing failed file", e);
            } finally {
                // Closing in finally releases the file even when a write throws; writer stays null
                // if getWriter itself threw.
                if (writer != null)
                    writer.close();
            }

        }

        // Logging only; it has no effect on the returned status.
        if (stepExecution.getExitStatus().equals(ExitStatus.COMPLETED) && stepExecution.getWriteCount() > 0) {
            logger.info("Records from {} has been transformed and added to {}", customStepExecutionDetails.getSource(), customStepExecutionDetails.getDestination());
        }

        // A step that wrote nothing, or one flagged as batch-failed, falls through to FAILED even
        // when the framework reports COMPLETED.
        if (stepExecution.getWriteCount() >= 1 && !customStepExecutionDetails.isBatchFailed()) {

            if (this.inPlaceUpdate) {
                // For in-place updates, any skip fails the step. For example, 100 records written
                // with 1 process skip gives FAILED, while 0 skips keeps the framework status.
                if (customStepExecutionDetails.getProcessSkipCount() + customStepExecutionDetails.getWriteSkipCount() > 0) {
                    return ExitStatus.FAILED;
                } else {
                    return stepExecution.getExitStatus();
                }
            }
            // Outside in-place updates, skips are tolerated and the framework's own status is
            // returned unchanged.
            return stepExecution.getExitStatus();
        }

        return ExitStatus.FAILED;
    }

}
