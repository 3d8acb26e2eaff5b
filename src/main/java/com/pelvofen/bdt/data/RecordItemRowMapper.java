/*
 * Turns each result row into a RecordItem holding a column-name-to-value map and the row number,
 * with Blob values read out as byte arrays.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.record.modal.RecordItem;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class RecordItemRowMapper implements RowMapper<RecordItem> {
    private static final Logger logger = LoggerFactory.getLogger(RecordItemRowMapper.class);
    private JdbcDataRepository.DbType type;

    public RecordItemRowMapper(JdbcDataRepository.DbType type) {
        this.type = type;
    }

    @Override
    public RecordItem mapRow(ResultSet rs, int rowNum) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int count = rsmd.getColumnCount();

        // LinkedHashMap keeps the result set's column order. If two columns share a name, or
        // differ only in case while names are upper-cased, the later value replaces the earlier
        // one.
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 1; i <= count; i++) {
        	if (AbstractInfo.isCaseSensitive()) {
        		fields.put(rsmd.getColumnName(i), getValue(rs.getObject(i)));
        	} else {
        		fields.put(rsmd.getColumnName(i).toUpperCase(), getValue(rs.getObject(i)));
        	}
        }
                        
        return new RecordItem(fields, rowNum);
    }

    private Object getValue(Object obj) {
        if (obj instanceof Blob) {
            try {
            	Blob blobObj = (Blob) obj;
                // Blob positions start at 1, so this copies the whole blob; if reading fails, the
                // Blob object itself is kept as the value.
                return blobObj.getBytes(1L, (int) blobObj.length());
            } catch (SQLException e) {
                logger.warn("Failed to get bytes from blob type");
                return obj;
            }
        } else {
            return obj;
        }
    }
}
