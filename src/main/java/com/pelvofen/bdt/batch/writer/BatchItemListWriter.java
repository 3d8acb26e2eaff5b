/*
 * Writes batches of records through a wrapped ItemWriter and records which row ranges have been
 * written, so that a restarted step can resume. When the destination is a JdbcDataRepository, each
 * batch runs in its own transaction from that repository's transaction manager; otherwise the
 * batch is written directly. beforeStep must run before any write: it restores the restart state
 * from the step's execution context, opens a stream writer, and for in-place updates saves a fresh
 * copy of the transformation progress that every later write locks and updates. Write failures are
 * logged and counted as skipped rather than passed to Spring Batch, and afterStep closes a stream
 * writer.
 */
package com.pelvofen.bdt.batch.writer;

import com.pelvofen.bdt.batch.BatchUtil;
import com.pelvofen.bdt.batch.listener.BatchMarker;
import com.pelvofen.bdt.batch.listener.CustomStepExecutionDetails;
import com.pelvofen.bdt.batch.listener.RecordOutputState;
import com.pelvofen.bdt.data.DataRepository;
import com.pelvofen.bdt.data.JdbcDataRepository;
import com.pelvofen.bdt.data.TransformationExecutionContext;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.record.modal.RecordItemBatch;
import com.pelvofen.bdt.util.MiscUtil;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Must be registered as a step listener, since state and stepExecution stay null until beforeStep
 * runs.
 */
public class BatchItemListWriter<T> implements BatchItemWriter<RecordItemBatch<T>>, StepExecutionListener
{

  private ItemWriter<T>                    itemWriter;
  private CustomStepExecutionDetails       customStepExecutionDetails;
  /**
   * Items written by committed batches, or by successful batches when there is no transaction;
   * updated under the instance monitor.
   */
  private int                              writeCount;
  private RecordOutputState                state;
  /**
   * Replaced in beforeStep by a new context for the running step; writes synchronize on that
   * instance.
   */
  private TransformationExecutionContext   transformationTableDetails;
  /**
   * When true, progress is kept in transformationTableDetails and saved to the destination, which
   * must then be a JdbcDataRepository because beforeStep and doWriteInTransaction cast to it.
   */
  private boolean                          isInPlaceUpdate;
  private DataRepository                   destination;
  /**
   * Null unless the destination is a JdbcDataRepository; while null, every batch goes through
   * doWrite.
   */
  private DataSourceTransactionManager     transactionManager;
  /**
   * Execution context key from which beforeStep reads the saved RecordOutputState as a string.
   */
  public static final String               WRITE_MARKER           = "writer.marker";
  /**
   * Number of entries in the failed record list of customStepExecutionDetails that have already
   * become row markers, so each write adds only the entries appended since the previous one.
   */
  private volatile int                     failedCount;
  /**
   * Set in beforeStep when the restored progress already lists failed rows; each committed
   * non-rollback batch then takes its range off those failed rows.
   */
  private boolean                          hasPreviousFailedRecords;
  /**
   * Reverses in-place progress: a batch lowers the commit count and removes its range from the
   * processed rows, and newly failed rows are added as processed instead of failed.
   */
  private boolean                          rollback;
  /**
   * Held by a writing thread from adding its batch to the shared progress until its commit, so the
   * progress another thread saves never names rows that are not committed yet.
   */
  private final ReentrantLock              commitLock             = new ReentrantLock();
  private Logger                           logger                 = LoggerFactory.getLogger(BatchItemListWriter.class);

  /**
   * Set in beforeStep; its execution context receives the updated RecordOutputState after each
   * batch.
   */
  private StepExecution stepExecution;

  @Override
  public int getWriteCount()
  {
    return writeCount;
  }

  private void setWriteCount(int writeCount)
  {
    this.writeCount = writeCount;
  }

  /**
   * Constructor without a destination repository
   */
  public BatchItemListWriter(ItemWriter<T> itemWriter)
  {
    // With no destination and no transaction manager, every batch goes through doWrite and
    // in-place updating stays off.
    this.itemWriter = itemWriter;
  }

  /**
   * Constructor used for db writing; a JDBC destination enables transactional writes
   */
  public BatchItemListWriter(ItemWriter<T> itemWriter, DataRepository destination)
  {
    this.itemWriter = itemWriter;
    this.destination = destination;
    // Any other DataRepository leaves transactionManager null, so its batches are written without
    // a transaction.
    if (destination instanceof JdbcDataRepository)
    {
      transactionManager = ((JdbcDataRepository) destination).getTransactionManager();
    }
  }

  /**
   * Constructor used for db writing and in place updation
   */
  public BatchItemListWriter(
                             ItemWriter<T> itemWriter,
                             DataRepository destination,
                             boolean isInPlaceUpdate,
                             TransformationExecutionContext transformationTableDetails, boolean rollback)
  {
    this.itemWriter = itemWriter;
    this.destination = destination;
    if (destination instanceof JdbcDataRepository)
    {
      transactionManager = ((JdbcDataRepository) destination).getTransactionManager();
    }
    // Must be non-null when isInPlaceUpdate is true; beforeStep copies its table, ordering column,
    // row sets and counts.
    this.transformationTableDetails = transformationTableDetails;
    this.isInPlaceUpdate = isInPlaceUpdate;
    this.rollback = rollback;
  }

