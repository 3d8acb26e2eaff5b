package com.pelvofen.bdt.batch.listener;

import java.io.Serializable;

/**
 * An inclusive range of 1-based source rows, e.g. [11, 20] for the second batch of ten. Markers
 * order by start only, so sorted sets without a comparator keep one marker per start row. Stored
 * as JSON through Gson, which writes the two fields as "start" and "end".
 */
public class BatchMarker implements Comparable<BatchMarker>, Serializable {

    private static final long serialVersionUID = -3511463640582712153L;

    private int start;
    private int end;

    public BatchMarker(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public int compareTo(BatchMarker other) {
        return Integer.compare(this.start, other.start);
    }

    @Override
    public String toString() {
        return "BatchMarker [start=" + start + ", end=" + end + "]";
    }

}
