/*
 * Builds Spring Batch readers and writers over JDBC tables and the SQL they run, reading table,
 * column, type and key metadata through DatabaseMetaData. Subclasses supply the dialect-specific
 * select query, new-ID column setup and rollback steps. When the database type is MySQL, each
 * double quote in generated SQL is replaced with the configured qualifier before use. For in-place
 * transformation, setupTableForInPlaceTransformation checks columns and keys, may add a new ID
 * column and creates the status table. Then createItemReaderForInPlaceUpdate and
 * createInplaceUpdateItemWriter read and update the same table, keyed by primary keys, rowid or
 * the new ID column. Progress is kept as JSON in the status table: it is written by the save and
 * update methods and read back by checkRestartState.
 */
package com.pelvofen.bdt.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvofen.bdt.batch.listener.BatchMarker;
import com.pelvofen.bdt.batch.reader.CustomJdbcCursorItemReader;
import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.DataSubsetFilter;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.exception.BDTException;
import com.pelvofen.bdt.exception.ValidationException;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.Messages;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.validator.PolicyValidator;
import com.pelvofen.bdt.validator.ValidatorResult;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemWriter;
import org.springframework.batch.item.database.ItemSqlParameterSourceProvider;
import org.springframework.batch.item.database.JdbcBatchItemWriter;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.DatabaseMetaDataCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.util.Assert;

public abstract class JdbcDataRepository implements DataRepository {
	private final Logger logger = LoggerFactory.getLogger(JdbcDataRepository.class);

	/**
	 * Built from the constructor's DataSource; its DataSource is also what every metadata lookup,
	 * reader and writer in this class connects through.
	 */
	protected JdbcTemplate jdbcTemplate;
	protected DataRepositoryType type;
	// It is needed for plain SQL in case of MySql
	public String qualifier = "\"";
	/**
	 * Stays null when the constructor without a transaction manager is used; getTransactionManager
	 * returns it unchanged.
	 */
	private DataSourceTransactionManager transactionManager;
	private DbType databaseType;

	public static enum DbType {
		HANA, MYSQL, ORACLE, SQLSERVER, DB2
	}

	/**
	 * Matched as a case-sensitive substring of TYPE_NAME values by checkForIdentityColumn.
	 */
	protected final String IDENTITY_COLUMN = "identity";
	protected static final String NEW_ID_COLUMN_NAME = "UNIQUE_ID_NEW";
	public static final String STATUS_TABLE_NAME = "BDT_BATCH_DETAILS";
	protected static final String STATUS_COLUMN_TYPE = "TINYINT";

	/**
	 * Holds one row per step execution id. processed_rows and failed_rows hold the Gson JSON of
	 * BatchMarker sets, so the serialized sets must fit in 2500 characters.
	 */
	protected final String CREATE_STATUS_TABLE_SQL = "create table " + STATUS_TABLE_NAME + " ("
					+ "step_execution_id BIGINT primary key,"
					+ "source_table varchar(128),"
					+ "order_by_column varchar(128),"
					+ "processed_rows varchar(2500),"
					+ "failed_rows varchar(2500),"
					+ "commit_count BIGINT,"
					+ "highest_row_num_processed BIGINT"
					+ ")";

