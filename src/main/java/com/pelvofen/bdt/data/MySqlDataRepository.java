/*
 * Adapts the shared JDBC repository to MySQL: identifiers are quoted with backticks, and double
 * quotes in table and column names are rewritten to backticks before metadata lookups and in
 * generated DDL. Column and primary-key lookups read JDBC metadata, using the connection's catalog
 * as the fallback schema and upper-casing names unless AbstractInfo reports case-sensitive mode.
 * Subset queries number rows with a user variable in an inner query. Schema changes add or drop an
 * auto-increment ID column and build ALTER TABLE statements for adding and dropping columns, all
 * through the repository's own jdbcTemplate.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.transform.dto.DataRepositoryConnectionResult;
import com.pelvofen.bdt.util.MiscUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.DatabaseMetaDataCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

public class MySqlDataRepository extends JdbcDataRepository {
	
	private final Logger logger = LoggerFactory.getLogger(MySqlDataRepository.class);

	/**
	 * Backtick used as the base class's quote character and as the replacement for double quotes
	 * throughout this class.
	 */
	public static final String qualifier = "`";
	public MySqlDataRepository(DataSource dataSource, DataRepositoryType type) {
		super(dataSource, type, qualifier, DbType.MYSQL);
	}
	
	public MySqlDataRepository(DataSource dataSource, DataRepositoryType type, DataSourceTransactionManager transactionManager) {
		super(dataSource, type, qualifier, transactionManager,DbType.MYSQL);

	}
	
	@Override
	public DataRepositoryConnectionResult testConnection() {
		DataRepositoryConnectionResult result = new  DataRepositoryConnectionResult();
		try {
			// DUAL is MySQL's dummy table; failures of any kind become an Error result carrying
			// the exception message.
			getJdbcTemplate().queryForObject("select 1 from dual", Integer.class);
			result.setMessage("Connection successful");
			result.setStatus("Success");
		} catch(Exception e) {
			result.setStatus("Error");
			result.setMessage(e.getMessage());
		}
		
		return result;
	}
	
	@Override
	protected String extractTablename(String tablename) {
		// Passes the backtick qualifier to MiscUtil; getColumnnames and getPrimaryKeys call this
		// after rewriting double quotes to backticks.
		return MiscUtil.extractTablename(tablename, qualifier);
	}
	
	@Override
	public List<String> getColumnnames(final String tablename) {
		try {
			Object obj = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {

				@Override
				public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
					Connection connection = dbmd.getConnection();
					// MySQL exposes databases as catalogs, so the catalog serves as the fallback
					// schema and result column 1 (TABLE_CAT) is compared below.
					String connectionSchema = connection.getCatalog();
					String schema = extractSchemaName(tablename.replaceAll("\"", qualifier), connectionSchema);
					String searchStringEscape = dbmd.getSearchStringEscape();
					String table = extractTablename(tablename.replaceAll("\"", qualifier));
					// Underscore and percent are escaped because getColumns matches the table name
					// as a LIKE pattern.
					if (searchStringEscape != null) {
						table = table.replace("_", searchStringEscape + "_").replace("%", searchStringEscape + "%");
					}

					ResultSet rs = dbmd.getColumns(null, schema, table, null);

					List<String> columnlist = new ArrayList<String>();

					while (rs.next()) {
						String resultSchema = rs.getString(1);
						if (schema != null && schema.equalsIgnoreCase(resultSchema)) {
							// Outside case-sensitive mode names are upper-cased, so orderId
							// becomes ORDERID. A null schema yields an empty list, and null is
							// returned if metadata access fails.
							if(AbstractInfo.isCaseSensitive()) {
								columnlist.add(rs.getString(4));
							} else {
								columnlist.add(rs.getString(4).toUpperCase());	
							}

						}
					}
					rs.close();
					if (connection != null) {
						connection.close();
					}
					return columnlist;
				}
			});
			return (List<String>) obj;

		} catch (MetaDataAccessException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	// subsets are selected by numbering rows with a session variable in an inner query
	@Override
	public String generateSelectQuery(List<String> columns, TableConfig tableConfig) {
		DataSubsetInfo subsetInfo = tableConfig.getDataSubset();
		if (subsetInfo == null) {
			String sql = generateSelectStatement(columns, null);
			sql = sql + " from " + tableConfig.getSourceTable();
			sql = sql + generateOrderByClause(subsetInfo, columns.get(0));
			return sql;
		}
		
		// With no sampling, limit or offset, the query is built from the filter clause alone,
		// without row numbering.
		if (subsetInfo.getRecurrency() <= 1 && subsetInfo.getLimit() <= 0 && subsetInfo.getOffset() <= 0) {
			String sql = generateSelectStatement(columns, null);
			sql = sql + " from " + tableConfig.getSourceTable();
			sql = sql + generateWhereClause(subsetInfo, columns.get(0));
			return sql;
		}
		String sql = generateSelectStatement(columns, null);
		// The derived table r resets @row to 0 and each row read increments it, so rn counts from
		// 1.
		String innerSql = " from(" + generateSelectStatement(columns, "") + ", @row := @row +1 as rn";
		innerSql = innerSql + " from (SELECT @row :=0) r," + tableConfig.getSourceTable();
		innerSql = innerSql + generateWhereClause(subsetInfo, columns.get(0));
		innerSql = innerSql + ") result";
		
		sql = sql + innerSql + " where ";
		
		// Same bounds as the row-number query: offset 0 and limit 100 give rn between 1 and 100,
		// and limit 0 leaves the upper bound at Long.MAX_VALUE.
		long limit = subsetInfo.getLimit();
		if (subsetInfo.getLimit() < 1) {
			limit = Long.MAX_VALUE;
		} else {
			limit = limit + subsetInfo.getOffset();
		}
		sql = sql + "rn between " + (subsetInfo.getOffset() + 1) + " and " + limit;
		
		// Recurrency 2 keeps only even row numbers.
		if (subsetInfo.getRecurrency() > 1)
			sql = sql + " and rn % " + subsetInfo.getRecurrency() + "=0";
		return sql;
	}

	@Override
	protected List<String> getPrimaryKeys(final String tablename) {
		try {
			Object obj = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {

				@Override
				public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
					Connection connection = dbmd.getConnection();
					String connectionSchema = connection.getCatalog();
					String schema = extractSchemaName(tablename.replaceAll("\"", qualifier), connectionSchema);
					String table = extractTablename(tablename.replaceAll("\"", qualifier));

					ResultSet rs = dbmd.getPrimaryKeys(null, schema, table);

					List<String> columnlist = new ArrayList<String>();

					while (rs.next()) {
						String resultSchema = rs.getString(1);
						if (schema != null && schema.equalsIgnoreCase(resultSchema)) {
							if(AbstractInfo.isCaseSensitive()) {
								columnlist.add(rs.getString(4));
							} else {
								columnlist.add(rs.getString(4).toUpperCase());	
							}

						}
					}
					rs.close();
					if (connection != null) {
						connection.close();
					}
					return columnlist;
				}
			});
			return (List<String>) obj;

		} catch (MetaDataAccessException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	@Override
	protected String setupNewIDColumn(String tablename, List<String> allColumnNames) {
		// add column at last
		
		String newIDColumn = generateRandomNameForColumn(NEW_ID_COLUMN_NAME, allColumnNames);
		
		// MySQL numbers existing rows itself when an AUTO_INCREMENT column is added, so no
		// sequence or update step is needed. UNIQUE provides the index MySQL requires on an
		// auto-increment column.
		String sql = "ALTER TABLE " + tablename + " ADD COLUMN " + newIDColumn + " INT AUTO_INCREMENT UNIQUE";
		logger.info(sql.replaceAll("\"", qualifier));
		jdbcTemplate.execute ( sql.replaceAll("\"", qualifier));
		
		return newIDColumn;
		
	}
	
	@Override
	public void revertSchemaChanges(DatabaseTable table) {
		String tablename = table.getName();
		// Runs on the main jdbcTemplate and does nothing when the table has no generated ID column
		// name.
		if(!MiscUtil.isEmpty(table.getNewIDColumn())) {
			logger.info("Revert {} table schema changes", tablename);
			String sql = "ALTER TABLE " + tablename + " DROP COLUMN " + table.getNewIDColumn();
			logger.debug ( sql.replaceAll("\"", qualifier));
			jdbcTemplate.execute ( sql.replaceAll("\"", qualifier));
		}
	}
	
	@Override
	public void printRollbackStatements(String sourceTable, DatabaseTable table) {
		// Only logs the DROP COLUMN statement that revertSchemaChanges would run.
		if(!MiscUtil.isEmpty(table.getNewIDColumn())) {
			logger.info("Rollback sql statments for table {}", sourceTable);
			logger.info("------------------------------------------------------------------");
			logger.info ("ALTER TABLE " +sourceTable+ " DROP COLUMN " + table.getNewIDColumn());
			logger.info("------------------------------------------------------------------");
		}
		
	}
	
	@Override
	public String createAlterSql(DatabaseTable table, List<String> targetcolNames,Map<String,String> columnTypes, List<String> sourceColNames, 
			Map<String,String>  columnLength) {
		// Emits an Add clause per non-null target name, taking type and length from maps keyed by
		// the source column at the same index, so both lists must line up. Example: targets [a,
		// null, c] with sources [x, y, z], where x maps to VARCHAR/20 and z to INT/11, give "Alter
		// Table t Add a VARCHAR(20),Add c INT(11)".
		String tablename = table.getName();
		StringBuilder sql=new StringBuilder("Alter Table ");
		sql.append(tablename);
		sql.append(" Add ");
		for(int i=0;i<targetcolNames.size();i++) {
			if(targetcolNames.get(i)!=null) {
				sql.append(targetcolNames.get(i).replaceAll("\"", qualifier));
				sql.append(" ");
				sql.append(columnTypes.get(sourceColNames.get(i)));
				sql.append("(");
				sql.append(columnLength.get(sourceColNames.get(i)));
				sql.append("),Add ");
			}
		}	
		return StringUtils.removeEnd(sql.toString(),",Add ").replaceAll("\"", qualifier);
	}
	
	@Override
	public String createDropSql(String tablename, List<String> columnsToRemove) {
		// Joins Column clauses with ",Drop " and trims the trailing separator: [a, b] gives "Alter
		// Table t Drop Column a,Drop Column b", with double quotes turned into backticks.
		StringBuilder sql = new StringBuilder("Alter Table ");
		sql.append(tablename);
		sql.append(" Drop ");	
		for (String s : columnsToRemove)
		{
			sql.append("Column ");
			sql.append(s);
			sql.append(",Drop ");
		}
		return StringUtils.removeEnd(sql.toString(),",Drop ").replaceAll("\"", qualifier);
	}
}
