/*
 * Adapts the JDBC repository to DB2. The constructors pass a double-quote qualifier and the DB2
 * type to the parent, and testConnection runs a query against sysibm.sysdummy1. When a data subset
 * asks for a limit, offset or recurrency, generateSelectQuery wraps the source table in a subquery
 * that numbers rows with ROW_NUMBER and then filters on that number; otherwise it appends plain
 * where and order-by clauses. The status table is created through a separate JdbcTemplate built
 * from copyDataSource. Added and dropped columns are each built as a single ALTER TABLE string,
 * and revert and rollback do nothing.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.dto.policy.DataSubsetFilter;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.transform.dto.DataRepositoryConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 *
 * DB2.
 */
public class Db2DataRepository extends JdbcDataRepository {
    private final Logger logger = LoggerFactory.getLogger(Db2DataRepository.class);
    public final static String qualifier = "\"";
    /**
     * Null until createStatusTable runs, which replaces it on every call.
     */
    private JdbcTemplate schemaJdbcTemplate;
    /**
     * DDL returned by getCreateStatusTableSQL; processed_rows and failed_rows hold at most 2500
     * characters each.
     */
    protected final String CREATE_STATUS_TABLE_SQL = "create table BDT_BATCH_DETAILS (step_execution_id bigint primary key not null,source_table varchar(128),order_by_column varchar(128),processed_rows varchar(2500),failed_rows varchar(2500),commit_count bigint,highest_row_num_processed bigint)";

    /**
     * Constructor.
     *
     * @param dataSource
     * @param type
     */
    public Db2DataRepository(final DataSource dataSource, final DataRepositoryType type) {
        super(dataSource, type, qualifier, DbType.DB2);
    }
    
    public Db2DataRepository(final DataSource dataSource, final DataRepositoryType type, final DataSourceTransactionManager transactionManager) {
        super(dataSource, type, qualifier, transactionManager, DbType.DB2);
    }

