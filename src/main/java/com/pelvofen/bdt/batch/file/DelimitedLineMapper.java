/*
 * Splits a delimited line into exactly the configured number of columns and turns them into a
 * RecordItem keyed by column name; split gives the same tokens without the count check.
 */
package com.pelvofen.bdt.batch.file;

import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.VbtException;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DelimitedLineMapper extends RecordItemLineMapper {

    public DelimitedLineMapper(String delimiter, int columnCount, List<String> columnNames) {
        super(delimiter, columnCount, columnNames);
    }

    @Override
    public RecordItem mapLine(String line, int lineNumber) throws Exception {
        // Pattern.quote makes the delimiter literal, so "|" is not read as regex alternation, and
        // limit -1 keeps trailing empties: "a,b," gives three tokens.
        String[] tokens = line.split(Pattern.quote(getDelimiter()), -1);
        if (getColumnCount() != tokens.length) {
            throw new VbtException(
                    "Record parsing failed. Policy column count value and parsed record column count doesn't match. Line number: "
                            + lineNumber);
        }
        Map<String, Object> fields = getRecordFieldsMap(tokens);
        return new RecordItem(fields, lineNumber);
    }

    public String[] split(String line) {
        return line.split(Pattern.quote(getDelimiter()), -1);
    }

}
