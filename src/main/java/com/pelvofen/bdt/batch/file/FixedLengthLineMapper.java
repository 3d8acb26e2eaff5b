/*
 * Cuts a fixed-width line into columns by the start and end offsets in each ColumnPositionInfo and
 * maps them to named fields; no delimiter is used, so the base class gets null.
 */
package com.pelvofen.bdt.batch.file;

import com.pelvofen.bdt.dto.policy.data.ColumnPositionInfo;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.VbtException;

import java.util.List;
import java.util.Map;

public class FixedLengthLineMapper extends RecordItemLineMapper {

    private List<ColumnPositionInfo> columnPositionInfos;

    public FixedLengthLineMapper(List<ColumnPositionInfo> columnPositionInfos, int columnCount,
            List<String> columnNames) {
        super(null, columnCount, columnNames);
        this.columnPositionInfos = columnPositionInfos;
    }

    @Override
    public RecordItem mapLine(String line, int lineNumber) throws Exception {
        try {
            String[] tokens = new String[getColumnCount()];
            for (ColumnPositionInfo column : columnPositionInfos) {
                // End is exclusive, so start 0 and end 5 take characters 0 to 4; the token goes to
                // slot getColumn(), and slots no position covers stay null.
                String value = line.substring(column.getStart(), column.getEnd());
                tokens[column.getColumn()] = value;
            }
            Map<String, Object> fields = getRecordFieldsMap(tokens);
            return new RecordItem(fields, lineNumber);
        } catch (Exception e) {
            throw new VbtException(
                    "Record parsing failed. Policy column count value and parsed record column count doesn't match. Line number: "
                            + lineNumber);
        }
    }

}
