package com.pelvofen.bdt.batch.file;

import org.springframework.batch.item.file.separator.SimpleRecordSeparatorPolicy;

/**
 * One line is one record, except that blank or whitespace-only lines are skipped: a blank line is
 * not the end of a record, so the reader moves on to the next line, and blank text left at the end
 * of the file gives no record.
 */
public class BlankLineRecordSeparatorPolicy extends SimpleRecordSeparatorPolicy {

    @Override
    public boolean isEndOfRecord(String line) {
        return line.trim().length() != 0 && super.isEndOfRecord(line);
    }

    /**
     * Drops the skipped blank text, so whitespace from blank lines is not glued to the front of
     * the next record.
     */
    @Override
    public String preProcess(String record) {
        if (record == null || record.trim().length() == 0) {
            return "";
        }
        return super.preProcess(record);
    }

    /**
     * Null ends the input when only blank lines were left.
     */
    @Override
    public String postProcess(String record) {
        if (record == null || record.trim().length() == 0) {
            return null;
        }
        return super.postProcess(record);
    }

}
