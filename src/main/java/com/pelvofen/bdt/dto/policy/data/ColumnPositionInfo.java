package com.pelvofen.bdt.dto.policy.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ColumnPositionInfo {
    // Column number
    private int column;
    // Start position of the column in the record
    private int start;
    // End position of the column in the record
    private int end;

    /**
     * The JSON names the bounds "startIndex" and "endIndex", not "start" and "end". Renaming them
     * breaks reading existing JSON.
     */
    @JsonCreator
    public ColumnPositionInfo(@JsonProperty("column") int column, @JsonProperty("startIndex") int start,
            @JsonProperty("endIndex") int end) {
        this.column = column;
        this.start = start;
        this.end = end;
    }

    public int getColumn() {
        return column;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

}
