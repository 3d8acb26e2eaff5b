/*
 * Splits a delimited line in which a field may be wrapped in a qualifier string, letting that
 * field contain the delimiter, and maps the fields to named columns; split returns the same tokens
 * without the column check. A qualified field ends at the first qualifier followed directly by the
 * delimiter.
 */
package com.pelvofen.bdt.batch.file;

import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.VbtException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.lang.Nullable;

public class TextQualifierLineMapper extends RecordItemLineMapper {

    private String qualifier;

    public TextQualifierLineMapper(String delimiter, int columnCount, List<String> columnNames, String qualifier) {
        super(delimiter, columnCount, columnNames);
        this.qualifier = qualifier;
    }

    @Override
    @Nullable
    public RecordItem mapLine(String line, int lineNumber) throws Exception {
        String delimiter = getDelimiter();
        String[] tokens = new String[getColumnCount()];
        if (line == null || getDelimiter() == null) {
            return null;
        }
        // Appending the delimiter gives the last field a terminator, so every field is cut the
        // same way.
        line = (line + delimiter);
        int idx = line.indexOf(delimiter);
        int textQualifierLength = qualifier.length();
        int delimiterLength = delimiter.length();
        int i = 0;
        try {
            while (idx != -1) {
                String value = null;

                // Example with delimiter "," and qualifier "\"": "\"a,b\",c" becomes "\"a,b\",c,";
                // the opening qualifier is dropped, the value is "a,b", idx points past the
                // closing quote at 4, and the rest becomes "c,".
                if (line.startsWith(qualifier)) {

                    line = line.substring(textQualifierLength);
                    value = line.substring(0, line.indexOf(qualifier + delimiter));

                    idx = line.indexOf(qualifier + delimiter) + textQualifierLength;
                } else {
                    // Once the remainder is empty, no delimiter is found and the loop ends; with
                    // "c," the value is "c" and the remainder is "".
                    idx = line.indexOf(delimiter);
                    if (idx < 0) {
                        break;
                    }
                    value = line.substring(0, idx);
                }
                // When i reaches the column count, the next store throws
                // ArrayIndexOutOfBoundsException, which is caught below.
                if (i > getColumnCount()) {
                    throw new VbtException(
                            "Record parsing failed. Policy column count value and parsed record column count doesn't match. Line number: "
                                    + lineNumber);
                }
                tokens[i++] = value;
                // Skips the delimiter itself, which may be longer than one character.
                int next = idx + delimiterLength;
                line = line.substring(next);
            }


        } catch (ArrayIndexOutOfBoundsException e) {
            // A column count plus one forces the mismatch check to fail, so surplus fields end in
            // the same column-count error.
            i = getColumnCount() + 1;
        }
        if (getColumnCount() != i) {
            throw new VbtException(
                    "Record parsing failed. Policy column count value and parsed record column count doesn't match. Line number: "
                            + lineNumber);
        }
        Map<String, Object> fields = getRecordFieldsMap(tokens);
        return new RecordItem(fields, lineNumber);
    }

    public String[] split(String line) {
        String delimiter = getDelimiter();
        List<String> tokens = new ArrayList<>();
        if (line == null || getDelimiter() == null) {
            return null;
        }
        line = (line + delimiter);
        int idx = line.indexOf(delimiter);
        int textQualifierLength = qualifier.length();
        int delimiterLength = delimiter.length();
        while (idx != -1) {
            String value = null;
            if (line.startsWith(qualifier)) {
                line = line.substring(textQualifierLength);
                value = line.substring(0, line.indexOf(qualifier + delimiter));
                idx = line.indexOf(qualifier + delimiter) + textQualifierLength;
            } else {
                idx = line.indexOf(delimiter);
                if (idx < 0) {
                    break;
                }
                value = line.substring(0, idx);
            }
            tokens.add(value);
            int next = idx + delimiterLength;
            line = line.substring(next);
        }
        return tokens.toArray(new String[0]);
    }

}