	public JdbcDataRepository(DataSource dataSource, 
			DataRepositoryType type, String qualifier,DbType databaseType) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		this.type = type;
		this.qualifier = qualifier;
		this.databaseType=databaseType;
	}
	
	public JdbcDataRepository(DataSource dataSource, 
								DataRepositoryType type, 
								String qualifier, 
								DataSourceTransactionManager transactionManager,DbType databaseType) {
		jdbcTemplate = new JdbcTemplate(dataSource);
		this.type = type;
		this.qualifier = qualifier;
		this.transactionManager = transactionManager;
		this.databaseType=databaseType;
	}

	/**
	 * @return the jdbcTemplate
	 */
	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate; 
	}
	
	@Override
	public List<String> getTablenames() {
		try {
			// The callback below closes the connection it gets from the metadata object once the
			// table list is built.
			Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {
				public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
					ResultSet rs = null;
					String schema = null;
					Connection connection = dbmd.getConnection();
					try {
						// A DBCP pooled connection is unwrapped to its innermost driver connection
						// to read the schema; the assertion fails if there is none.
						if (connection instanceof PoolableConnection) {
							PoolableConnection c = (PoolableConnection)connection;
							Assert.notNull(c.getInnermostDelegate(), "Couldn't determine schema name from connection");
							schema = c.getInnermostDelegate().getSchema();
						} else {
							schema = connection.getSchema();
						}
					} catch (Error e) {
						logger.trace(e.getMessage(), e);
					}
					
					// Fallback example: for login user "app" the schema searched is "APP", unless
					// AbstractInfo reports case-sensitive names, in which case "app" is kept.
					if(schema == null) {
						if( AbstractInfo.isCaseSensitive()){
							schema = dbmd.getUserName();
						}
						else{
							schema = dbmd.getUserName().toUpperCase();
						}
					}
					try {
						// A null catalog and a null table pattern list every base table in the
						// schema. Column 3 of the getTables result is TABLE_NAME.
						rs = dbmd.getTables(null, schema, null, new String[] { "TABLE" });
						List<String> tablelist = new ArrayList<String>();
						while (rs.next()) {
							tablelist.add(rs.getString(3));
						}
						return tablelist;
					} finally {
						if (rs != null) {
							rs.close();
						}
						if (connection != null) {
							connection.close();
						}
					}
					
				}
			});
			// Returns null, not an empty list, when metadata access fails, so callers must check
			// for null.
			return (List<String>) o;
		} catch (MetaDataAccessException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Accepts every table config here; subclasses may override it.
	 */
	@Override
	public Boolean validatePreConditions(TableConfig tableConfig) {
		return true;
	}

	/**
	 * The name goes through getTableNameBasedOnDBType first, so MySQL names are in the qualifier
	 * form. The schema comes from the name, or else from the connection schema or the login user
	 * name.
	 */
	public Boolean tableExists(final String tablename) {
		try {
			Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {
				public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
					Connection connection = dbmd.getConnection();
					String connectionSchema = connection.getSchema();
					if (connectionSchema == null) {
						connectionSchema = dbmd.getUserName();
					}
					String schema = extractSchemaName(getTableNameBasedOnDBType(tablename), connectionSchema);
					String table = extractTablename(getTableNameBasedOnDBType(tablename));
					// Unlike getColumnnames, the table name is passed to getTables as a pattern
					// without escaping, so '_' and '%' in it act as wildcards.
					ResultSet rs = dbmd.getTables(null, schema, table, new String[] { "TABLE" });
					if (rs.next()) {
						rs.close();
						if (connection != null) {
							connection.close();
						}
						return true;
					} else {
						rs.close();
						if (connection != null) {
							connection.close();
						}
						return false;
					}
				}
			});
			// A metadata failure is logged and reported as false, so callers then throw their
			// "does not exists" error.
			return (Boolean) o;
		} catch (MetaDataAccessException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	protected String extractTablename(final String tablename) {
		// Delegates to MiscUtil with this repository's qualifier. The two-argument
		// extractSchemaName further down also falls back to the connection schema.
		return MiscUtil.extractTablename(tablename, this.qualifier);
	}

	protected String extractSchemaName(final String tablename) {
		return MiscUtil.extractSchemaName(tablename, this.qualifier);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getColumnnames(final  String tablename) {
		try {
			Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {
				public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
					Connection connection = dbmd.getConnection();
					String connectionSchema = connection.getSchema();
					String schema = extractSchemaName(tablename, connectionSchema);
					String searchStringEscape = dbmd.getSearchStringEscape();
					String table = extractTablename(tablename);
					// Escapes the pattern characters so they match literally. For example, with
					// escape "\" the name ORDER_ITEMS is searched as ORDER\_ITEMS and cannot also
					// match ORDERXITEMS.
					if (searchStringEscape != null) {
						table = table.replace("_", searchStringEscape + "_").replace("%", searchStringEscape + "%");
					}
					ResultSet rs = dbmd.getColumns(null, schema, table, null);
					List<String> columnlist = new ArrayList<String>();

					while (rs.next()) {
						if(AbstractInfo.isCaseSensitive()){
							// Column 4 of the getColumns result is COLUMN_NAME.
							columnlist.add(rs.getString(4).trim());
						}
						else{
							columnlist.add(rs.getString(4).trim().toUpperCase());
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

	@Override
	public ItemReader<RecordItem> createItemReader(TableConfig tableConfig, int fetchSize, int maxItemCount) throws Exception {
		String tablename = tableConfig.getSourceTable();

		if (tableExists(tablename)) {
			List<String> columns = getColumnnames(tablename);
			CustomJdbcCursorItemReader reader = new CustomJdbcCursorItemReader();
			reader.setDataSource(jdbcTemplate.getDataSource());
			reader.setFetchSize(fetchSize);
			reader.setRowMapper(new RecordItemRowMapper(getDbType()));
			// The query is generated with double quotes and converted to the MySQL qualifier only
			// here.
			if (DbType.MYSQL == getDbType()) {
				reader.setSql(generateSelectQuery(columns, tableConfig).replaceAll("\"", qualifier));
			} else {
				reader.setSql(generateSelectQuery(columns, tableConfig));
			}
			// Cursor verification is off and no reader state is saved, so a restarted step reads
			// from the beginning. A maxItemCount of zero or less leaves the reader's own limit in
			// place.
			reader.setVerifyCursorPosition(false);
			if (maxItemCount > 0) {
				reader.setMaxItemCount(maxItemCount);
			}
			reader.setSaveState(false);
			
			// Validates the reader's configuration before it is handed out, so a missing data
			// source or SQL fails here rather than at the first read.
			reader.afterPropertiesSet();

			return reader;
		} else {
			throw new Exception("Table " + tablename + " does not exists.");
		}
	}
	
	public ItemReader<RecordItem> createItemReaderForInPlaceUpdate(DatabaseTable table, int fetchSize, int maxItemCount) throws Exception{
		// Unlike createItemReader, this does no column lookup. The select list and order come from
		// the DatabaseTable built by setupTableForInPlaceTransformation.
		String tablename = table.getName();

		if (tableExists(tablename)) {
			
			CustomJdbcCursorItemReader reader = new CustomJdbcCursorItemReader();
			reader.setDataSource(jdbcTemplate.getDataSource());
			reader.setFetchSize(fetchSize);
			reader.setRowMapper(new RecordItemRowMapper(getDbType()));
			if (DbType.MYSQL == getDbType()) {
				reader.setSql(generateSelectQueryForInPlaceUpdate(table).replaceAll("\"", qualifier));
			} else {
				reader.setSql(generateSelectQueryForInPlaceUpdate(table));
			}
			reader.setVerifyCursorPosition(false);
			if (maxItemCount > 0) {
				reader.setMaxItemCount(maxItemCount);
			}
			reader.setSaveState(false);
			
			reader.afterPropertiesSet();

			return reader;
		} else {
			throw new Exception("Table " + tablename + " does not exists.");
		}
	}

	@Override
	public ItemWriter<RecordItem> createItemWriter(TableConfig tableConfig, Map<String, Object> params, boolean restart, List<String> srcColumns) throws Exception {
		String destTableName = tableConfig.getDestinationTable();

		if (tableExists(destTableName)) {
			List<String> destColumns = getColumnnames(destTableName);
			//If any of destination column specified by user does not exists in table then throw error
			for (ColumnConfig<AbstractActionConfig> cc : tableConfig.getColumns()) {
				if (cc != null) {
					// Target names are unenclosed before the lookup, because destColumns holds
					// bare names, upper-cased unless case-sensitive.
					if ((!tableConfig.isCreateNew()) && (!StringUtils.isEmpty(cc.getTargetColName())) && (!destColumns.contains(StringUtil.getUnEnclosedValue(cc.getTargetColName())))) {
						
						ValidatorResult result = new ValidatorResult();
						result.put(StringUtil.getUnEnclosedValue(cc.getTargetColName()) + " is not Present in " + tableConfig.getDestinationTableName(), true);
						MiscUtil.printValidationResult(result);
						throw new ValidationException(result.getErrorMessages());
					}
				}
			}

			// The types map is used to register SQL type names for each parameter and to detect
			// identity columns. If metadata access fails it is null.
			Map<String, String> destColumnTypes = getColumnTypes(destTableName);
			List<String> targetCol = tableConfig.getTargetColumnNames();
			
			JdbcBatchItemWriter<RecordItem> writer = new JdbcBatchItemWriter<RecordItem>();
			writer.setDataSource(jdbcTemplate.getDataSource());
			
			// The provider converts strings to UTF-8 bytes only for the destination columns it is
			// given, based on their types.
			setItemSqlParameterSourceProvider(writer, destColumns, destColumnTypes);
			// The three branches are exclusive. MySQL only swaps quotes. SQL Server prefixes the
			// statement fetched from Messages under key VAL-1051 for the destination table, but
			// only when an identity-typed column is also a source column. Every other database
			// uses the plain insert.
			if ((getDbType() == DbType.MYSQL)) {
				writer.setSql(createWriteSql(destTableName, srcColumns, targetCol).replaceAll("\"", qualifier));
			} else if (getDbType() == DbType.SQLSERVER && (checkForIdentityColumn(destColumnTypes, srcColumns))) {
				String setIdentityInsertOn = Messages.getString("VAL-1051", destTableName);
				writer.setSql(setIdentityInsertOn + " " + createWriteSql(destTableName, srcColumns, targetCol));
			} else {
				writer.setSql(createWriteSql(destTableName, srcColumns, targetCol));
			}
			writer.afterPropertiesSet();

			return writer;
		} else {
			throw new Exception("Table " + destTableName + " does not exists.");
		}
	}

	/**
	 * Stops at the first map entry whose type contains "identity" and returns whether the source
	 * list holds that column's name. Returns false when no type contains it. The entry met first
	 * follows HashMap iteration order.
	 */
	private boolean checkForIdentityColumn(Map<String, String> destcolumnTypes, List<String> srcColumnList) {
		for (Entry<String, String> entry:destcolumnTypes.entrySet()) {
			if (entry.getValue().contains(IDENTITY_COLUMN)) {
				return srcColumnList.contains(entry.getKey());
			} 
		}
		return false;
	}

	/**
	 * Names come from the policy configuration, not from database metadata.
	 */
	protected List<String> getColumnnames(TableConfig tableConfig) {

		return tableConfig.getColumns().stream().map(name -> name.getName()).collect(Collectors.toList());
	}

	/**
	 * Maps column name to TYPE_NAME. Unlike getColumnnames, names are not trimmed and '_' and '%'
	 * are not escaped. The key form follows AbstractInfo's case setting, and the result is null
	 * when metadata access fails.
	 */
	public Map<String, String> getColumnTypes(final String tablename) {
		try {
			Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {
				public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
					Connection connection = dbmd.getConnection();
					String connectionSchema = connection.getSchema();
					String schema = extractSchemaName(getTableNameBasedOnDBType(tablename), connectionSchema);
					String table = extractTablename(getTableNameBasedOnDBType(tablename));
					ResultSet rs = dbmd.getColumns(null, schema, table, null);
					Map<String, String> columnlist = new HashMap<String, String>();
					while (rs.next()) {
						if(AbstractInfo.isCaseSensitive()){
							columnlist.put(rs.getString(4), rs.getString("TYPE_NAME"));
						}
						else{
							columnlist.put(rs.getString(4).toUpperCase(), rs.getString("TYPE_NAME"));
						}
					}
					rs.close();
					if (connection != null) {
						connection.close();
					}	
					return columnlist;
				}
			});
			return (Map<String, String>) o;
		} catch (MetaDataAccessException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public int getRecordCount(String table) {
		int recordCount = 0;
		 String sql = "select count(*) from " + table;
			
		if (getDbType() == DbType.MYSQL) {
			recordCount += getJdbcTemplate().queryForObject(sql.replaceAll("\"", qualifier), Integer.class);
		} else {
			recordCount += getJdbcTemplate().queryForObject(sql, Integer.class);
		}
		
		return recordCount;
	}

	@Override
	public int getRecordCount(List<TableConfig> tables) {
		int recordCount = 0;

		for (TableConfig table : tables) {
			recordCount += getRecordCount(table.getSourceTable());
		}

		return recordCount;
	}

	/**
	 * Example: table T, sources [A, B], targets [null, "X"] give "Insert into T(pA, pB, "X")
	 * values (:A,:B,:X)", where pA and pB are the StringUtil-processed names. Null targets are
	 * skipped in both lists, so the columns and the parameters stay in step.
	 */
	protected String createWriteSql(String tablename, List<String> sourceCol, List<String> targetCol) {
		StringBuilder sql = new StringBuilder("Insert into ");
		sql.append(getTableNameBasedOnDBType(tablename));
		sql.append("(");
		for (String column : sourceCol) {
			sql.append(StringUtil.getProcessedValue(column));
			sql.append(", ");
		}
		
		if(targetCol != null) {
			for(String column : targetCol) {
				if(column != null) {
					sql.append(column);
					sql.append(", ");
				}
			}
		}
		
		// Removes only the last ", " separator. With no source and no target columns the result is
		// "Insert into T() values ()".
		StringBuilder sqlNew = new StringBuilder(StringUtils.removeEnd(sql.toString(), ", "));
		sqlNew.append(") values (");
		for (String column : sourceCol) {
			sqlNew.append(":");
			sqlNew.append(column);
			sqlNew.append(",");
		}
		
		if(targetCol != null) {
			for(String column : targetCol) {
				if(column != null) {
					sqlNew.append(":");
					// Parameter names are unenclosed so they match the record field keys, while
					// the column list keeps the name as written.
					sqlNew.append(StringUtil.getUnEnclosedValue(column));
					sqlNew.append(",");
				}
			}
		}
		
		StringBuilder sqlLast = new StringBuilder(StringUtils.removeEnd(sqlNew.toString(), ","));
		sqlLast = sqlLast.append(")");
		return sqlLast.toString();
	}

	public abstract String generateSelectQuery(List<String> columns, TableConfig tableConfig);
	
	/**
	 * Key columns are added to the select: the primary keys when no new ID column is set, the
	 * rowid pseudo-column as ROW_ID when the new ID is "rowid" in any case, and otherwise the new
	 * ID column itself.
	 */
	protected String generateSelectQueryForInPlaceUpdate(DatabaseTable table) {
		List<String> columns = table.getColumnNames();
		
		boolean useRowId = false;
		if (MiscUtil.isEmpty(table.getNewIDColumn())) {
			// The list returned by getColumnNames is extended in place.
			columns.addAll(table.getPrimaryKeys());
		} else {
			if (table.getNewIDColumn().equalsIgnoreCase("rowid")) {
				useRowId = true;
			} else {
				columns.add(table.getNewIDColumn());
			}
		}
		String sql = generateSelectStatement(columns, null, useRowId);
		sql += " from " + table.getName();
		// The null check decides the order column. Example: columns [NAME], keys [ID], no new ID
		// give "select pNAME,pID from T order by pID", with p marking StringUtil processing.
		if (table.getNewIDColumn() == null) {
			sql += " order by " + StringUtil.getProcessedValue(table.getPrimaryKeys().get(0));
		} else {
			sql += " order by " + table.getNewIDColumn();
		}
		return sql;
	}

	/**
	 * 
	 * @param columns list of column names in table
	 * @param alias  table alias
	 */
	protected String generateSelectStatement(List<String> columns, String alias) {
		return generateSelectStatement(columns, alias, false);
	}
	
	/**
	 * Each name is prefixed with the alias first and then unenclosed and processed, so the alias
	 * is part of the string that StringUtil handles.
	 */
	protected String generateSelectStatement(List<String> columns, String alias, boolean useRowId) {
		String sql = "select ";
		if (!StringUtils.isEmpty(alias)) {
			columns = columns.stream().map(column -> alias + "." + column).collect(Collectors.toList());
		}
		List<String> colList = new ArrayList<>();
		for (String col : columns) {
			colList.add(StringUtil.getProcessedValue(StringUtil.getUnEnclosedValue(col)));
		}
		sql += String.join(",", colList);
		// The ROW_ID alias is the name createUpdateSql binds as :ROW_ID when the new ID column is
		// ROWID. With a table alias, the rowid reference is prefixed with that alias.
		if (useRowId) {
			if (StringUtils.isEmpty(alias)) {
				sql += ", rowid as ROW_ID";
			} else {
				sql = sql.concat(alias + ".rowid as ROW_ID");
			}
		}
		
		return sql;
	}

	/**
	 * Returns "" when subsetInfo is null; otherwise an order by is always appended. Example:
	 * filters "age > 30" and "city = 'X'", no orderBy, default ID give " where age > 30 AND city =
	 * 'X' order by pID ASC".
	 */
	protected String generateWhereClause(DataSubsetInfo subsetInfo, String defaultOrder) {

		if (subsetInfo != null) {

			StringBuilder str = new StringBuilder("");
			if (subsetInfo.getFilters() != null && subsetInfo.getFilters().size() > 0) {
				str.append(" where ");
				List<String> clauses = new ArrayList<>();
				for (DataSubsetFilter filter : subsetInfo.getFilters()) {
					// Selector, operator and expression are joined verbatim with single spaces;
					// nothing is quoted or bound as a parameter.
					String clause = filter.getSelector() + " " + 
										filter.getOperator() + " " + 
										filter.getExpression();
					clauses.add(clause);
				}
				str.append(String.join(" AND ", clauses));
			}

			String orderby = defaultOrder;
			if (StringUtils.isNotEmpty(subsetInfo.getOrderBy())) {
				orderby = subsetInfo.getOrderBy();
			}
			str.append(" order by ").append(StringUtil.getProcessedValue(StringUtil.getUnEnclosedValue(orderby))).append(" ").append(getOrder(subsetInfo));

			return str.toString();
		}
		return "";
	}

	/**
	 * Uses the MySQL "limit offset,count" form. For example, offset 20 and limit 10 give " limit
	 * 20,10". subsetInfo must not be null.
	 */
	protected String generateLimitClause(DataSubsetInfo subsetInfo) {
		StringBuffer str = new StringBuffer();
		
		str.append(" limit ").append(subsetInfo.getOffset()).append(",").append(subsetInfo.getLimit());
		
		return str.toString();
	}

	@Override
	public Connection getConnection() throws SQLException {
		return jdbcTemplate.getDataSource().getConnection();
	}

	protected String getOrder(DataSubsetInfo subsetInfo) {

		// The direction defaults to ASC. A non-empty configured order is used verbatim.
		String order = "ASC"; //Default

		if (subsetInfo != null && StringUtils.isNotEmpty(subsetInfo.getOrder())) {
			order = subsetInfo.getOrder();
		}

		return order;
	}

	/**
	 * Only the default column goes through StringUtil processing here. A configured orderBy is
	 * used as written, unlike generateWhereClause, which processes both.
	 */
	protected String generateOrderByClause(DataSubsetInfo subsetInfo, String defaultOrder) {
		StringBuffer str = new StringBuffer();
		String columnName = StringUtil.getProcessedValue(defaultOrder);
		if (subsetInfo != null && StringUtils.isNotEmpty(subsetInfo.getOrderBy())) {
			columnName = subsetInfo.getOrderBy();
		}
		String order = getOrder(subsetInfo);

		str.append(" order by ").append(columnName).append(" ").append(order);

		return str.toString();
	}

	@Override
	public DataSourceTransactionManager getTransactionManager() {
		return transactionManager;
	}

	/**
	 * Uses the schema part of the table name if there is one. Otherwise it uses the connection
	 * schema unenclosed, which is what the getTables and getColumns lookups receive.
	 */
	protected String extractSchemaName(final String tablename, final String connectionSchema) {
		String schema = MiscUtil.extractSchemaName(tablename, this.qualifier);
		if (StringUtils.isEmpty(schema)) {
			return StringUtil.getUnEnclosedValue(connectionSchema);
		} else {
			return schema;
		}
	}
	
	@Override
	public int getLinesToSkip() {
		return 0;
	}

	public DbType getDbType() {
		return databaseType;
	}
	
	/**
	 * The lists are matched by index: each non-null target at position i gets the type and length
	 * of the source column at i. Example: targets [null, X], sources [A, B], types {B=VARCHAR},
	 * lengths {B=50} give "Alter Table T Add (X VARCHAR(50))".
	 */
	public String createAlterSql(DatabaseTable table, List<String> targetcolNames, Map<String, String> columnTypes, List<String> sourceColNames, Map<String, String> columnLength) {
		String tablename = table.getName();
		StringBuilder sql = new StringBuilder("Alter Table ");
		sql.append(tablename);
		sql.append(" Add ");
		sql.append("(");
		
		for(int i =0;i<targetcolNames.size();i++) {
			if(targetcolNames.get(i) != null) {
				sql.append(targetcolNames.get(i));
				sql.append(" ");
				sql.append(columnTypes.get(sourceColNames.get(i)));
				sql.append("(");
				sql.append(columnLength.get(sourceColNames.get(i)));
				sql.append("), ");
			}
		}
		
		StringBuilder sqlNew = new StringBuilder(StringUtils.removeEnd(sql.toString(), ", "));
		sqlNew = sqlNew.append(")");
		return sqlNew.toString();
	}
	
	public void alterTableCommand(DatabaseTable table, List<String> targetColNames, Map<String, String>columnTypes,List<String> sourceColNames, Map<String, String> columnLength) throws MetaDataAccessException, BDTException {
		DataSource ds = jdbcTemplate.getDataSource();
		// DataSourceUtils returns the connection bound to the current Spring transaction if there
		// is one, or else a new one. It is committed explicitly after the DDL.
		Connection con = DataSourceUtils.getConnection(ds);
		String sql=createAlterSql(table, targetColNames, columnTypes, sourceColNames, columnLength);
		Statement s = null;
		try {
			s = con.createStatement();
			s.executeUpdate(sql);
			con.commit();
		} catch (SQLException e) { 
			logger.error(e.getMessage(), e);
			throw new BDTException(e);
		} finally { 
			// If closing the statement fails, the connection is still closed before BDTException
			// is thrown. An exception thrown in this finally block replaces one already thrown
			// from the catch.
			try {
				if (s != null)
					s.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				try {
					if (con != null)
						con.close();
				} catch (Exception v) {
					logger.error(e.getMessage(), v);
					throw new BDTException(v);
				}
				throw new BDTException(e);
			}
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
					throw new BDTException(e);
			}
		}
		
	}
	
	
	/**
	 * Example: table T and columns [A, B] give "Alter Table T Drop (A, B)". Names are used as
	 * given, without unenclosing or processing.
	 */
	public String createDropSql(String tablename, List<String> columnsToRemove) {
		StringBuilder sql = new StringBuilder("Alter Table ");
		sql.append(tablename);
		sql.append(" Drop ");
		sql.append(("("));
		for (String s : columnsToRemove) {
			sql.append(s);
			sql.append(", ");
		}
		StringBuilder sqlNew = new StringBuilder(StringUtils.removeEnd(sql.toString(), ", "));
		sqlNew = sqlNew.append(")");
		return sqlNew.toString();
	}
	
	public void dropSqlCommand(String tablename, List<String>columnsToRemove) throws MetaDataAccessException, BDTException {
		DataSource ds = jdbcTemplate.getDataSource();
		// Same connection, commit and close pattern as alterTableCommand.
		Connection con = DataSourceUtils.getConnection(ds);
		String sql=createDropSql(tablename, columnsToRemove);
		Statement s = null;
		try {
			s = con.createStatement();
			s.executeUpdate(sql);
			con.commit();
		} catch (SQLException e) { 
			logger.error(e.getMessage(), e);
			throw new BDTException(e);
		} finally { 
			try {
				if (s != null)
					s.close();
			
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
				try {
					if (con != null)
						con.close();
				} catch (Exception v) {
					logger.error(e.getMessage(), v);
					throw new BDTException(v);
				}
				throw new BDTException(e);
			}
			try {
				if (con != null)
					con.close();
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
					throw new BDTException(e);
			} 
		}
	}
	/**
	 * 
	 * @param scrTargetColNames destination column names provided in rule
	 * @param sourceColumnNames source column names
	 */
	@SuppressWarnings("unlikely-arg-type")
	public ItemWriter<RecordItem> createInplaceUpdateItemWriter(DatabaseTable table, Map<String, Object> writerParams, List<String> scrTargetColNames, List<String> sourceColumnNames) throws Exception {
		String tablename = table.getName();

		if (tableExists(tablename)) {
			List<String> columnNames = getColumnnames(tablename);
			Map<String, String> columnTypes = getColumnTypes(tablename);
			
			JdbcBatchItemWriter<RecordItem> writer = new JdbcBatchItemWriter<RecordItem>();
			writer.setDataSource(jdbcTemplate.getDataSource());

			// A copy, so adding the new ID column does not change the table's own list. Only these
			// columns get the UTF-8 byte conversion in the parameter provider.
			List<String> paramList = new ArrayList<>(table.getColumnNames());
			
			String newIDColumn = table.getNewIDColumn();
			if (!MiscUtil.isEmpty(newIDColumn)) {
				paramList.add(newIDColumn);
			}

			//added for destination column case
			if(scrTargetColNames != null && scrTargetColNames.get(0) != null) {
				// Sizes from getColumnDetails are kept as strings so they can be compared to each
				// other and written into the ALTER statement.
				Map<String, String> columnLength = new HashMap<>();
				Map<String, DatabaseColumn> column =getColumnDetails(tablename);
				if(column != null) {
					for(Map.Entry m : column.entrySet()) {
			    		DatabaseColumn  db=(DatabaseColumn) m.getValue();
			    		columnLength.put((String)m.getKey(),String.valueOf(db.getSize()));
			    	}
				}
				for(int i =0;i<scrTargetColNames.size();i++) {
					if(scrTargetColNames.get(i) != null) {
			        		String tc =StringUtil.getUnEnclosedValue(scrTargetColNames.get(i));
			        		String sc = sourceColumnNames.get(i);
						// Worked through, an existing target column is dropped and re-added only
						// when its type equals the source column's type and its length differs.
						// Every other existing match throws.
						if(columnNames.contains(tc)) {
							if(columnTypes.get(tc).equalsIgnoreCase(columnTypes.get(sc)) && columnLength.get(tc).equalsIgnoreCase(columnLength.get(sc))){
								throw new ValidationException("Column " + tc + " already exists");
							}
							else if(!columnTypes.get(tc).equalsIgnoreCase(columnTypes.get(sc)) || columnLength.get(tc).equalsIgnoreCase(columnLength.get(sc))) {
								throw new ValidationException("Column name " + tc + " already exists");
							}else {
								List<String>columnsToRemove = new ArrayList<>();
								columnsToRemove.add(tc);
								dropSqlCommand(tablename, columnsToRemove);
								
							}
						}
					}
				}
				// Adds every non-null target column, including ones just dropped above, using the
				// source column's type and length.
				alterTableCommand(table, scrTargetColNames, columnTypes, sourceColumnNames, columnLength);
			}
		
			if (DbType.MYSQL == getDbType()) {
				writer.setSql(createUpdateSql(table, scrTargetColNames).replaceAll("\"", qualifier));
			} else {
				writer.setSql(createUpdateSql(table, scrTargetColNames));
			}

			// Type names are registered for every table column, while the byte conversion applies
			// only to paramList.
			setItemSqlParameterSourceProvider(writer, paramList, columnTypes);
			
			writer.afterPropertiesSet();

			return writer;
		} else {
			throw new Exception("Table " + tablename + " does not exists.");
		}
	}

	/**
	 * The provider changes the record itself: a String value becomes UTF-8 bytes when its column's
	 * upper-cased type is in PolicyValidator.getDataTypeList(). Every listed column that holds a
	 * String needs an entry in columnTypes.
	 */
	protected void setItemSqlParameterSourceProvider(JdbcBatchItemWriter<RecordItem> writer, final List<String> columnNames, final Map<String, String> columnTypes) {

		writer.setItemSqlParameterSourceProvider(new ItemSqlParameterSourceProvider<RecordItem>() {
			@Override
			public SqlParameterSource createSqlParameterSource(RecordItem record) {
				for (String column : columnNames) {
					Object value = record.getValue(column);
					
					List<String> dataTypeList = PolicyValidator.getDataTypeList();
					if (value != null && value instanceof String && dataTypeList.contains(columnTypes.get(column).toUpperCase())) {
						value = ((String) value).getBytes(StandardCharsets.UTF_8);
						record.setValue(column, value);
					}
				}

				// All record fields become named parameters. The registered type names cover every
				// column in the types map, whether or not the SQL uses it.
				MapSqlParameterSource parameterSource = new MapSqlParameterSource(record.getFields());
				Set<Entry<String, String>> fields = columnTypes.entrySet();
				for (Entry<String, String> field : fields) {
					parameterSource.registerTypeName(field.getKey(), field.getValue());
				}
				return parameterSource;
			}
		});
	}

	/**
	 * Example: columns [NAME], targets [null, X], keys [ID] give "Update T set NAME=:NAME, X=:X
	 * where pID=:ID", with p marking StringUtil processing. New ID ROWID gives "where ROWID =
	 * :ROW_ID"; any other new ID N gives "where N = :N".
	 */
	protected static String createUpdateSql(DatabaseTable table, List<String> scrTargetColNames) {
		String tablename = table.getName();
		String sql = "Update " + tablename + " set ";
	
		for (DatabaseColumn column : table.getColumns()) {
			sql = sql.concat(column.getName() + "=");
			sql = sql.concat(":" + StringUtil.getUnEnclosedValue(column.getName()) + ", ");
		}
		
		//added for destination column case
		if(scrTargetColNames != null) {
			for (String column : scrTargetColNames) {
				if(column != null) {
					sql = sql.concat(column + "=:" + StringUtil.getUnEnclosedValue(column) + ", ");
				}
			}
		}

		sql = StringUtils.removeEnd(sql, ", "); 
		sql = sql.concat(" where ");
		String newIDColumn = table.getNewIDColumn();
		if (MiscUtil.isEmpty(newIDColumn)) {
			List<String> primaryKeys = table.getPrimaryKeys();
			for (String column : primaryKeys) {
				sql = sql.concat(StringUtil.getProcessedValue(column) + "=");
				sql = sql.concat(":" + column + " and ");
			}
			sql = StringUtils.removeEnd(sql, " and ");
		} else {
			sql = sql.concat(newIDColumn + " = ");
			if (newIDColumn.equalsIgnoreCase("ROWID")) {
				sql = sql.concat(":ROW_ID");
			} else {
				sql = sql.concat(":" + newIDColumn);
			}
		}

		return sql;
	}

/**
 * Maps each column name to its type and COLUMN_SIZE, escaping '_' and '%' as getColumnnames does.
 * The name is upper-cased unless case-sensitive, and the result is null when metadata access
 * fails.
 */
public Map<String, DatabaseColumn> getColumnDetails(final String tablename) {
	try {
		Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {
			public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
				Connection connection = dbmd.getConnection();
				String connectionSchema = connection.getSchema();
				String schema = extractSchemaName(tablename, connectionSchema);
				String searchStringEscape = dbmd.getSearchStringEscape();
				String table = extractTablename(tablename);
				if (searchStringEscape != null) {
					table = table.replace("_", searchStringEscape + "_").replace("%", searchStringEscape + "%");
				}
				ResultSet rs = dbmd.getColumns(null, schema, table, null);
				Map<String, DatabaseColumn> columnlist = new HashMap<>();
				while (rs.next()) {
					String resultSchema;
					// Rows from other schemas are skipped. For MySQL the catalog column (1) is
					// compared and elsewhere the schema column (2), ignoring case.
					if(DbType.MYSQL==getDbType()) {
						resultSchema = rs.getString(1);
					}else {
						resultSchema = rs.getString(2);
					}
					
					if (schema != null && !schema.trim().equalsIgnoreCase(resultSchema)) {
						continue;
					}

					DatabaseColumn column;
					if(AbstractInfo.isCaseSensitive()){
						 column = new DatabaseColumn(rs.getString(4), rs.getString("TYPE_NAME"),rs.getInt("COLUMN_SIZE"));
					}
					else{
						 column = new DatabaseColumn(rs.getString(4).toUpperCase(), rs.getString("TYPE_NAME"),rs.getInt("COLUMN_SIZE"));
					}
					columnlist.put(column.getName(), column);
				}
				rs.close();
				if (connection != null) {
					connection.close();
				}
				return columnlist;
			}
		});
		return (Map<String, DatabaseColumn>) o;
	} catch (MetaDataAccessException e) {
		logger.error(e.getMessage(), e);
		return null;
	}
}
	/**
	 * The connection catalog and the resolved schema are passed to getPrimaryKeys, whose result
	 * JDBC orders by COLUMN_NAME. That order decides which key is first, and the first key becomes
	 * the default order column.
	 */
	protected List<String> getPrimaryKeys(final String tablename) {
		try {
			Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {
				public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
					String connectionSchema = dbmd.getConnection().getCatalog();
					String schema = extractSchemaName(tablename, dbmd.getConnection().getSchema());
					String table = extractTablename(tablename);
					ResultSet rs = dbmd.getPrimaryKeys(connectionSchema, schema, table);
					List<String> columnlist = new ArrayList<>();
					while (rs.next()) {
						// Rows whose TABLE_SCHEM differs from the resolved schema are skipped,
						// ignoring case. Column 4 is COLUMN_NAME.
						String resultSchema = rs.getString(2);
						if (schema != null && !schema.equalsIgnoreCase(resultSchema)) {
							continue;
						}

						if(AbstractInfo.isCaseSensitive()){
							columnlist.add(rs.getString(4));
						}
						else{
							columnlist.add(rs.getString(4).toUpperCase());
						}
					}
					rs.close();
					return columnlist;
				}
			});
			return (List<String>) o;
		} catch (MetaDataAccessException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	protected List<String> getForeignKeys(final String tablename) {
		try {
			Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), new DatabaseMetaDataCallback() {
				public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
					Connection connection = dbmd.getConnection();
					String connectionSchema = connection.getCatalog();
					String schema = extractSchemaName(tablename, connection.getSchema());
					String table = extractTablename(tablename);
					// imported keys: this table's own foreign-key columns (FKCOLUMN_NAME), in FKTABLE_SCHEM
					ResultSet rs = dbmd.getImportedKeys(connectionSchema, schema, table);
					List<String> columnlist = new ArrayList<>();
					while (rs.next()) {
						// Column 6 is FKTABLE_SCHEM and column 8 is FKCOLUMN_NAME, so one name is
						// added per imported key column, and a name can repeat.
						String resultSchema = rs.getString(6);

						if (schema != null && !schema.equalsIgnoreCase(resultSchema)) {
							continue;
						}

						if(AbstractInfo.isCaseSensitive()){
							columnlist.add(rs.getString(8));
						}
						else{
							columnlist.add(rs.getString(8).toUpperCase());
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

	/**
	 * Setup table for in-place transformation
	 * @throws ValidationException
	 */
	public DatabaseTable setupTableForInPlaceTransformation(TableConfig tableConfig) throws BDTException {
		// Two forms of the name are used. The raw name goes to tableExists and getPrimaryKeys. The
		// MySQL-qualified form is used for the column details, the validation messages and the
		// returned DatabaseTable.
		String tablename = getTableNameBasedOnDBType(tableConfig.getSourceTable());
		String tableName = tableConfig.getSourceTable();
		if (tableExists(tableName)) {
			List<String> primaryKeys = getPrimaryKeys(tableName);
			Map<String, DatabaseColumn> allColumnsInTable = getColumnDetails(tablename);
			
			List<String> allColumnNames = allColumnsInTable.keySet().stream().collect(Collectors.toList());
			
			List<String> transformationColumns = getColumnnames(tableConfig);
			// All configured columns are checked before any schema change, so a missing column
			// fails before a new ID column or the status table is created.
			validateColumnNames(tablename, allColumnNames, transformationColumns);
			List<DatabaseColumn> columns = new ArrayList<>();
			String newIDColumn = null;
				// Without a primary key, a new ID column is set up only if the config asks for a
				// unique key. Otherwise in-place update is refused.
				if (emptyPrimaryKey(primaryKeys)) {
					if (tableConfig.hasCreateUniqueKey()) {
						logger.info("Making schema changes for source table {} for in-place update",tablename);
						newIDColumn = setupNewIDColumn(tablename, allColumnNames);
					} else {
						throw new ValidationException("Primary key column not found. Can't perform in-place update.");
					}
				}
			
				// The status table is created before the per-column key checks below. A
				// ValidationException thrown by those checks leaves the table in place.
				if (!tableExists(STATUS_TABLE_NAME)) {
					logger.info("Creating BDT status table in source db schema");
					createStatusTable();
				}

			for (String column : transformationColumns) {
				DatabaseColumn columnDetails = allColumnsInTable.get(StringUtil.getUnEnclosedValue(column));
				if (columnDetails != null) {
					// Each check queries key metadata again for every column; primary and foreign
					// key columns cannot be transformed.
					if (hasPrimaryKeyConstraint(column, tablename)) {
						throw new ValidationException("Can't transform column having primary key constraint. column: " + column + ".");
					} else if (hasForeignKeyConstraint(column, tablename)) {
						throw new ValidationException("Can't transform column having foreign key constraint. column: " + column + ".");
					} else {
						String datatype = columnDetails.getDatatype();
						columns.add(new DatabaseColumn(column, datatype, columnDetails.getSize()));
					}
				} else {
					throw new ValidationException("Failed to read Column " + column + " metadata");
				}
			}
			// The last argument is the order column: the new ID column when one was set up, else
			// the first primary key.
			return new DatabaseTable(tablename, columns, primaryKeys, newIDColumn, ((newIDColumn == null)? primaryKeys.get(0):newIDColumn));
		} else {
			throw new ValidationException("Table " + tablename + " does not exists.");
		}
	}

	/**
	 * Setup new ID column if current table doesn't have primary key
	 * 
	 * @param columnNames
	 */
	protected abstract String setupNewIDColumn(String tablename, List<String> columnNames);

	private boolean hasForeignKeyConstraint(String column, String tablename) {
		// The column name is unenclosed before it is compared with the metadata names.
		List<String> foreignKeyColumns = getForeignKeys(tablename);
		if (foreignKeyColumns.contains(StringUtil.getUnEnclosedValue(column))) {
			return true;
		}
		return false;
	}

	private boolean hasPrimaryKeyConstraint(String column, String tablename) {
		List<String> primaryKeyColumns = getPrimaryKeys(tablename);
		if (primaryKeyColumns.contains(StringUtil.getUnEnclosedValue(column))) {
			return true;
		}
		return false;
	}

	protected void createStatusTable() {
		// Subclasses can override getCreateStatusTableSQL to give a dialect-specific DDL.
		String sql = getCreateStatusTableSQL();
		logger.info(sql);
		jdbcTemplate.execute(sql);
	}

	protected String getCreateStatusTableSQL() {
		return CREATE_STATUS_TABLE_SQL;
	}

	/**
	 * Treats a null or empty key list as no primary key; subclasses may override it.
	 */
	protected boolean emptyPrimaryKey(List<String> primaryKeys) {
		return MiscUtil.isEmpty(primaryKeys);
	}

	protected void validateColumnNames(String tablename, List<String> allColumnsInTable, List<String> transformationColumns) {
		// Throws on the first configured column, after unenclosing, that the table does not have.
		for (String transformationColumn : transformationColumns) {
			if (!allColumnsInTable.contains(StringUtil.getUnEnclosedValue(transformationColumn))) {
				throw new ValidationException("Column " + transformationColumn + " does not exists in table " + tablename);
			}
		}
	}

	public abstract void revertSchemaChanges(DatabaseTable table);

	public abstract void printRollbackStatements(String tablename, DatabaseTable table);
	
	/**
	 * For example, if UNIQUE_ID_NEW is taken, the result is UNIQUE_ID_NEW plus "_" and the first 8
	 * UUID characters in upper case. The proposed name itself is returned when it is free.
	 */
	protected String generateRandomNameForColumn(String proposedName, List<String> columnNames) {
		String newName = proposedName;
		// Append a random suffix until the name no longer collides with an existing column
		while( columnNames.contains(newName)) {
			String uuidSuffix = "_" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
			newName = proposedName + uuidSuffix;
		}
		return newName;
	}

	/**
	 * Copies only the URL, credentials and driver into a new pool, with auto-commit on and initial
	 * size 1. Other pool settings are not copied, and the caller must close the returned pool.
	 */
	protected DataSource copyDataSource(BasicDataSource dataSource) {
		BasicDataSource ds = new BasicDataSource();
		ds.setUrl(dataSource.getUrl());
		ds.setUsername(dataSource.getUsername());
		ds.setPassword(dataSource.getPassword());
		ds.setInitialSize(1);
		ds.setDriverClassName(dataSource.getDriverClassName());
		ds.setDefaultAutoCommit(true);
		return ds;
	}

	/**
	 * Check current table status and get table details
	 * @param dbTable
	 * @return
	 */
	public TransformationExecutionContext checkRestartState(DatabaseTable dbTable, long stepId) {
		String tablename = dbTable.getName();
		
		if (tableExists(tablename)) {
			Map<String, DatabaseColumn> allColumnsInTable = getColumnDetails(tablename);
			
			List<String> allColumnNames = allColumnsInTable.keySet().stream().collect(Collectors.toList());
			if (!tableExists(STATUS_TABLE_NAME)) {
				throw new ValidationException("Transformation status table doesn't exist. Can not restart");
			}
			if (!MiscUtil.isEmpty(dbTable.getNewIDColumn()) && !allColumnNames.contains(dbTable.getNewIDColumn())) {
				throw new ValidationException("Temporary id column doesn't exist. Can not restart");
			}
			
			return readSavedTableTransformationState(stepId);
		} else {
			throw new ValidationException("Table " + tablename + " does not exists.");
		}
	}

	private TransformationExecutionContext readSavedTableTransformationState(long stepId) {
		// stepId is a long, so concatenating it yields only a number. step_execution_id is the
		// primary key, so at most one row matches.
		String sql = "select * from " + STATUS_TABLE_NAME + " where step_execution_id=" + stepId;
		try {
			return jdbcTemplate.queryForObject(sql, new TransformationExecutionContextRowMapper());
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}

	private static class TransformationExecutionContextRowMapper implements RowMapper<TransformationExecutionContext> {
		@Override
		public TransformationExecutionContext mapRow(ResultSet rs, int rowNum) throws SQLException {

			// Both JSON columns are read back as ConcurrentSkipListSet<BatchMarker>, the type the
			// save and update methods serialize.
			Gson gson = new Gson();
			Type setType = new TypeToken<ConcurrentSkipListSet<BatchMarker>>() {
			}.getType();

			return new TransformationExecutionContext(rs.getLong("step_execution_id"), rs.getString("source_table"), rs.getString("order_by_column"), gson.fromJson(rs.getString("processed_rows"), setType),
							gson.fromJson(rs.getString("failed_rows"), setType), rs.getLong("commit_count"), rs.getLong("highest_row_num_processed"));
		}
	}

	/**
	 * Inserts through a separate auto-commit pool, so the row is committed on its own rather than
	 * joining any transaction bound to the main data source. The data source must be a
	 * BasicDataSource, and any failure is only logged.
	 */
	public void saveTableTransformationState(TransformationExecutionContext details) {
		Gson gson = new Gson();
		try {
			DataSource dataSource = copyDataSource((BasicDataSource) jdbcTemplate.getDataSource());
			JdbcTemplate autoCommitJdbcTemplate = new JdbcTemplate(dataSource);
			
			String sql = "INSERT INTO " + STATUS_TABLE_NAME + "(step_execution_id, source_table, order_by_column, processed_rows, failed_rows, commit_count, highest_row_num_processed) VALUES(?,?,?,?,?,?,?)";
			int result = autoCommitJdbcTemplate.update(sql, new Object[] { details.getBatchExecutionId(), details.getSourceTable(), details.getOrderByColumn(), gson.toJson(details.getProcessedRows()), gson.toJson(details.getFailedRows()), details.getCommitCount(), details.getHighestRowNumProcessed() });
			logger.info(result+"");
			((BasicDataSource) dataSource).close();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Runs through the main jdbcTemplate, so it joins any Spring transaction bound to that data
	 * source. The row sets are passed separately from details, whose counters and id are used.
	 */
	public void updateTableTransformationState(TransformationExecutionContext details, Set<BatchMarker> processedRows, Set<BatchMarker> failedRows) {
		Gson gson = new Gson();
		String sql = "Update " + STATUS_TABLE_NAME + " set processed_rows=?, failed_rows=?, commit_count=?, "
						+ "highest_row_num_processed=? where step_execution_id=?";
		
		jdbcTemplate.update(sql, new Object[] { gson.toJson(processedRows), gson.toJson(failedRows), details.getCommitCount(), details.getHighestRowNumProcessed(), details.getBatchExecutionId() });
	}
	/**
	 * Example: with qualifier "`", the name "S"."T" in double quotes becomes `S`.`T`. Other
	 * database types get the name unchanged.
	 */
	public String getTableNameBasedOnDBType(String tablename) {
		return getDbType() == DbType.MYSQL ? 
				tablename.replaceAll("\"", qualifier)	:	tablename;
	}
}
