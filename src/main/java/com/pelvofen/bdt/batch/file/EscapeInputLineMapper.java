package com.pelvofen.bdt.batch.file;

import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.VbtException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.lang.Nullable;

/**
 * Scans one character at a time, so the delimiter and qualifier only ever match when they are a
 * single character each.
 */
public class EscapeInputLineMapper extends RecordItemLineMapper {

    private String qualifier;

    public EscapeInputLineMapper(String delimiter, String qualifier, int columnCount, List<String> columnNames) {
        super(delimiter, columnCount, columnNames);
        // A null qualifier is stored as "" so the equals calls below never see null.
        if (qualifier == null) {
            this.qualifier = "";
        } else {
            this.qualifier = qualifier;
        }
    }

    @Override
    @Nullable
    public RecordItem mapLine(String line, int lineNumber) throws Exception {
        String delimiter = getDelimiter();
        String[] tokens = new String[getColumnCount()];
        if (line == null || delimiter == null) {
            return null;
        }
        // The appended delimiter lets the last field be closed by the same split branches as every
        // other field. For example, "a,b",c becomes "a,b",c, and yields the fields a,b and c.
        line = (line + delimiter);
        String value = "";
        boolean isQuoted = false;
        int j = 0;
        try {
            for (int i = 0; i < line.length(); i++) {
                String current = String.valueOf(line.charAt(i));
                String nextCharacter = "";
                if (i < line.length() - 1) {
                    nextCharacter = String.valueOf(line.charAt(i + 1));
                }
                // if current character is qualifier and starting of a field value not yet quoted
                if (!isQuoted && (qualifier.equals(current)) && (StringUtils.isEmpty(value))) {
                    isQuoted = true;
                }
                // on a backslash, copy only the escaped character if it is a backslash, qualifier or delimiter,
                // otherwise keep the backslash itself
                else if (current.equals("\\")) {
                    if (nextCharacter.equals("\\") || qualifier.equals(nextCharacter) || delimiter.equals(nextCharacter)) {
                        value += nextCharacter;
                        i++;
                    } else {
                        value += current;
                    }
                }
                // if field contains char and current char matches with char and next char matches to delimiter,
                // then split the record
                else if (isQuoted && qualifier.equals(current) && delimiter.equals(nextCharacter)) {
                    tokens[j++] = value;
                    value = "";
                    isQuoted = false;
                    i++;

                }
                // if field doesn't contains char and char matches to delimeter, then split the record
                else if (!isQuoted && delimiter.equals(current)) {
                    tokens[j++] = value;
                    value = "";
                } else {
                    value += current;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // More fields than columns overflows tokens. Setting j past the column count turns
            // that into the mismatch exception below.
            j = getColumnCount() + 1;
        }
        // Fewer fields than columns also fails here.
        if (getColumnCount() != j) {
            throw new VbtException(
                    "Record parsing failed. Policy column count value and parsed record column count doesn't match. Line number: "
                            + lineNumber);
        }
        Map<String, Object> fields = getRecordFieldsMap(tokens);
        return new RecordItem(fields, lineNumber);
    }

    /**
     * Uses the same scan as mapLine but has no column limit, so it returns every field found. It
     * returns null for a null line or delimiter.
     */
    public String[] split(String line) {
        String delimiter = getDelimiter();
        List<String> tokens = new ArrayList<>();
        if (line == null || delimiter == null) {
            return null;
        }
        line = (line + delimiter);
        String value = "";
        boolean isQuoted = false;
        for (int i = 0; i < line.length(); i++) {
            String current = String.valueOf(line.charAt(i));
            String nextCharacter = "";
            if (i < line.length() - 1) {
                nextCharacter = String.valueOf(line.charAt(i + 1));
            }
            // if current character is qualifier and starting of a field value not yet quoted
            if (!isQuoted && (qualifier.equals(current)) && (StringUtils.isEmpty(value))) {
                isQuoted = true;
            }
            // on a backslash, copy only the escaped character if it is a backslash, qualifier or delimiter,
            // otherwise keep the backslash itself
            else if (current.equals("\\")) {
                if (nextCharacter.equals("\\") || qualifier.equals(nextCharacter) || delimiter.equals(nextCharacter)) {
                    value += nextCharacter;
                    i++;
                } else {
                    value += current;
                }
            }
            // if field contains char and current char matches with char and next char matches to delimiter,
            // then split the record
            else if (isQuoted && qualifier.equals(current) && delimiter.equals(nextCharacter)) {
                tokens.add(value);
                value = "";
                isQuoted = false;
                i++;

            }
            // if field doesn't contains char and char matches to delimeter, then split the record
            else if (!isQuoted && delimiter.equals(current)) {
                tokens.add(value);
                value = "";
            } else {
                value += current;
            }
        }

        return tokens.toArray(new String[0]);
    }

}
