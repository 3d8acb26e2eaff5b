/*
 * Oracle variant of the JDBC repository. It builds Spring Batch cursor readers over a source
 * table, composes Oracle SELECT text for whole tables, filtered tables and paged or sampled
 * subsets, and lists primary key columns from JDBC metadata. createItemReader first confirms the
 * table exists, reads its column names and passes them to generateSelectQuery, whose result
 * becomes the reader's SQL. Rows are identified by the ROWID pseudo-column, so no column is added
 * to the table.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.batch.reader.CustomJdbcCursorItemReader;
import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.transform.dto.DataRepositoryConnectionResult;
import com.pelvofen.bdt.util.VbtException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemReader;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.DatabaseMetaDataCallback;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

public class OracleDataRepository extends JdbcDataRepository {

	private final Logger logger = LoggerFactory.getLogger(OracleDataRepository.class);
	public static final String qualifier = "\"";
	/**
	 * DDL for the batch status table, handed to the superclass through getCreateStatusTableSQL,
	 * with Oracle number(10) for the numeric columns.
	 */
	private final String CREATE_STATUS_TABLE_SQL = "create table BDT_BATCH_DETAILS " +
                                                       "(step_execution_id number(10) primary key," +
                                                       "source_table varchar(128)," +
                                                       "order_by_column varchar(128)," +
			                                           "processed_rows varchar(2500)," +
                                                       "failed_rows varchar(2500)," +
                                                       "commit_count number(10)," +
                                                       "highest_row_num_processed number(10))";

	public OracleDataRepository(DataSource dataSource, DataRepositoryType type) {
		super(dataSource, type, qualifier, DbType.ORACLE);
	}

	public OracleDataRepository(DataSource dataSource, DataRepositoryType type, DataSourceTransactionManager transactionmanager) {
		super(dataSource, type, qualifier, transactionmanager, DbType.ORACLE);
	}

	/**
	 * Builds a cursor reader whose SQL selects every column of the source table via
	 * generateSelectQuery; a missing table raises VbtException instead of returning a reader.
	 */
	@Override
	public ItemReader<RecordItem> createItemReader(TableConfig tableConfig, int fetchSize, int maxItemCount) {
		String tablename = tableConfig.getSourceTable();
		if (tableExists(tablename)) {
			List<String> columns = getColumnnames(tablename);
			CustomJdbcCursorItemReader reader = new CustomJdbcCursorItemReader();
			reader.setDataSource(jdbcTemplate.getDataSource());
			reader.setFetchSize(fetchSize);
			// Zero or a negative count leaves the reader's max item count unset, so no row cap is
			// applied here.
			if (maxItemCount > 0) {
				reader.setMaxItemCount(maxItemCount);
			}
			// With saveState off, the reader's position is not written to the step execution
			// context.
			reader.setSaveState(false);
			reader.setRowMapper(new RecordItemRowMapper(DbType.ORACLE));
			reader.setSql(generateSelectQuery(columns, tableConfig));
			// Turns off the check that the row mapper left the cursor where it found it.
			reader.setVerifyCursorPosition(false);

			// A failed property check is only logged; the reader is still returned.
			try {
				reader.afterPropertiesSet();
			} catch (Exception e1) {
				logger.error(e1.getMessage(), e1);
			}
			return reader;

		} else {
			throw new VbtException("Table " + tablename + " does not exists.");
		}
	}

	/**
	 * Same reader setup as createItemReader, except no column list is fetched and the SQL comes
	 * from generateSelectQueryForInPlaceUpdate.
	 */
	@Override
	public ItemReader<RecordItem> createItemReaderForInPlaceUpdate(DatabaseTable table, int fetchSize, int maxItemCount) throws Exception {
		String tablename = table.getName();
		if (tableExists(tablename)) {
			CustomJdbcCursorItemReader reader = new CustomJdbcCursorItemReader();
			reader.setDataSource(jdbcTemplate.getDataSource());
			reader.setFetchSize(fetchSize);
			if (maxItemCount > 0) {
				reader.setMaxItemCount(maxItemCount);
			}
			reader.setSaveState(false);
			reader.setRowMapper(new RecordItemRowMapper(DbType.ORACLE));
			reader.setSql(generateSelectQueryForInPlaceUpdate(table));
			reader.setVerifyCursorPosition(false);

			try {
				reader.afterPropertiesSet();
			} catch (Exception e1) {
				logger.error(e1.getMessage(), e1);
			}
			return reader;

		} else {
			throw new VbtException("Table " + tablename + " does not exists.");
		}
	}
	
	@Override
	public DataRepositoryConnectionResult testConnection() {
		DataRepositoryConnectionResult result = new DataRepositoryConnectionResult();
		try {
			// Oracle needs a FROM clause, so the probe selects from DUAL; any exception becomes an
			// Error result carrying its message instead of propagating.
			getJdbcTemplate().queryForObject("select 1 from dual", Integer.class);
			result.setMessage("Connection successful");
			result.setStatus("Success");
		} catch (Exception e) {
			result.setStatus("Error");
			result.setMessage(e.getMessage());
		}
		return result;
	}

    @Override
    public Boolean validatePreConditions(TableConfig tableConfig) {
    	return true;
    }    
    
    /**
     * Produces one of three shapes. With no subset, it selects all columns plus the ORDER BY built
     * for the first column. With a subset needing no offset, limit or recurrency, it adds only the
     * WHERE clause. Otherwise a three-level query numbers rows with rownum. columns must not be
     * empty, since the first one is read in every branch.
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
                sql += generateWhereClause(subsetInfo, columns.get(0));
                return sql;    		
            } else {
            	String sql = generateSelectStatement(columns, null);
            	// Oracle assigns rownum as rows are returned, so rownum > 1 in the same query
            	// matches nothing; the middle query turns it into rn so the outer query can filter
            	// on a range.
            	String innerSql = " from(" + generateSelectStatement(columns, "") + ", rownum as rn";
            	innerSql += " from (" + generateSelectStatement(columns, "t") +  " from " + tableConfig.getSourceTable() + " t";
            	innerSql += generateWhereClause(subsetInfo, columns.get(0)) + "))";
            	sql += innerSql +  " where ";
            	// Example: offset 10, limit 5 gives rn between 11 and 15; limit 0 with offset 10
            	// gives rn between 11 and Long.MAX_VALUE, that is every row after the first ten.
            	long limit = subsetInfo.getLimit();
            	if (subsetInfo.getLimit() < 1) {
            		limit = Long.MAX_VALUE;
            	} else {
            		limit += subsetInfo.getOffset();
            	}
            	sql += "rn between " + (subsetInfo.getOffset()+1) + " and " + limit;
            	
            	// Recurrency 3 keeps rn values 3, 6, 9 and so on inside the offset window, taking
            	// every third row.
            	if (subsetInfo.getRecurrency() > 1) {
            		sql += " and mod(rn," + subsetInfo.getRecurrency() + ")=0";
            	}
            	return sql;
            }
    	}    	
    }
    
    /**
     * Reads key columns through JDBC metadata, passing the connection's schema as the catalog
     * argument and the schema derived by extractSchemaName from the table name. Returns null, not
     * an empty list, when metadata access fails.
     */
    @Override
    protected List<String> getPrimaryKeys(final String tablename) {
        DatabaseMetaDataCallback callback = new DatabaseMetaDataCallback() {
            @Override
            public Object processMetaData(DatabaseMetaData dbmd) throws SQLException, MetaDataAccessException {
                Connection connection = dbmd.getConnection();
                String connectionSchema = connection.getSchema();
                String schema = extractSchemaName(tablename, connectionSchema);
                String table = extractTablename(tablename);

                ResultSet rs = dbmd.getPrimaryKeys(connectionSchema, schema, table);
                List<String> columnlist = new ArrayList<>();

                while (rs.next()) {
                	if (AbstractInfo.isCaseSensitive()) {
                		// Column 4 of the getPrimaryKeys result is COLUMN_NAME. It is upper-cased
                		// unless the application runs case-sensitive, the same rule
                		// RecordItemRowMapper uses for its field keys.
                		columnlist.add(rs.getString(4));
                	} else {
                		columnlist.add(rs.getString(4).toUpperCase());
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

    @Override
    protected String getCreateStatusTableSQL() {
    	return CREATE_STATUS_TABLE_SQL;
    }

    /**
     * No DDL runs and ROWID serves as the row identifier, so there is no added column for
     * revertSchemaChanges or printRollbackStatements to undo or report; both are empty.
     */
    @Override
	protected String setupNewIDColumn(String tablename, List<String> allColumnNames) {
		return "ROWID";
	}

	@Override
	public void revertSchemaChanges(DatabaseTable table) {
	}

	@Override
	public void printRollbackStatements(String sourceTable, DatabaseTable table) {
	}		
}