  /**
   * Must be set before writing, because every failure path and the in-place path read it.
   */
  public void setCustomStepExecutionDetails(CustomStepExecutionDetails customStepExecutionDetails)
  {
    this.customStepExecutionDetails = customStepExecutionDetails;
  }

  @Override
  public void write(List<? extends RecordItemBatch<T>> items) throws Exception
  {
    try
    {
      // Each batch gets its own transaction, so a failing batch does not undo batches committed
      // before it in the same list; the write methods catch their own failures and the loop goes
      // on with the next batch.
      for (RecordItemBatch<T> batch : items)
      {
        if (transactionManager != null)
        {
          doWriteInTransaction(batch);
        } else
        {
          doWrite(batch);
        }
      }

    } catch (NullPointerException e)
    {
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * Runs the item write and the saved in-place transformation state in one transaction; the write
   * count and the step's restart state are updated once it is committed. If any step throws, the
   * transaction is rolled back, an in-place batch's rows are taken off the progress again, and the
   * whole batch size is added to the write skip count.
   */
  public void doWriteInTransaction(RecordItemBatch<T> batch)
  {
    // A default definition means propagation REQUIRED with the data source's default isolation.
    TransactionStatus status = transactionManager.getTransaction(new DefaultTransactionDefinition());
    try
    {
      // If this throws, the lock has not been taken yet and the shared progress is left untouched.
      itemWriter.write(batch.getRecords());
      // Taken only after the item write succeeds, so the catch block can use lock ownership to
      // tell whether this batch's range has already entered the progress.
      commitLock.lock();
      // For in-place updates, progress is kept as processed and failed row ranges in the
      // destination. Otherwise it is kept in the step execution context, once committed.
      if (isInPlaceUpdate == true)
      {
        if (rollback)
        {
          // Example: a commit count of 500 and a batch of 100 give 400.
          synchronized (transformationTableDetails)
          {
            // reduce commit count
            transformationTableDetails.setCommitCount(transformationTableDetails.getCommitCount() - batch.getSize());

            // The set returned by removeProcessedRecords replaces the processed rows.
            Set<BatchMarker> markers = transformationTableDetails.removeProcessedRecords(batch.getRecordMarker());
            transformationTableDetails.setProcessedRows(markers);
          }

          // Example: with failedCount 2 and five failed records now, entries 2, 3 and 4 each
          // become a one-row marker such as [r, r], and failedCount becomes 5.
          List<RecordItem> failedRecords = customStepExecutionDetails.getFailedRecords();
          if (failedCount != failedRecords.size())
          {
            int i = failedCount;
            failedCount = failedRecords.size();
            while (i < failedCount)
            {
              RecordItem failedRecord = failedRecords.get(i);
              transformationTableDetails.addProcessedRows(new BatchMarker(failedRecord.getRowNumber(), failedRecord
                  .getRowNumber()));
              ++i;
            }
          }
        } else
        {
          // Example: a commit count of 500 plus a batch of 100 gives 600.
          synchronized (transformationTableDetails)
          {
            // add commit count
            transformationTableDetails.setCommitCount(transformationTableDetails.getCommitCount() + batch.getSize());

            // a copy: merging folds later ranges into the markers of the set, and the batch's own
            // range is needed whole to take it off again if the batch is not committed
            transformationTableDetails.addProcessedRows(new BatchMarker(batch.getRecordMarker().getStart(), batch.getRecordMarker().getEnd()));
          }
          // A retried row range that now commits is taken off the failed rows restored at step
          // start.
          if (hasPreviousFailedRecords)
          {
            Set<BatchMarker> markers = transformationTableDetails.removeFailedRecords(batch.getRecordMarker());
            transformationTableDetails.setFailedRecords(markers);
          }

          // Same catch-up as in the rollback branch, but here the new markers go to the failed
          // rows.
          List<RecordItem> failedRecords = customStepExecutionDetails.getFailedRecords();
          if (failedCount != failedRecords.size())
          {
            int i = failedCount;
            failedCount = failedRecords.size();
            while (i < failedCount)
            {
              RecordItem failedRecord = failedRecords.get(i);
              transformationTableDetails.addFailedRows(new BatchMarker(failedRecord.getRowNumber(), failedRecord
                  .getRowNumber()));
              ++i;
            }
          }
        }
        ((JdbcDataRepository) destination).updateTableTransformationState(
                                                                          transformationTableDetails,
                                                                          transformationTableDetails.getProcessedRows(),
                                                                          transformationTableDetails.getFailedRows());
      }
      // The commit comes only after the progress is saved; a failure while saving jumps to the
      // catch block, which rolls the transaction back.
      transactionManager.commit(status);
      // Same monitor that doWrite uses for the count.
      synchronized (this)
      {
        // add write count
        setWriteCount(getWriteCount() + batch.getSize());
      }
      // The restart state changes only after the commit, so it never lists a batch that was rolled
      // back.
      if (isInPlaceUpdate == false)
      {
        state.setCommitCount(state.getCommitCount() + batch.getSize());
        state.add(batch.getRecordMarker());
        BatchUtil.updateRecordOutputState(stepExecution.getExecutionContext(), state);
      }

    } catch (Exception e)
    {

      logger.error(e.getMessage(), e);
      // The whole batch counts as skipped, not only the item that failed, because the rollback
      // drops all of it.
      customStepExecutionDetails.setWriteSkipCount(customStepExecutionDetails.getWriteSkipCount() + batch.getSize());
      // The rows of an in-place batch that is not committed leave the progress that later batches save
      if (isInPlaceUpdate == true && commitLock.isHeldByCurrentThread())
      {
        synchronized (transformationTableDetails)
        {
          // Undoes the change made under the lock: rollback mode adds the size back and returns
          // the range to the processed rows; otherwise the size is subtracted and the range
          // removed.
          if (rollback)
          {
            transformationTableDetails.setCommitCount(transformationTableDetails.getCommitCount() + batch.getSize());
            transformationTableDetails.addProcessedRows(batch.getRecordMarker());
          } else
          {
            transformationTableDetails.setCommitCount(transformationTableDetails.getCommitCount() - batch.getSize());
            transformationTableDetails.setProcessedRows(transformationTableDetails.removeProcessedRecords(batch.getRecordMarker()));
          }
        }
      }
      // Rolled back after the progress is restored, while the commit lock is still held.
      transactionManager.rollback(status);
      logger.error(batch.getRecordMarker().toString());
    } finally
    {
      // The lock is held only when the item write succeeded, so it is released only in that case.
      if (commitLock.isHeldByCurrentThread())
      {
        commitLock.unlock();
      }
    }
  }

  /**
   * Writes a batch without a transaction; the count and restart state change only after the item
   * write returns.
   */
  public void doWrite(RecordItemBatch<T> batch)
  {
    try
    {
      itemWriter.write(batch.getRecords());

      // one thread at a time: steps with several threads write at the same time
      synchronized (this)
      {
        // add write count
        setWriteCount(getWriteCount() + batch.getSize());

        state.setCommitCount(state.getCommitCount() + batch.getSize());
        state.add(batch.getRecordMarker());
        BatchUtil.updateRecordOutputState(stepExecution.getExecutionContext(), state);
      }

    } catch (Exception e)
    {
      logger.error(e.getMessage(), e);
      // A failed batch adds its full size to the skip count and stays out of the restart state.
      customStepExecutionDetails.setWriteSkipCount(customStepExecutionDetails.getWriteSkipCount() + batch.getSize());
    }
  }

  @Override
  public void beforeStep(StepExecution stepExecution)
  {
    // The saved value must be a string; with nothing saved, the step starts from an empty state.
    String stateStr = (String) stepExecution.getExecutionContext().get(WRITE_MARKER);
    if (stateStr != null)
    {
      state = RecordOutputState.parseRecordOutputState(stateStr);
    } else
    {
      state = new RecordOutputState();
    }

    this.stepExecution = stepExecution;

    // A stream writer is opened with the step's context here and closed in afterStep.
    if (itemWriter instanceof ItemStreamWriter)
    {
      ((ItemStreamWriter<?>) itemWriter).open(stepExecution.getExecutionContext());
    }

    if (isInPlaceUpdate == true)
    {
      // The new context carries this step execution's id and copies of the previous processed and
      // failed rows in ConcurrentSkipListSets, which the step's threads can add to at once; these
      // sets order markers by BatchMarker's natural ordering.
      TransformationExecutionContext newStepDetails = new TransformationExecutionContext(
                                                                                         stepExecution.getId().longValue(),
                                                                                         transformationTableDetails.getSourceTable(),
                                                                                         transformationTableDetails.getOrderByColumn(),
                                                                                         new ConcurrentSkipListSet<BatchMarker>(
                                                                                                                                                   transformationTableDetails.getProcessedRows()),
                                                                                         new ConcurrentSkipListSet<BatchMarker>(
                                                                                                                                                   transformationTableDetails.getFailedRows()),
                                                                                         transformationTableDetails.getCommitCount(),
                                                                                         transformationTableDetails.getHighestRowNumProcessed());

      ((JdbcDataRepository) destination).saveTableTransformationState(newStepDetails);

      // After this, every write synchronizes on and saves this new instance.
      transformationTableDetails = newStepDetails;

      // Failed rows from an earlier run enable the removal of retried ranges in
      // doWriteInTransaction.
      hasPreviousFailedRecords = !MiscUtil.isEmpty(transformationTableDetails.getFailedRows());

    }
  }

  @Override
  public ExitStatus afterStep(StepExecution stepExecution)
  {
    if (itemWriter instanceof ItemStreamWriter)
    {
      ((ItemStreamWriter<?>) itemWriter).close();
    }
    // Returning null leaves the step's exit status unchanged.
    return null;
  }

}
