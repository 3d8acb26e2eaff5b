/*
 * Wraps an ItemStreamWriter so that it accepts batches of records: each batch's records are
 * written, a write total shared by all instances grows by the batch size, and a RecordOutputState
 * tracks the commit count and row markers. open must come first, because it opens the inner writer
 * and restores the state; update passes the inner writer's state and this state into the execution
 * context. Every failure is logged and rethrown.
 */
package com.pelvofen.bdt.batch.writer;

import com.pelvofen.bdt.batch.BatchUtil;
import com.pelvofen.bdt.batch.listener.RecordOutputState;
import com.pelvofen.bdt.record.modal.RecordItemBatch;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemStreamWriter;

public class BatchItemStreamWriter<T> implements ItemStreamWriter<RecordItemBatch<T>>,
                BatchItemWriter<RecordItemBatch<T>>
{

  private ItemStreamWriter<T>   itemWriter;
  private int                   writeCount;
  private RecordOutputState     state;
  /**
   * Shared by every instance; each write copies the new total into the writing instance's
   * writeCount. Example: one instance writes 50 and another then writes 30, so the second reports
   * 80.
   */
  static int                    totalWriteCount = 0;
  /** Static as the total it guards, so that every instance takes the same lock. */
  static ReentrantLock          lock            = new ReentrantLock();

  private Logger                logger          = LoggerFactory.getLogger(BatchItemStreamWriter.class);

  /**
   * Replaces the logger used for the error messages below.
   */
  public void initializeLogger(Logger logger)
  {
    this.logger = logger;
  }

  @Override
  public int getWriteCount()
  {
    return writeCount;
  }

  private void setWriteCount(int writeCount)
  {
    this.writeCount = writeCount;
  }

  public BatchItemStreamWriter(ItemStreamWriter<T> itemWriter)
  {
    this.itemWriter = itemWriter;
  }

  @Override
  public void close() throws ItemStreamException
  {
    try
    {
      itemWriter.close();
    } catch (Exception e)
    {
      logger.error(e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public void open(ExecutionContext executionContext) throws ItemStreamException
  {
    try
    {
      itemWriter.open(executionContext);
      // When the context holds no state, an empty one is used.
      state = BatchUtil.getRecordOutputState(executionContext);
      if (state == null)
      {
        state = new RecordOutputState();
      }
    } catch (Exception e)
    {
      logger.error(e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public void update(ExecutionContext executionContext) throws ItemStreamException
  {
    try
    {
      itemWriter.update(executionContext);
      BatchUtil.updateRecordOutputState(executionContext, state);
    } catch (Exception e)
    {
      logger.error(e.getMessage(), e);
      throw e;
    }
  }

  @Override
  public void write(List<? extends RecordItemBatch<T>> items) throws Exception
  {
    try
    {
      for (RecordItemBatch<T> batch : items)
      {
        itemWriter.write(batch.getRecords());
        lock.lock();
        try
        {
          int tmpCount = totalWriteCount + batch.getSize();

          setWriteCount(tmpCount);
          totalWriteCount = tmpCount;
          // under the lock: steps with several threads write at the same time
          state.setCommitCount(state.getCommitCount() + batch.getSize());
        } finally
        {
          lock.unlock();
        }

        // The batch's row range joins the markers that the next update saves.
        state.add(batch.getRecordMarker());
      }
    } catch (Exception e)
    {
      logger.error(e.getMessage(), e);
      throw e;
    }
  }

}
