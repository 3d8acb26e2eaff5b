/*
 * Wraps an ItemStreamReader and returns its items in RecordItemBatch chunks, each tagged with a
 * BatchMarker giving a record range. open() positions the delegate first. In normal mode it
 * restores a RecordOutputState from the execution context and skips the leading block already
 * written. In rollback with in-place update it moves to the first processed range instead. Each
 * read() then either steps over ranges already covered by markers (new/restart path) or walks the
 * processed ranges while passing over failed ones (rollback path). readCount, readRecordNumber,
 * failedMarker and processedMarker carry the position from one call to the next.
 */
package com.pelvofen.bdt.batch.reader;

import com.pelvofen.bdt.batch.BatchUtil;
import com.pelvofen.bdt.batch.listener.BatchMarker;
import com.pelvofen.bdt.batch.listener.RecordOutputState;
import com.pelvofen.bdt.data.TransformationExecutionContext;
import com.pelvofen.bdt.record.modal.RecordItemBatch;
import com.pelvofen.bdt.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamException;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.NonTransientResourceException;
import org.springframework.batch.item.ReaderNotOpenException;
import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.jdbc.UncategorizedSQLException;

/**
 * Custom batch reader to return RecordItemBatch.
 * 
 *
 */
public class BatchItemStreamReader<T> implements ItemStreamReader<RecordItemBatch<T>>, BatchItemReader<RecordItemBatch<T>> {

	private ItemStreamReader<T> itemReader;
	/**
	 * Number of source records passed so far in the new/restart path, whether read or jumped over;
	 * the next batch marker starts at readCount + 1.
	 */
	private int readCount;
	private int readSkipCount;
	private int size;
	private Logger logger = LoggerFactory.getLogger(BatchItemStreamReader.class);
	private RecordOutputState state;
	private int linesToSkip = 0;
	private boolean inPlaceUpdate;
	private boolean rollback;
	private TransformationExecutionContext transformationTableDetails;
	/**
	 * Current ranges in the context's failed and processed row lists, moved on with
	 * MiscUtil.getNext as reading passes them; null means no range is left.
	 */
	private BatchMarker failedMarker;
	private BatchMarker processedMarker;
	/**
	 * Source record number of the next record the delegate will return, used only by the rollback
	 * path.
	 */
	private int readRecordNumber;

	public void initializeLogger(Logger logger) {
		this.logger = logger;
	}

	public BatchItemStreamReader(ItemStreamReader<T> itemReader, int size,
			int linesToSkip) {

		this.itemReader = itemReader;
		this.size = size;
		this.linesToSkip = linesToSkip;
	}

	public BatchItemStreamReader(ItemStreamReader<T> itemReader, int size,
			int linesToSkip, boolean inPlaceUpdate, TransformationExecutionContext tableState, boolean rollback) {
		this(itemReader, size, linesToSkip);
		this.inPlaceUpdate = inPlaceUpdate;
		this.transformationTableDetails = tableState;
		// Without a context both markers stay null, so rollback mode does no jump in open and
		// readForRollback returns null straight away.
		if (transformationTableDetails != null) {
			this.failedMarker = MiscUtil.getFirst(transformationTableDetails.getFailedRows());
			this.processedMarker = MiscUtil.getFirst(transformationTableDetails.getProcessedRows());
		}
		this.rollback = rollback;
	}