    @Override
    public DataRepositoryConnectionResult testConnection() {
        DataRepositoryConnectionResult result = new DataRepositoryConnectionResult();
        try {
            // sysibm.sysdummy1 is DB2's one-row catalog table, so this succeeds on any live
            // connection without touching user tables; any exception becomes an Error result
            // carrying its message instead of propagating.
            this.getJdbcTemplate().queryForObject("select 1 from sysibm.sysdummy1", Integer.class);
            result.setMessage("Connection successful");
            result.setStatus("Success");
        } catch (Exception e) {
            result.setStatus("Error");
            result.setMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public String generateSelectQuery(List<String> columns, TableConfig tableConfig) {
        DataSubsetInfo subsetInfo = tableConfig.getDataSubset();
        if(subsetInfo ==null) {
            String sql = generateSelectStatement(columns, null);
            // columns.get(0) is passed to the order-by helper, so columns must not be empty.
            sql += " from " + tableConfig.getSourceTable() + generateOrderByClause(subsetInfo, columns.get(0));
            return sql;
        }
        // Recurrency of 0 or 1 with no positive limit or offset needs no row numbers, so the
        // filters become a plain where clause.
        if( subsetInfo.getRecurrency() <=1 && 
                (subsetInfo.getLimit() <= 0 && subsetInfo.getOffset() <=0)) {
            String sql = generateSelectStatement(columns, null);
            sql += " from " + tableConfig.getSourceTable();
            sql += generateWhereClause(subsetInfo);
            sql += generateOrderByClause(subsetInfo, columns.get(0));
            return sql;
            
        }else {            
            String sql = generateSelectStatement(columns, null);            
            
            String orderby = generateOrderByClause(subsetInfo, columns.get(0));
            // The inner select repeats the columns and adds a row number computed in subset order
            // after filtering, so rows can be picked by position.
            String innerSql = " from (" + generateSelectStatement(columns, "");
            innerSql += ", ROW_NUMBER() OVER(" + orderby + ") as rn";
            
            innerSql += " from " + tableConfig.getSourceTable();
            innerSql+= generateWhereClause(subsetInfo) + ") as t";            
            
            sql += innerSql  + " where ";
            
            // Example: offset 10 and limit 5 give rn between 11 and 15; limit 0 gives rn between
            // 11 and Long.MAX_VALUE, meaning every row after the offset.
            long limit = subsetInfo.getLimit();
            if( subsetInfo.getLimit() < 1) {
                limit = Long.MAX_VALUE;
            }else {
                limit += subsetInfo.getOffset();
            }
            sql += "rn between " + (subsetInfo.getOffset()+1) +" and " + limit;        
            // Recurrency 3 over rows 11 to 15 keeps only rows 12 and 15, where rn is a multiple of
            // 3.
            if(subsetInfo.getRecurrency() > 1)
                sql += " and mod(t.rn, " + subsetInfo.getRecurrency() +") = 0";
            return sql;
        }        
    }
    /**
     * Each filter becomes selector, operator and expression joined by AND after a leading where,
     * e.g. " where AGE > 30 AND CITY = 'X'"; the parts are inserted as given, so each must already
     * be valid SQL. A null subset, or one with no filters, yields an empty string.
     */
    protected String generateWhereClause(DataSubsetInfo subsetInfo){
        if(subsetInfo!=null) {
            StringBuilder str = new StringBuilder("");
            if(subsetInfo.getFilters()!=null && subsetInfo.getFilters().size() > 0) {                
                str.append(" where ");
                List<String> clauses = new ArrayList<>();
                for ( DataSubsetFilter filter : subsetInfo.getFilters()) {                
                    String clause = filter.getSelector() + " " + filter.getOperator() + " " 
                            + filter.getExpression();
                clauses.add(clause);
                }                
                str.append(String.join(" AND ", clauses));
            }
            return str.toString();
            
        }
        return "";
    }    

    @Override
    protected String getCreateStatusTableSQL(){
        return CREATE_STATUS_TABLE_SQL;
    }
    @Override
    protected void createStatusTable(){
                
        // The cast requires the template's data source to be a BasicDataSource; any other type
        // throws ClassCastException before any SQL runs.
        DataSource dataSource = this.copyDataSource((BasicDataSource) this.jdbcTemplate.getDataSource());
        schemaJdbcTemplate = new JdbcTemplate(dataSource);
        String sql = getCreateStatusTableSQL();
        logger.info(sql);
        schemaJdbcTemplate.execute(sql);        
    }

    @Override
    public void revertSchemaChanges(DatabaseTable table){
        // No revert required for DB2
    }

    @Override
    public void printRollbackStatements(String sourceTable, DatabaseTable table) {
        // No rollback required for DB2
    }
    
    @Override
    protected  String setupNewIDColumn(String tablename, List<String> allColumnNames){
        // Returns the fixed name ROWID and adds no column; the table name and column list are not
        // used.
        return "ROWID";
    }
    @Override
    public String createAlterSql(DatabaseTable table,List<String> targetcolNames, Map<String, String> columnTypes, List<String> sourceColNames, Map<String, String> columnLength) {
        String tablename = table.getName();
        StringBuilder sql = new StringBuilder("Alter Table ");
        sql.append(tablename);
        sql.append(" Add ");

        // Targets with a null name are skipped; types and lengths are looked up by the source
        // column at the same index, so the lists must line up and both maps need each source name.
        // Example: targets A and B give "Alter Table T Add A VARCHAR(20) Add Column B CHAR(4)".
        for (int i = 0; i < targetcolNames.size(); i++) {
            if (targetcolNames.get(i) != null) {
                sql.append(targetcolNames.get(i));
                sql.append(" ");
                sql.append(columnTypes.get(sourceColNames.get(i)));
                sql.append("(");
                sql.append(columnLength.get(sourceColNames.get(i)));
                sql.append(")");
                sql.append(" Add Column ");
            }
        }
        // Only the trailing separator is removed.
        return StringUtils.removeEnd(sql.toString()," Add Column ");

    }

    @Override
    public String createDropSql(String tablename, List<String> columnsToRemove) {
        StringBuilder sql = new StringBuilder("Alter Table ");
        sql.append(tablename);
        sql.append(" Drop ");
        // Columns A and B give "Alter Table T Drop Column A Drop Column B"; an empty list leaves
        // just "Alter Table T" once the trailing " Drop " is trimmed.
        for(String s : columnsToRemove){
            sql.append("Column ");
            sql.append(s);
            sql.append(" Drop ");
        }
        return StringUtils.removeEnd(sql.toString()," Drop ");
    }

}
