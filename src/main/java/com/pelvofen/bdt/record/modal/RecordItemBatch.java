package com.pelvofen.bdt.record.modal;

import com.pelvofen.bdt.batch.listener.BatchMarker;

import java.util.List;

/**
 * The unit passed from reader to processor to writer: a list of records together with the range
 * of source rows it was read from. The marker keeps the full range even when the processor drops
 * failed records from the list.
 */
public class RecordItemBatch<T> {

    private List<T> records;
    private BatchMarker recordMarker;

    public RecordItemBatch(List<T> records, BatchMarker recordMarker) {
        this.records = records;
        this.recordMarker = recordMarker;
    }

    public List<T> getRecords() {
        return records;
    }

    public BatchMarker getRecordMarker() {
        return recordMarker;
    }

    /**
     * Number of records in the list, 0 for a null list.
     */
    public int getSize() {
        return (records == null) ? 0 : records.size();
    }

}
