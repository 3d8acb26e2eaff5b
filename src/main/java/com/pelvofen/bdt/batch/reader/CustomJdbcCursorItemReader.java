/*
 * JDBC cursor reader of RecordItem rows that lets callers move the cursor forward by a given
 * number of rows.
 */
package com.pelvofen.bdt.batch.reader;

import com.pelvofen.bdt.record.modal.RecordItem;

import org.springframework.batch.item.database.JdbcCursorItemReader;

/**
 * Custom database reader to return Record Item.
 * 
 *
 */
public class CustomJdbcCursorItemReader extends
		JdbcCursorItemReader<RecordItem> {

	public void jumpToRecord(int count) throws Exception {
		jumpToItem(count);
	}

}
