package com.pelvofen.bdt.record.modal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A source line that could not be parsed into columns. The whole line is kept as the single field
 * "line", so it can still be written to the bad-record file and its line number recorded.
 */
public class TextLineRecordItem extends RecordItem {

    private static final String LINE_FIELD = "line";

    public TextLineRecordItem(String line, int lineNumber) {
        super(toFields(line), lineNumber);
    }

    private static Map<String, Object> toFields(String line) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(LINE_FIELD, line);
        return fields;
    }

}
