/*
 * Adapts the shared JDBC repository to HANA: identifiers are quoted with double quotes,
 * connectivity is checked against the DUMMY table, column names come from JDBC metadata, and
 * SELECT statements are built to filter, page and sample rows. Schema changes run through a
 * JdbcTemplate built on a copied data source and kept in schemaJdbcTemplate. These are adding a
 * sequence-filled ID column, dropping it again and creating the batch status table, and each of
 * those methods replaces that field. revertSchemaChanges and printRollbackStatements do nothing
 * while the table has no generated ID column name.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.dto.policy.DataSubsetFilter;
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
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.DatabaseMetaDataCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

public class HanaDataRepository extends JdbcDataRepository {

	/**
	 * Identifier quote character handed to the base class by both constructors.
	 */
	public static final String qualifier = "\"";
	
	// separate connection used for schema changes
	private JdbcTemplate schemaJdbcTemplate;

	public HanaDataRepository(DataSource dataSource, DataRepositoryType type) {
		super(dataSource, type, qualifier,DbType.HANA);

	}

	public HanaDataRepository(DataSource dataSource, DataRepositoryType type, DataSourceTransactionManager transactionManager) {
		super(dataSource, type, qualifier, transactionManager,DbType.HANA);

	}
	
	private final Logger logger = LoggerFactory.getLogger(HanaDataRepository.class);

	@Override
	public DataRepositoryConnectionResult testConnection() {
		DataRepositoryConnectionResult result = new  DataRepositoryConnectionResult();
		try {
			// Queries the one-row DUMMY table; any exception, not only SQL errors, becomes an
			// Error status carrying the exception message instead of propagating.
			getJdbcTemplate().queryForObject("select 1 from dummy", Integer.class);
			result.setMessage("Connection successful");
			result.setStatus("Success");
		} catch(Exception e) {
			result.setStatus("Error");
			result.setMessage(e.getMessage());
		}
		
		return result;
	}
	
	@Override
	public List<String> getColumnnames(final String tablename) {
		try {
			// The connection's current schema is passed as the fallback when tablename names no
			// schema; null is returned instead of a list when metadata access fails.
			Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {

				@Override
				public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
					Connection connection = dbmd.getConnection();
					String connectionSchema = connection.getSchema();
					String schema = extractSchemaName(tablename, connectionSchema);
					String searchStringEscape = dbmd.getSearchStringEscape();
					String table = extractTablename(tablename);
					// getColumns treats underscore and percent as LIKE wildcards, so they are
					// escaped: with escape \ the name MY_TAB becomes MY\_TAB and no longer also
					// matches MYXTAB.
					if (searchStringEscape != null) {
						table = table.replace("_", searchStringEscape + "_").replace("%", searchStringEscape + "%");
					}

					ResultSet rs = dbmd.getColumns(null, schema, table, null);

					List<String> columnlist = new ArrayList<String>();

					while (rs.next()) {
						String resultSchema = rs.getString(2);
						// Column 2 is TABLE_SCHEM and column 4 is COLUMN_NAME; rows from other
						// schemas are skipped, compared case-insensitively, and a null schema
						// yields an empty list.
						if (schema != null && schema.equalsIgnoreCase(resultSchema)) {
							columnlist.add(rs.getString(4));
						}
					}
					rs.close();
					if (connection != null) {
						connection.close();
					}
					return columnlist;
				}
			});

			return (List<String>) o;

		} catch (MetaDataAccessException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	// subsets are selected through a ROW_NUMBER() column added in an inner query
	@Override
	public String generateSelectQuery(List<String> columns, TableConfig tableConfig) {
		DataSubsetInfo subsetInfo = tableConfig.getDataSubset();
		if (subsetInfo == null) {
			String sql = generateSelectStatement(columns, null);
			sql = sql + " from " + tableConfig.getSourceTable();
			// Without subset settings the query is ordered by the clause built from the first
			// column, so columns must not be empty.
			sql = sql + generateOrderByClause(subsetInfo, columns.get(0));
			return sql;
		}
		
		// With no sampling, limit or offset, the subset only adds its filters and ordering, so no
		// row numbering is needed.
		if (subsetInfo.getRecurrency() <= 1 && subsetInfo.getLimit() <= 0 && subsetInfo.getOffset() <= 0) {
			
			String sql = generateSelectStatement(columns, null);
			sql = sql + " from " + tableConfig.getSourceTable();
			sql = sql + generateWhereClause(subsetInfo);
			sql = sql + generateOrderByClause(subsetInfo, columns.get(0));
			return sql;
		}
		String sql = generateSelectStatement(columns, null);
		String orderby = generateOrderByClause(subsetInfo, columns.get(0));
		// The same order-by clause goes inside OVER(), so rn follows the order the plain query
		// would use.
		String innerSql = " from (" + generateSelectStatement(columns, "") + ", ROW_NUMBER() OVER("+ orderby +") as rn";
		innerSql = innerSql + " from " + tableConfig.getSourceTable();
		innerSql = innerSql + generateWhereClause(subsetInfo);
		innerSql = innerSql + ") as t";
		
		sql = sql + innerSql + " where ";
		
		long limit = subsetInfo.getLimit();
		if (subsetInfo.getLimit() < 1) {
			limit = Long.MAX_VALUE;
		} else {
			// Rows are numbered from 1, so offset 10 and limit 5 give rn between 11 and 15; a
			// limit below 1 leaves the upper bound at Long.MAX_VALUE.
			limit = limit + subsetInfo.getOffset();
		}
		sql = sql + "rn between " + (subsetInfo.getOffset() + 1) + " and " + limit;
		
		// The modulus applies to the absolute row number: offset 10, limit 10 and recurrency 3
		// keep rn 12, 15 and 18.
		if (subsetInfo.getRecurrency() > 1)
			sql = sql + " and mod(t.rn, " + subsetInfo.getRecurrency() + ") = 0";
		return sql;
	}

	/**
	 * Each filter is written as selector, operator, expression and they are joined with AND; a
	 * null subset or empty filter list yields an empty string, so callers can append the result
	 * unconditionally.
	 */
	protected String generateWhereClause(DataSubsetInfo subsetInfo) {
		if (subsetInfo != null){
			StringBuilder str = new StringBuilder("");
			if (subsetInfo.getFilters() != null && subsetInfo.getFilters().size()>0) {
				str.append(" where ");
				List<String> clauses = new ArrayList<String>();  
				for(DataSubsetFilter filter:subsetInfo.getFilters()){
					String clause = filter.getSelector() + " " + filter.getOperator() + " " +  filter.getExpression();
					clauses.add(clause);
				}
				str.append(String.join(" AND ", clauses)); 
			}
			return str.toString();
		}
		return "";
	}
	
	@Override
	public void revertSchemaChanges(DatabaseTable table) {
		String tablename = table.getName();
		if(!MiscUtil.isEmpty(table.getNewIDColumn())) {
			logger.info("Revert source table {} schema changes", tablename);
			// The cast requires the repository's data source to be a BasicDataSource; the copy
			// keeps this DDL on a connection separate from jdbcTemplate.
			DataSource dataSource = copyDataSource((BasicDataSource)jdbcTemplate.getDataSource());
			schemaJdbcTemplate = new JdbcTemplate(dataSource);
			String sql = "ALTER TABLE "+ tablename + " DROP (" + table.getNewIDColumn() + ")";
			logger.debug (sql);
			schemaJdbcTemplate.execute(sql);
		}
	}
	
	@Override
	public void printRollbackStatements(String sourceTable, DatabaseTable table) {
		// Logs, without running it, the DROP statement that revertSchemaChanges executes, framed
		// by divider lines.
		if(!MiscUtil.isEmpty(table.getNewIDColumn())) {
			logger.info("Rollback sql statments for table {}",sourceTable );
			logger.info("------------------------------------------------------------------");
			logger.info ("ALTER TABLE "+ sourceTable + " DROP (" + table.getNewIDColumn() + ")");
			logger.info("------------------------------------------------------------------");
		}
		
	}
	
	@Override
	protected String setupNewIDColumn (String tablename, List<String> allColumnNames) {
		DataSource dataSource = copyDataSource((BasicDataSource)jdbcTemplate.getDataSource());
		schemaJdbcTemplate = new JdbcTemplate(dataSource);
		// The name is generated to avoid allColumnNames. The column is added first, then a
		// temporary sequence is created, every row is updated to its nextval, and the sequence is
		// dropped, giving each existing row a distinct number. The sequence name takes the first 8
		// characters of a random UUID so names differ between runs.
		String newIDColumn = generateRandomNameForColumn(NEW_ID_COLUMN_NAME, allColumnNames);
		
		String sql = "ALTER TABLE " + tablename + " ADD ( "+newIDColumn+" BIGINT UNIQUE)";
		logger.info(sql);
		schemaJdbcTemplate.execute (sql);
		
		String seq_name = "TEMP_SEQ_ID_"+ UUID.randomUUID().toString().substring(0,8);		
		sql = "Create sequence "+seq_name;
		logger.info(sql);
		schemaJdbcTemplate.execute (sql);
		
		sql = "Update " + tablename + " set " + newIDColumn + " = " + seq_name + ".nextval";
		logger.info(sql);
		schemaJdbcTemplate.execute (sql);
		
		sql =  "DROP sequence "+seq_name;
		logger.info(sql);
		schemaJdbcTemplate.execute (sql);
		
		return newIDColumn;
		
	}
	
	@Override
	protected void createStatusTable() {
		// use different connection
		
		DataSource dataSource = copyDataSource((BasicDataSource)jdbcTemplate.getDataSource());
		schemaJdbcTemplate = new JdbcTemplate(dataSource);
		
		// Uses getCreateStatusTableSQL, so a subclass overriding it changes the table created
		// here.
		String sql = getCreateStatusTableSQL();
		logger.info (sql);
		schemaJdbcTemplate.execute (sql);
	}
	
	@Override
	protected String getCreateStatusTableSQL() {
		return CREATE_STATUS_TABLE_SQL;
	}
	
	/**
	 * One row per step execution, keyed by step_execution_id; processed_rows and failed_rows are
	 * text capped at 2500 characters.
	 */
	protected final String CREATE_STATUS_TABLE_SQL = "create table BDT_BATCH_DETAILS (step_execution_id bigint primary key"
			+ ",source_table varchar(128),order_by_column varchar(128)"
			+ ",processed_rows varchar(2500),failed_rows varchar(2500),"
			+ "commit_count bigint,highest_row_num_processed bigint)";
}
