/*
 * Tracks a batch transformation over one source table as two sets of row-number ranges, one for
 * processed rows and one for failed rows, plus a commit count and the highest row number seen.
 * Each add call puts ranges into a set ordered by start, then rebuilds that set with mergeMarkers,
 * which joins touching or overlapping ranges and raises highestRowNumProcessed. The remove methods
 * cut a range out with removeMarker and return a new set without storing it. The mutators, the set
 * getters and the commit-count getters are synchronized on the instance, and toString renders the
 * whole state as JSON through a shared Gson.
 */
package com.pelvofen.bdt.data;

import com.google.gson.Gson;
import com.pelvofen.bdt.batch.listener.BatchMarker;

import java.util.Comparator;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class TransformationExecutionContext {

    /**
     * Set only by the full constructor, so it stays 0 with the other two.
     */
    private long batchExecutionId;
    private String sourceTable;
    private String orderByColumn;
    private Set<BatchMarker> processedRows;
    private Set<BatchMarker> failedRows;
    private long commitCount;
    /**
     * Raised only by mergeMarkers, to the largest end of any marker it has walked, whether in the
     * processed set or the failed set.
     */
    private long highestRowNumProcessed;
    /**
     * Gson leaves static fields out, so this field does not appear in the JSON from toString.
     */
    private static Gson gson = new Gson();

    public TransformationExecutionContext() {
        // Both sets are ordered by start through RecordMarkerComparator, and mergeMarkers depends
        // on that start order to join neighbours in a single pass.
        processedRows = new ConcurrentSkipListSet<>(new RecordMarkerComparator());
        failedRows = new ConcurrentSkipListSet<>(new RecordMarkerComparator());
    }

    /**
     * The given sets are stored by reference and not merged here; the next add call merges
     * whichever set it changes.
     */
    public TransformationExecutionContext(long batchExecutionId, String sourceTable, String orderByColumn, Set<BatchMarker> successRows,  Set<BatchMarker> failedRows, long commitCount, long highestRowNumProcessed) {
        this.batchExecutionId = batchExecutionId;
        this.sourceTable = sourceTable;
        this.orderByColumn = orderByColumn;
        this.processedRows = successRows;
        this.failedRows = failedRows;
        this.commitCount = commitCount;
        this.highestRowNumProcessed = highestRowNumProcessed;
    }

    public TransformationExecutionContext(String sourceTable, String orderByColumn) {
        this.sourceTable = sourceTable;
        this.orderByColumn = orderByColumn;
        processedRows = new ConcurrentSkipListSet<>(new RecordMarkerComparator());
        failedRows = new ConcurrentSkipListSet<>(new RecordMarkerComparator());
    }

    /**
     * Adds one range and re-merges the set, so with {1-5} held, adding 6-9 leaves {1-9}. A marker
     * whose start equals one already held compares as a duplicate and is not added.
     */
    public synchronized void addProcessedRows(BatchMarker marker) {
        processedRows.add(marker);
        processedRows = mergeMarkers(processedRows);
    }

    public synchronized void addFailedRows(BatchMarker marker) {
        failedRows.add(marker);
        failedRows = mergeMarkers(failedRows);
    }

    /**
     * Walks the markers in set order, keeping prev as the last kept range. A range that starts
     * right after prev's end or inside prev stretches prev in place; anything else is kept and
     * becomes prev. For example, 1-5, 3-8, 9-12 and 20-25 give 1-12 and 20-25. The kept markers
     * are the input objects themselves, changed in place.
     */
    private Set<BatchMarker> mergeMarkers(Set<BatchMarker> recordMarkers) {
        // Unlike the constructor sets, this set has no comparator and orders by BatchMarker's own
        // ordering.
        Set<BatchMarker> temp = new ConcurrentSkipListSet<>();

        // A null set comes back as null.
        if(recordMarkers == null) return recordMarkers;

        BatchMarker prev = null;
        for(BatchMarker current : recordMarkers) {
            if(prev != null) {
                if(prev.getEnd() == current.getStart() -1) {
                    prev.setEnd(current.getEnd());
                } else if( current.getStart() >= prev.getStart() && current.getStart() <= prev.getEnd()) {
                    if(current.getEnd() > prev.getEnd()) {
                        prev.setEnd(current.getEnd());
                    }
                } else if( current.getEnd() >= prev.getStart() && current.getEnd() <= prev.getEnd()) {
                    if(current.getStart() < prev.getStart()) {
                        prev.setStart(current.getStart());
                    }
                } else {
                    temp.add(current);
                    prev = current;
                }
            } else {
                temp.add(current);
                prev = current;
            }
            // Runs for every marker, including those merged away.
            if(current.getEnd() > this.highestRowNumProcessed) {
                this.highestRowNumProcessed = current.getEnd();
            }
        }
        return temp;
    }

    /**
     * Returns failedRows minus the range and leaves the field as it was, so the result takes
     * effect only once passed to setFailedRecords.
     */
    public synchronized Set<BatchMarker> removeFailedRecords(BatchMarker recordMarker) {
        return removeMarker(this.failedRows, recordMarker);
    }

    public synchronized Set<BatchMarker> removeProcessedRecords(BatchMarker recordMarker) {
        return removeMarker(this.processedRows, recordMarker);
    }

    /**
     * Each cut feeds the next. With an empty argument the live processedRows set itself is
     * returned.
     */
    public synchronized Set<BatchMarker> removeProcessedRecords(Set<BatchMarker> recordMarkers) {
        Set<BatchMarker> result = this.processedRows;
        for(BatchMarker marker : recordMarkers) {
            result = removeMarker(result, marker);
        }
        return result;
    }

    /**
     * Builds a new set of fresh markers holding what remains of each range after recordMarker's
     * range is cut out. Overlapping ranges keep only their parts before or after the cut, and
     * other ranges are copied. Cutting 4-6 from 1-10 leaves 1-3 and 7-10, while cutting 1-10 from
     * 3-8 leaves nothing. A null set or marker returns the set unchanged.
     */
    public Set<BatchMarker> removeMarker(Set<BatchMarker> recordMarkers, BatchMarker recordMarker) {

        Set<BatchMarker> newFailed = new ConcurrentSkipListSet<>();
        if (recordMarkers == null || recordMarker == null) return recordMarkers;

        for(BatchMarker current : recordMarkers) {
            if ( recordMarker.getStart() == current.getStart()) {
                if(recordMarker.getEnd() < current.getEnd()) {
                    newFailed.add(new BatchMarker(recordMarker.getEnd() + 1 , current.getEnd()));
                }
            } else if( recordMarker.getStart() > current.getStart() && recordMarker.getStart() <= current.getEnd()) {
                if(recordMarker.getEnd() < current.getEnd()) {
                    BatchMarker split = new BatchMarker(recordMarker.getEnd() + 1 , current.getEnd());
                    newFailed.add(split);
                }
                newFailed.add(new BatchMarker(current.getStart(), recordMarker.getStart() - 1));
            } else if( recordMarker.getStart() < current.getStart() && recordMarker.getEnd() >= current.getStart()) {
                if(recordMarker.getEnd() < current.getEnd()) {
                    newFailed.add(new BatchMarker(recordMarker.getEnd() + 1 , current.getEnd()));
                }
            } else {
                newFailed.add(new BatchMarker(current.getStart(), current.getEnd()));
            }
        }
        return newFailed;
    }

    @Override
    public synchronized String toString() {
        return gson.toJson(this);
    }

    /**
     * Compares starts only, so two markers with the same start are equal and a set keeps just the
     * first one added.
     */
    private class RecordMarkerComparator implements Comparator<BatchMarker> {
        @Override
        public int compare(BatchMarker o1, BatchMarker o2) {
            return (int)(o1.getStart() - o2.getStart());
        }
    }

    public synchronized Set<BatchMarker> getProcessedRows() {
        return processedRows;
    }

    /**
     * Adds all the ranges first and merges once at the end.
     */
    public synchronized void addProcessedRows(Set<BatchMarker> recordMarkers) {
        processedRows.addAll(recordMarkers);
        processedRows = mergeMarkers(processedRows);
    }

    public synchronized long getCommitCount() {
        return commitCount;
    }

    public synchronized void setCommitCount(long commitCount) {
        this.commitCount = commitCount;
    }

    public long getBatchExecutionId() {
        return batchExecutionId;
    }

    public String getSourceTable() {
        return sourceTable;
    }

    public String getOrderByColumn() {
        return orderByColumn;
    }

    public synchronized Set<BatchMarker> getFailedRows() {
        return failedRows;
    }

    public long getHighestRowNumProcessed() {
        return highestRowNumProcessed;
    }

    /**
     * Replaces the set outright; later merges and removals work on the given set.
     */
    public synchronized void setFailedRecords(Set<BatchMarker> failedRows) {
        this.failedRows = failedRows;
    }

    public synchronized void setProcessedRows(Set<BatchMarker> processedRows) {
        this.processedRows = processedRows;
    }
}
