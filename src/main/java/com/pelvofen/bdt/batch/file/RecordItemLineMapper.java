/*
 * Base for the line mappers: holds delimiter, column count and column names, and turns a token
 * array into an ordered name-to-value map.
 */
package com.pelvofen.bdt.batch.file;

import com.pelvofen.bdt.record.modal.RecordItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.batch.item.file.LineMapper;

public abstract class RecordItemLineMapper implements LineMapper<RecordItem> {

    private int columnCount;
    private List<String> columnNames;
    private String delimiter;

    public RecordItemLineMapper(String delimiter, int columnCount, List<String> columnNames) {
        this.delimiter = delimiter;
        this.columnCount = columnCount;
        this.columnNames = columnNames;
    }

    protected Map<String, Object> getRecordFieldsMap(String[] tokens) {
        // LinkedHashMap keeps column order; a repeated name keeps its first position but takes the
        // later token's value, and columnNames needs at least as many entries as tokens.
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < tokens.length; i++) {
            fields.put(columnNames.get(i), tokens[i]);
        }
        return fields;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public String getDelimiter() {
        return delimiter;
    }

}
