/*
 * Renders records as one fixed-width string with no separators. The constructor turns each
 * ColumnPositionInfo into a width (end minus start) at its column index. When a TableConfig is
 * set, toString appends target column widths and drops some positions before padding each field
 * value to its width. Blob values become Base64 and Clob values their full text.
 */
package com.pelvofen.bdt.batch.file;

import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.data.ColumnPositionInfo;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.VbtException;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.batch.item.file.transform.ExtractorLineAggregator;

public class FixedLengthRecordLineAggregator<T> extends ExtractorLineAggregator<T> {

    private List<Integer> columnLengths = new ArrayList<>();
    private TableConfig tableConfig;

    public TableConfig getTableConfig() {
        return tableConfig;
    }

    public void setTableConfig(TableConfig tableConfig) {
        this.tableConfig = tableConfig;
    }

    public FixedLengthRecordLineAggregator(List<ColumnPositionInfo> columns) {
        for (ColumnPositionInfo column : columns) {
            // List.add(index, value) inserts at the column index, so the columns must come in an
            // order where each index is at most the current list size.
            columnLengths.add(column.getColumn(), column.getEnd() - column.getStart());
        }
    }

    @Override
    protected String doAggregate(Object[] fields) {
        String value = "";
        for (Object record : fields) {
            if (record instanceof RecordItem) {
                value = value.concat(toString((RecordItem) record));
            } else {
                value = value.concat(record.toString());
            }
        }
        return value;
    }

    private String toString(RecordItem item) {
        List<Integer> fixColumnLengths = new ArrayList<>();
        Set<Integer> columnIndex = new HashSet<Integer>();
        fixColumnLengths.addAll(columnLengths);
        if (tableConfig != null) {
            List<ColumnConfig<AbstractActionConfig>> columnList = tableConfig.getColumns();
            for (int columnconfig = 0; columnconfig < columnList.size(); columnconfig++) {
                ColumnConfig<AbstractActionConfig> column = columnList.get(columnconfig);
                if (column != null && column.getTargetColNameInSameCase() != null) {
                    // Each configured column with a target name adds its target length after the
                    // base widths.
                    fixColumnLengths.add(column.getTargetColLength());
                    if (column.getSrcColumnAction().equalsIgnoreCase("remove")) {
                        // The stored index is the column's position in the config list, and it is
                        // later matched against positions in the combined width list.
                        columnIndex.add(columnconfig);
                    }
                }
            }
        }
        List<Integer> newColumnLength = new ArrayList<>();
        // Example: base widths [5, 3] plus a config column at index 0 with action remove and
        // target length 4 give [5, 3, 4], then [3, 4] after dropping position 0.
        for (int columnconfig = 0; columnconfig < fixColumnLengths.size(); columnconfig++) {
            if (!columnIndex.contains(columnconfig)) {
                newColumnLength.add(fixColumnLengths.get(columnconfig));
            }
        }


        Map<String, Object> fields = item.getFields();
        String value = "";
        Set<Map.Entry<String, Object>> entryset  = fields.entrySet();
        int i = 0;
        // The i-th map entry, in the map's iteration order, is paired with the i-th remaining
        // width.
        for (Map.Entry<String, Object> entry : entryset) {

            String data = "";
            Object objValue = entry.getValue();
            if (objValue instanceof Blob) {
                Blob blob = (Blob) objValue;
                try (InputStream stream = blob.getBinaryStream()) {
                    data = Base64.encodeBase64String(IOUtils.toByteArray(stream));
                } catch (IOException | SQLException e) {
                    throw new VbtException("Error while serializing blob value", e);
                }
            } else if (objValue instanceof Clob) {
                Clob clob = (Clob) objValue;

                try {
                    // Clob positions are 1-based, so this reads from the first character through
                    // the full length.
                    data = clob.getSubString(1, (int) clob.length());
                } catch (SQLException e) {
                    throw new VbtException("Error while serializing clob value", e);
                }

            } else if (objValue != null) {
                data = objValue.toString();
            }
            // Shorter values are right-padded with spaces, so "ab" in width 5 becomes "ab   "; an
            // equal length passes unchanged and a longer one throws.
            if (data.length() < newColumnLength.get(i).intValue()) {
                data = data + StringUtils.repeat(" ", newColumnLength.get(i).intValue() - data.length());

            } else if (data.length() > newColumnLength.get(i).intValue()) {
                throw new VbtException("Field length exceeds columns length");
            }


            value = value.concat(data);
            i++;
        }
        return value;
    }
}
