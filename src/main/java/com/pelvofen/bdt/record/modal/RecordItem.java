package com.pelvofen.bdt.record.modal;

import java.util.Map;

/**
 * One source record: its field values keyed by column name, and its 1-based row (or line) number
 * in the source. Aggregators write the fields in the map's iteration order, so line mappers and
 * row mappers hand in an insertion-ordered map.
 */
public class RecordItem {

    private Map<String, Object> fields;
    private int rowNumber;

    public RecordItem(Map<String, Object> fields, int rowNumber) {
        this.fields = fields;
        this.rowNumber = rowNumber;
    }

    /**
     * Returns the live map, so changes made through it show in the record.
     */
    public Map<String, Object> getFields() {
        return fields;
    }

    /**
     * Returns null both for an unknown column and for a column holding null.
     */
    public Object getValue(String column) {
        return fields.get(column);
    }

    /**
     * Replaces the value of an existing column in place. A new column is appended after the
     * existing ones.
     */
    public void setValue(String column, Object value) {
        fields.put(column, value);
    }

    public int getRowNumber() {
        return rowNumber;
    }

}
