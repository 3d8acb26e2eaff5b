/*
 * SQL Server variant of the JDBC repository. It builds SELECT text whose paging and every-nth
 * sampling rely on ROW_NUMBER() over a chosen ordering, turns subset filters into a WHERE clause,
 * and reads primary key columns from JDBC metadata. It can also give a table a numbered surrogate
 * column. setupNewIDColumn adds that column, filled from a temporary sequence and backed by a
 * unique constraint of the same name. revertSchemaChanges drops the constraint and then the
 * column, and printRollbackStatements logs those same two statements. Schema-changing statements
 * run through schemaJdbcTemplate, rebuilt each time on a copy of the main BasicDataSource.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.dto.policy.DataSubsetFilter;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.transform.dto.DataRepositoryConnectionResult;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.StringUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.Utils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.DatabaseMetaDataCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

public class SqlServerDataRepository extends JdbcDataRepository {
	private final Logger logger = LoggerFactory.getLogger(SqlServerDataRepository.class);
	public static final String qualifier = "\"";
	
	/**
	 * Replaced by every schema-changing method; it wraps a copied data source rather than the main
	 * template's.
	 */
	private JdbcTemplate schemaJdbcTemplate;
	/**
	 * Status table DDL typed with bigint for the numeric columns, returned by
	 * getCreateStatusTableSQL and run by createStatusTable.
	 */
	protected final String CREATE_STATUS_TABLE_SQL = "create table BDT_BATCH_DETAILS " +
                                             		 	 "(step_execution_id bigint primary key," +
                                             		 	 "source_table varchar(128)," +
                                             		 	 "order_by_column varchar(128)," +
                                             		 	 "processed_rows varchar(2500)," +
                                             		 	 "failed_rows varchar(2500)," +
                                             		 	 "commit_count bigint," +
                                             		 	 "highest_row_num_processed bigint)";
	
	public SqlServerDataRepository(DataSource dataSource, DataRepositoryType type) {
		super(dataSource, type, qualifier, DbType.SQLSERVER);
	}

	public SqlServerDataRepository(DataSource dataSource, DataRepositoryType type, DataSourceTransactionManager transactionmanager) {
		super(dataSource, type, qualifier, transactionmanager, DbType.SQLSERVER);
	}

	@Override
	public DataRepositoryConnectionResult testConnection() {
		DataRepositoryConnectionResult result = new DataRepositoryConnectionResult();
		try {
			// SQL Server accepts SELECT without FROM; any failure is reported as an Error result
			// with the exception message.
			getJdbcTemplate().queryForObject("select 1", Integer.class);
			result.setMessage("Connection successful");
			result.setStatus("Success");
		} catch (Exception e) {
			result.setStatus("Error");
			result.setMessage(e.getMessage());
		}

		return result;
	}
	
    /**
     * Same three shapes as the Oracle version, with two differences: the filtered branch also
     * appends the ORDER BY for the first column, and the paged branch numbers rows with
     * ROW_NUMBER(). The subset's orderBy is used when set, otherwise the processed first column
     * name, and getOrder supplies the direction. columns must be non-empty.
     */
    @Override
    public String generateSelectQuery(List<String> columns, TableConfig tableConfig) {
    	DataSubsetInfo subsetInfo = tableConfig.getDataSubset();
    	
    	if (subsetInfo == null) {
        	String sql = generateSelectStatement(columns, null);
            sql += " from " + tableConfig.getSourceTable() + generateOrderByClause(subsetInfo, columns.get(0));
            return sql;    		
    	} else {
            if (subsetInfo.getRecurrency() <= 1 && subsetInfo.getLimit() <= 0 && subsetInfo.getOffset() <= 0) {
            	String sql = generateSelectStatement(columns, null);
                sql += " from " + tableConfig.getSourceTable();
                sql += generateWhereClause(subsetInfo);
                sql += generateOrderByClause(subsetInfo, columns.get(0));
                return sql;    		
            } else {
            	String sql = generateSelectStatement(columns, null);

            	String orderby = subsetInfo.getOrderBy();
            	if (StringUtils.isEmpty(orderby)) {
            		orderby = StringUtil.getProcessedValue(columns.get(0));
            	}

            	String order = getOrder(subsetInfo);

            	// A window function cannot be referenced in the WHERE of the SELECT that computes
            	// it, so rn is built in a derived table. SQL Server requires that derived table to
            	// have an alias, hence "as t".
            	String innerSql = " from(" + generateSelectStatement(columns, "") + ", ROW_NUMBER() OVER( order by (" +  orderby + ") " + order + ") as rn";
            	innerSql += " from " + tableConfig.getSourceTable();
            	innerSql += generateWhereClause(subsetInfo) + ") as t";
            	sql += innerSql +  " where ";
            	// Example: offset 0, limit 100, recurrency 10 gives "rn between 1 and 100 and t.rn
            	// % 10=0", keeping rows 10, 20 and so on up to 100 in the chosen order. A limit
            	// below 1 removes the upper bound by using Long.MAX_VALUE.
            	long limit = subsetInfo.getLimit();
            	if (subsetInfo.getLimit() < 1) {
            		limit = Long.MAX_VALUE;
            	} else {
            		limit += subsetInfo.getOffset();
            	}
            	sql += "rn between " + (subsetInfo.getOffset()+1) + " and " + limit;
            	
            	if (subsetInfo.getRecurrency() > 1) {
            		sql += " and t.rn % " + subsetInfo.getRecurrency() + "=0";
            	}
            	return sql;
            }
    	}
    }    

    /**
     * Joins every filter as "selector operator expression" with AND. For example, filters (status,
     * =, 'A') and (age, >, 30) give " where status = 'A' AND age > 30". Parts are inserted
     * verbatim, so each expression must already be SQL text with its literals quoted. A null
     * subset or an empty filter list yields an empty string.
     */
    private String generateWhereClause(DataSubsetInfo subsetInfo) {
        if ( subsetInfo != null) {
            StringBuilder str = new StringBuilder("");

            if ( subsetInfo.getFilters() != null && subsetInfo.getFilters().size() > 0) {
                str.append(" where ");
                
                List<String> clauses = new ArrayList<>();

                for(DataSubsetFilter filter: subsetInfo.getFilters()) {
                	String clause = filter.getSelector() + " " + filter.getOperator() + " " + filter.getExpression();
                	clauses.add(clause);
                }
                
                str.append(String.join(" AND ", clauses));
            }

            return str.toString();
        }
        return "";
    }
	
    /**
     * Runs only if a surrogate column was recorded on the table. The constraint is dropped first
     * because SQL Server refuses to drop a column that a constraint depends on. One name serves
     * both, since setupNewIDColumn names the constraint after the column.
     */
    @Override
	public void revertSchemaChanges(DatabaseTable table){
		String tablename = table.getName();

		if (!MiscUtil.isEmpty(table.getNewIDColumn())) {
			logger.info("Revert source table {} schema changes", tablename);
			DataSource dataSource = copyDataSource((BasicDataSource)jdbcTemplate.getDataSource());
			schemaJdbcTemplate = new JdbcTemplate(dataSource);

			String sql = "ALTER TABLE " + tablename + " drop constraint " + table.getNewIDColumn();
			logger.debug(sql);
			schemaJdbcTemplate.execute(sql);

			sql = "ALTER TABLE " + tablename + " DROP COLUMN " + table.getNewIDColumn();
			logger.debug(sql);
			schemaJdbcTemplate.execute(sql);
		}
	}
    
    /**
     * Catalog comes from the connection's catalog and the schema defaults to the connection's
     * schema. Rows are kept only when column 2, TABLE_SCHEM, equals that schema ignoring case, so
     * a null schema yields an empty list; column 4 is COLUMN_NAME. Returns null if metadata access
     * fails.
     */
    @Override
    protected List<String> getPrimaryKeys(final String tablename) {
        DatabaseMetaDataCallback callback = new DatabaseMetaDataCallback() {
            @Override
            public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
                Connection connection = dbmd.getConnection();
                String connectionSchema = connection.getCatalog();
                String schema = connection.getSchema();
                schema = extractSchemaName(tablename, schema);
                String table = extractTablename(tablename);

                ResultSet rs = dbmd.getPrimaryKeys(connectionSchema, schema, table);
                List<String> columnlist = new ArrayList<>();

                while (rs.next()) {
                	String resultSchema = rs.getString(2);
                	if (schema != null) {
                		if (schema.equalsIgnoreCase(resultSchema)) {
                			if (AbstractInfo.isCaseSensitive()) {
                				columnlist.add(rs.getString(4));
                			} else {
                				columnlist.add(rs.getString(4).toUpperCase());
                			}
                		}
                	}
                }

                rs.close();
                if(connection!=null){
                    connection.close();
                }
                return columnlist;
            }
        };
        
        try {
            Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), callback);
            return (List<String>) o;
        } catch (MetaDataAccessException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }
	
    /**
     * Returns the PK_NAME of the first key row for the table in the connection's catalog,
     * searching every schema since null is passed. Returns null when the table has no primary key
     * or metadata access fails.
     */
    private String getPrimaryKeyConstraintName(String tablename) {
        DatabaseMetaDataCallback callback = new DatabaseMetaDataCallback() {
            @Override
            public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
                Connection connection = dbmd.getConnection();
                String connectionSchema = connection.getCatalog();
                String searchStringEscape = dbmd.getSearchStringEscape();

                String table = extractTablename(tablename);

                if (searchStringEscape != null) {
                    // Escape search string to produce exact result
                    table = table.replace("_", searchStringEscape + "_").replace("%", searchStringEscape + "%");
                }
                
                ResultSet rs = null;
                try {
                    rs = dbmd.getPrimaryKeys(connectionSchema, null, table);
                    if (rs.next()) {
                        return rs.getString("PK_NAME");
                    } else {
                        return null;
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                        if(connection!=null){
                            connection.close();
                        }
                    }
                }
            }
        };
        
        try {
            Object o = JdbcUtils.extractDatabaseMetaData(jdbcTemplate.getDataSource(), callback);
            return (String) o;
        } catch (MetaDataAccessException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }    

	/**
	 * Logs the two statements revertSchemaChanges would run, without executing them.
	 */
	@Override
	public void printRollbackStatements(String sourceTable, DatabaseTable table) {
		if (!MiscUtil.isEmpty(table.getNewIDColumn())) {
			logger.info("Rollback sql statments for table {}", sourceTable);
			logger.info("------------------------------------------------------------------");
			logger.info("ALTER TABLE " + sourceTable + " drop constraint " + table.getNewIDColumn());
			logger.info("ALTER TABLE " + sourceTable + " DROP COLUMN " + table.getNewIDColumn());
			logger.info("------------------------------------------------------------------");
		}
	}

	/**
	 * Adds a surrogate key in a fixed order. First it adds an INT column under a name
	 * generateRandomNameForColumn picks against the existing names. It then creates a sequence
	 * with a random eight-character suffix, numbers every row from it, drops the sequence, and
	 * finally adds a unique constraint named like the column. For a three-row table the column
	 * ends up holding 1, 2 and 3, in whatever order the UPDATE visits rows.
	 */
	@Override
	protected String setupNewIDColumn(String tablename, List<String> allColumnNames) {
		DataSource dataSource = copyDataSource((BasicDataSource)jdbcTemplate.getDataSource());
		schemaJdbcTemplate = new JdbcTemplate(dataSource);

		String newIDColumn = generateRandomNameForColumn(NEW_ID_COLUMN_NAME, allColumnNames);
		
		//create new ID column
		String sql = "ALTER TABLE " + tablename + " ADD  " + newIDColumn + " INT";
		logger.info(sql);
		schemaJdbcTemplate.execute(sql);
		
		//create temporary sequence that starts from 1
		String seq_name = "TEMP_SEQ_ID_" + UUID.randomUUID().toString().substring(0, 8);
		
		sql = "Create sequence " + seq_name + " as int start with 1";
		logger.info(sql);
		schemaJdbcTemplate.execute(sql);
		
		//Number the rows of the new column from the sequence
		sql = "Update " + tablename + " set " + newIDColumn + " = NEXT VALUE FOR " + seq_name;
		logger.info(sql);
		schemaJdbcTemplate.execute(sql);

		//Delete sequence
		sql = "DROP sequence " + seq_name;
		logger.info(sql);
		schemaJdbcTemplate.execute(sql);

		//Make the new column an unique key
		sql = "alter table " + tablename + " add CONSTRAINT " + newIDColumn  + " UNIQUE (" + newIDColumn + ")";
		logger.info(sql);
		// The constraint comes after numbering because a SQL Server unique constraint allows only
		// one NULL. On a table with more than one row, it would fail while the new column was
		// still empty.
		schemaJdbcTemplate.execute(sql);
		Utils.closeQuietly((BasicDataSource) dataSource);
		
		return newIDColumn;
	}

	/**
	 * Runs the status table DDL on its own copied data source and closes that pool afterwards.
	 */
	@Override
	protected void createStatusTable() {
		DataSource dataSource = copyDataSource((BasicDataSource)jdbcTemplate.getDataSource());
		schemaJdbcTemplate = new JdbcTemplate(dataSource);
		String sql = getCreateStatusTableSQL();
		logger.info(sql);
		schemaJdbcTemplate.execute(sql);
		Utils.closeQuietly((BasicDataSource) dataSource);
	}

	@Override
	protected String getCreateStatusTableSQL() {
		return CREATE_STATUS_TABLE_SQL;
	}
	
	/**
	 * Builds one ALTER TABLE ... Add statement listing "name type(length)" for each non-null
	 * target name, looking up type and length by the source name at the same index, so the two
	 * lists must line up. Example: targets [A_M, null], sources [A, B], types {A=varchar} and
	 * lengths {A=50} on table T give "Alter Table T Add A_M varchar(50)".
	 */
	@Override
	public String createAlterSql(DatabaseTable table, List<String> targetcolNames, Map<String, String> columnTypes,
			List<String> sourceColNames, Map<String, String> columnLength) {
		String tablename = table.getName();
		StringBuilder sql = new StringBuilder("Alter Table ");
		sql.append(tablename);
		sql.append(" Add ");

		for (int i = 0; i < targetcolNames.size(); i++)
			if (targetcolNames.get(i) != null) {
				sql.append(targetcolNames.get(i));
				sql.append(" ");
				sql.append(columnTypes.get(sourceColNames.get(i)));
				sql.append("(");
				sql.append(columnLength.get(sourceColNames.get(i)));
				sql.append(")");
				sql.append(", ");
			}

		// Strips only the final ", "; if every target name is null, nothing is appended and the
		// text ends with "Add ".
		return StringUtils.removeEnd(sql.toString(), ", ");
	}

	/**
	 * Columns [a, b] on table T give "Alter Table T Drop Column a, b"; an empty list leaves the
	 * text ending in "Drop Column ".
	 */
	@Override
	public String createDropSql(String tablename, List<String> columnsToRemove) {
		StringBuilder sql = new StringBuilder("Alter Table ");
		sql.append(tablename);
		sql.append(" Drop ");
		sql.append("Column ");

		for (String s : columnsToRemove) {
			sql.append(s);
			sql.append(", ");
		}

		return StringUtils.removeEnd(sql.toString(), ", ");
	}
}
