/*
 * Contract for a record source or destination, database or file. It lists tables and columns,
 * builds Spring Batch readers and writers of RecordItem, counts records, and exposes the JDBC
 * connection and transaction manager. createItemWriter takes a params map shared with the caller
 * and a restart flag; the CSV implementation uses them to save and reuse its output path.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.transform.dto.DataRepositoryConnectionResult;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemWriter;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

public interface DataRepository {
	
	public List<String> getTablenames();
	
	public List<String> getColumnnames(String tablename);
	
	public Boolean validatePreConditions(TableConfig table);
	
	public ItemReader<RecordItem> createItemReader(final TableConfig tableConfig, final int fetchSize, int limit) throws Exception;
	
	public ItemWriter<RecordItem> createItemWriter(final TableConfig tableConfig, Map<String, Object> params, boolean restart, List<String> srcColumns) throws Exception;
	
	public DataRepositoryConnectionResult testConnection();
	
	public int getRecordCount(List<TableConfig> tables);

	public Connection getConnection() throws SQLException;
	
	public int getRecordCount(String table);

	public DataSourceTransactionManager getTransactionManager();

	public int getLinesToSkip();
}
