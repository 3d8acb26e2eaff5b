/*
 * Describes a file of fixed-length records registered as "FIXED_LENGTH_FILE". Besides the shared
 * file settings, it holds the record length, whether a line separator follows each record, and a
 * list of each column's start and end positions. The constructor forwards the common settings to
 * AbstractFileInfo and keeps the other three itself. Setters allow those three to be replaced
 * later.
 */
package com.pelvofen.bdt.dto.policy.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class FixedLengthRecordFileInfo extends AbstractFileInfo {

    // The start and end position of each field in the record
    private List<ColumnPositionInfo> columnPositionInfo;

    // The fixed length of the record
    private int recordLength;

    // <code>true</code> if the file has a line separator at the end of each line.
    private boolean lineSeparator;

    /**
     * The position list is read from the JSON key "columnPositions", not from a key named after
     * the field. Each element is built through ColumnPositionInfo's creator from "column",
     * "startIndex" and "endIndex".
     */
    @JsonCreator
    public FixedLengthRecordFileInfo(@JsonProperty("filepath") String inputFile,
            @JsonProperty("columnCount") int columnCount, @JsonProperty("hasHeaderRow") Boolean hasHeaderRow,
            @JsonProperty("unescapeInput") boolean unescapeInput, @JsonProperty("encoding") String encoding,
            @JsonProperty("columnPositions") List<ColumnPositionInfo> columnPositionInfo,
            @JsonProperty("recordLength") int recordLength, @JsonProperty("lineSeparator") boolean lineSeparator) {
        super(inputFile, encoding, columnCount, hasHeaderRow, unescapeInput);
        this.columnPositionInfo = columnPositionInfo;
        this.recordLength = recordLength;
        this.lineSeparator = lineSeparator;
    }

    public List<ColumnPositionInfo> getColumnPositionInfo() {
        return columnPositionInfo;
    }

    public int getRecordLength() {
        return recordLength;
    }

    public boolean hasLineSeparator() {
        return lineSeparator;
    }

    public void setLineSeparator(boolean lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public void setColumnPositionInfo(List<ColumnPositionInfo> columnPositionInfo) {
        this.columnPositionInfo = columnPositionInfo;
    }

    public void setRecordLength(int recordLength) {
        this.recordLength = recordLength;
    }
}
