package com.pelvofen.bdt.dto.policy.data;

/**
 * Shared settings of file sources. The constructor takes encoding second, while subclass JSON
 * creators take it later, so check argument order in super calls.
 */
public abstract class AbstractFileInfo extends AbstractDataInfo {
    // This is the path of the file in the file system
    private String filepath;
    // The encoding of the data in this file
    private String encoding;
    // The number of columns in the file.
    private int columnCount;
    // True if the file has a header row from which the column names can be
    // extracted; false if it does not; null if it has not been determined yet.
    private Boolean hasHeaderRow;
    // Whether backslash escapes in the input are handled when the file is read.
    private boolean unescapeInput;

    public AbstractFileInfo(String filepath, String encoding, int columnCount, Boolean hasHeaderRow,
            boolean unescapeInput) {
        this.filepath = filepath;
        this.columnCount = columnCount;
        this.hasHeaderRow = hasHeaderRow;
        this.unescapeInput = unescapeInput;
        this.encoding = encoding;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * May return null while the header row is undetermined. Unboxing it directly throws
     * NullPointerException.
     */
    public Boolean hasHeaderRow() {
        return hasHeaderRow;
    }

    /**
     * Treats an undetermined header flag as no header, so callers get a plain boolean.
     */
    public boolean hasHeaderRowWithNullCheck() {
        return (hasHeaderRow == null) ? false : hasHeaderRow;
    }

    public boolean isUnescapeInput() {
        return unescapeInput;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setHasHeaderRow(Boolean hasHeaderRow) {
        this.hasHeaderRow = hasHeaderRow;
    }

    public void setUnescapeInput(boolean unescapeInput) {
        this.unescapeInput = unescapeInput;
    }

}