	@Override
	public void open(ExecutionContext executionContext)
			throws ItemStreamException {

		try {

			itemReader.open(executionContext);
			if (!inPlaceUpdate) { // for incremental run
				state = BatchUtil.getRecordOutputState(executionContext);
				// For example, if the first marker covers records 1..50, the delegate is advanced
				// by 50 records and readCount becomes 50, so the next batch is numbered from 51.
				long skipCount = jumpToItem(itemReader, state);
				readCount += skipCount;
			} else if (inPlaceUpdate && rollback && processedMarker != null) { // for rollback with in-place update mode
				// Reads start - 1 records so that the delegate sits on the first processed record.
				// For a range starting at 10 that is 9 reads, and readRecordNumber becomes 10.
				jumpToItem(itemReader, processedMarker.getStart() - 1);
				readRecordNumber = processedMarker.getStart();
			}
		}

		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new ItemStreamException(e);
		}
	}

	/**
	 * Method to jump to last write position in case restart.
	 * 
	 * @param itemReader
	 * @param state
	 * @throws Exception
	 */
	private long jumpToItem(ItemStreamReader<T> itemReader,
			RecordOutputState state) throws Exception {

		int jumpTo = 0;

		if (null != state) {
			BatchMarker firstMarker = state.getFirstMarker();
			if (firstMarker != null && firstMarker.getStart() == 1) {
				if (itemReader instanceof CustomJdbcCursorItemReader) {
					((CustomJdbcCursorItemReader) itemReader)
							.jumpToRecord(firstMarker.getEnd());
					return firstMarker.getEnd();
				}

				if (itemReader instanceof FlatFileItemReader) {
					// FlatFileItemReader.open has already skipped the header and offset lines
					jumpTo = firstMarker.getEnd();
					// A read that throws still counts toward the jump here, unlike in the
					// count-based jumpToItem, which counts only reads that succeed.
					for (int i = 0; i < jumpTo; i++) {
						try {
							itemReader.read();
						}

						catch (Exception e) {
							logger.debug("Ignore read skip exception.");
						}
					}
					return jumpTo;
				}
			}
		}
		return 0;
	}

	@Override
	public void update(ExecutionContext executionContext)
			throws ItemStreamException {
		try {
			itemReader.update(executionContext);
		}

		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	@Override
	public void close() throws ItemStreamException {
		try {
			itemReader.close();
		}

		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public int getReadCount() {
		return readCount;
	}

	@Override
	public synchronized RecordItemBatch<T> read() throws Exception {
		if (inPlaceUpdate && rollback)
			return readForRollback();
		return readForNewOrRestart();
	}

	/**
	 * Example: readCount 0 and processed markers 1..50 and 81..100. The first pass jumps 50
	 * records and returns -1, so the loop repeats. The second pass returns min(size, 30), and the
	 * batch covers records 51..80.
	 */
	public RecordItemBatch<T> readForNewOrRestart() throws Exception {

		BatchItemStreamReader<T>.ResultHolder holder = new ResultHolder();
		int readSize = size;

		try {
			while (true) {
				if (inPlaceUpdate) {
					readSize = skipIfAlreadyProcessedInPlaceUpdate(transformationTableDetails);
				} else
					readSize = skipIfAlreadyProcessed();

				if (readSize < 0)
					continue;
				else
					break;
			}
		}

		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}

		boolean result = true;

		do {
			try {
				result = process(itemReader.read(), holder, readSize);
			} catch (UncategorizedSQLException rset) {
				// Error code -4470 ends this batch like end of input; any other SQL error
				// propagates.
				if (rset.getSQLException().getErrorCode() == -4470)
					logger.trace(rset.getMessage());
				else
					throw rset;

				result = false;
			} catch (NonTransientResourceException | ReaderNotOpenException fatal) {
				// the delegate cannot go on (I/O failure, not open): every further read fails the same way
				throw fatal;
			} catch (Exception e) {
				logger.error("Exception: " + e.getCause());
				// result is not reset, so it stays true and reading continues past the bad item.
				readSkipCount++;
			}
		} while (result);

		if (holder.getRecords() == null
				|| holder.getRecords().size() < 1) {
			return null;
		} else {

			// With readCount 50 and 30 items, the marker is 51..80 and readCount becomes 80.
			int start = readCount + 1;
			setReadCount(readCount + holder.getRecords().size());

			return new RecordItemBatch<T>(
					holder.getRecords(), new BatchMarker(start, readCount));
		}

	}

	/**
	 * Example: processed 1..10, failed 4..5, large size, readRecordNumber 1 after open. Records
	 * 1..3 are read, then record 4 starts the failed range. The delegate jumps 2 records and the
	 * batch 1..3 is returned with readRecordNumber 6. The next call reads 6..10 and then finds no
	 * further processed range, so it returns batch 6..10.
	 */
	public RecordItemBatch<T> readForRollback() throws Exception {
		BatchItemStreamReader<T>.ResultHolder holder = new ResultHolder();
		int readSize = size;

		boolean result = false;
		int batchStart = -1;
		int batchEnd = -1;

		do {
			try {
				if (processedMarker != null) {
					if (readRecordNumber > processedMarker.getEnd()) {
						processedMarker = MiscUtil.getNext(transformationTableDetails.getProcessedRows(),
								processedMarker);
						int end = readRecordNumber - 1;
						int prevEnd;
						if (processedMarker != null) {
							prevEnd = readRecordNumber;
							readRecordNumber = processedMarker.getStart();
							jumpToItem(itemReader, readRecordNumber - prevEnd);
						}
						// An empty batch carries on into the next processed range; a non-empty
						// one, or the end of the ranges, closes the batch at the last record of
						// the range just left.
						if (holder.getRecords().size() > 0 || processedMarker == null) {
							batchEnd = end;
							break;
						}
					}
					if (!isFailed(readRecordNumber)) {
						result = process(itemReader.read(), holder, readSize);
						if (batchStart == -1)
							batchStart = readRecordNumber;
						batchEnd = readRecordNumber;
						readRecordNumber++;
					} else {
						int nextStart = failedMarker.getEnd() + 1;
						jumpToItem(itemReader, nextStart - readRecordNumber);
						failedMarker = MiscUtil.getNext(transformationTableDetails.getFailedRows(),
								failedMarker);
						// A batch never spans a failed range: gathered items are returned first,
						// and the skip position is kept for the next call.
						if (holder.getRecords().size() > 0) {
							batchEnd = readRecordNumber - 1;
							readRecordNumber = nextStart;
							break;
						}
						readRecordNumber = nextStart;
						result = true;
					}
				}
			} catch (UncategorizedSQLException rset) {
				if (rset.getSQLException().getErrorCode() == -4470)
					logger.trace(rset.getMessage());
				else
					throw rset;

				result = false;
			} catch (NonTransientResourceException | ReaderNotOpenException fatal) {
				// the delegate cannot go on (I/O failure, not open): every further read fails the same way
				throw fatal;
			} catch (Exception e) {
				logger.error("Exception" + e.getCause());
				readSkipCount++;
			}
		} while (result);

		if (holder.getRecords() == null
				|| holder.getRecords().size() < 1) {
			return null;
		} else {
			setReadCount(readCount + holder.getRecords().size());

			// Unlike the new/restart path, the marker here uses source record numbers, not
			// readCount.
			return new RecordItemBatch<T>(
					holder.getRecords(), new BatchMarker(batchStart, batchEnd));
		}
	}

	/**
	 * Matches only the first record of the current failed range, so it relies on reading reaching
	 * failed ranges in order.
	 */
	private boolean isFailed(int readRecordNumber) {
		if (failedMarker != null && readRecordNumber == failedMarker.getStart())
			return true;
		return false;
	}

	/**
	 * Method to skip records that are already processed from last run.
	 * 
	 * @throws Exception
	 */
	private int skipIfAlreadyProcessed() throws Exception {
		int currentRead = readCount;
		int readSize = size;

		// Once readCount reaches the end of the saved state, or there is no state, full batches of
		// size are read.
		if (null == state || currentRead >= state.getEnd()) {
			return readSize;
		}

		// Returns -1 after jumping past a processed range that covers readCount. Otherwise it
		// returns the gap up to the next range, capped at size.
		for (BatchMarker marker : state.getRecordMarkers()) {
			if (marker.getStart() - 1 <= currentRead
					&& marker.getEnd() - 1 >= currentRead) {
				currentRead = marker.getEnd();
				readSize = -1;
				break;
			} else if (currentRead <= marker.getStart() - 1) {
				readSize = Math.min(size, marker.getStart() - currentRead - 1);
				break;
			}
		}

		// The delegate and readCount move together, so markers stay aligned with source records.
		if (currentRead > readCount) {
			jumpToItem(itemReader, (currentRead - readCount));
			readCount = currentRead;
		}

		return readSize;

	}

	/**
	 * Works like skipIfAlreadyProcessed, except that a failed range lying inside a processed range
	 * is re-read as its own batch. Example: processed 1..20 and failed 5..7 with readCount 0 gives
	 * a jump of 4 and a read size of 3 (records 5..7). The next call jumps to 20 and returns -1.
	 */
	private int skipIfAlreadyProcessedInPlaceUpdate(TransformationExecutionContext state) throws Exception {
		int currentRead = readCount;
		int readSize = size;

		if (null == state) {
			return readSize;
		}
		for (BatchMarker marker : state.getProcessedRows()) {
			if (failedMarker != null && failedMarker.getStart() >= marker.getStart()
					&& failedMarker.getEnd() <= marker.getEnd()) {
				currentRead = failedMarker.getStart() - 1;
				readSize = failedMarker.getEnd() - failedMarker.getStart() + 1;
				failedMarker = MiscUtil.getNext(state.getFailedRows(),
						failedMarker);
				break;
			} else if (marker.getStart() - 1 <= currentRead
					&& marker.getEnd() - 1 >= currentRead) {
				currentRead = marker.getEnd();
				readSize = -1;
				break;
			} else if (currentRead <= marker.getStart() - 1) {
				readSize = Math.min(size, marker.getStart() - currentRead - 1);
				break;
			}
		}

		if (currentRead > readCount) {
			jumpToItem(itemReader, (currentRead - readCount));
			readCount = currentRead;
		}

		return readSize;

	}

	/**
	 * Only successful reads reduce count, so count items are actually returned before this method
	 * ends.
	 */
	private void jumpToItem(ItemStreamReader<T> itemReader, long count) throws Exception {
		while (count > 0) {
			try {
				itemReader.read();
				--count;
			} catch (Exception e) {
				logger.debug("Ignore read skip exception");
			}
		}
	}

	/**
	 * Returns false to stop on end of input or when the list reaches readSize.
	 */
	private boolean process(T value,
			BatchItemStreamReader<T>.ResultHolder holder, int readSize) {

		if (value == null) {
			return false;
		}

		holder.addRecord(value);
		if (holder.getRecords().size() == readSize)
			return false;
		else
			return true;

	}

	/**
	 * Class to hold list of items;
	 * 
	 * 
	 */
	private class ResultHolder {
		private List<T> records = new ArrayList<T>();

		public List<T> getRecords() {
			return records;
		}

		public void addRecord(T record) {
			records.add(record);
		}
	}

	private void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	@Override
	public int getReadSkipCount() {
		return readSkipCount;
	}

}
