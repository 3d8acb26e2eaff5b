/*
 * Copies table structure with Liquibase. generateChangeLog diffs one named table of a schema into
 * a changelog. generateChangeLogForFile builds a create-table changelog from plain column names.
 * createDestinationTable points a changelog's changes at a destination table and schema and
 * applies them, so it runs after either generator. AbstractInfo.isCaseSensitive picks between
 * quoting all objects and quoting only reserved words.
 */
package com.pelvofen.bdt.liquibase;

import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.exception.BDTException;
import com.pelvofen.bdt.liquibase.custom.NoChangeLogLiquibase;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import liquibase.CatalogAndSchema;
import liquibase.change.Change;
import liquibase.change.ColumnConfig;
import liquibase.change.core.CreateTableChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.core.DB2Database;
import liquibase.database.core.OracleDatabase;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.DiffOutputControl;
import liquibase.diff.output.StandardObjectChangeFilter;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.structure.core.Column;
import liquibase.structure.core.Index;
import liquibase.structure.core.PrimaryKey;
import liquibase.structure.core.Table;
import liquibase.structure.core.UniqueConstraint;

public class LiquibaseService {

    public DatabaseChangeLog generateChangeLog(String tablename, String schema, Database database) throws Exception {
        // Only the schema is given. The first computed target schema is then the one diffed below.
        CompareControl.ComputedSchemas computedSchemas = CompareControl.computeSchemas(schema, null, null, null, null, null, null, database);
        CompareControl.SchemaComparison[] finalSchemaComparisons = computedSchemas.finalSchemaComparisons;
        CatalogAndSchema[] finalTargetSchemas = computedSchemas.finalTargetSchemas;

        DiffOutputControl control = new DiffOutputControl(false, false, false, finalSchemaComparisons);
        // The quoting strategy is set only for Oracle and DB2; other databases keep the
        // DiffOutputControl default.
        if (database instanceof OracleDatabase || database instanceof DB2Database) {
            if (AbstractInfo.isCaseSensitive()) {
                control.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);
            } else {
                control.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ONLY_RESERVED_WORDS);
            }
        }
        // The INCLUDE filter keeps the diff to objects matching the given table name instead of
        // the whole schema.
        control.setObjectChangeFilter(new StandardObjectChangeFilter(StandardObjectChangeFilter.FilterType.INCLUDE, tablename));
        DiffToChangeLog diffToChangeLog = new DiffToChangeLog(control);
        NoChangeLogLiquibase liquibase = new NoChangeLogLiquibase("", null, database);
        // Only tables, columns, indexes, primary keys and unique constraints are compared, so
        // objects of other types are left out of the changelog.
        DatabaseChangeLog changeLog = liquibase.generateChangeLog(finalTargetSchemas[0], diffToChangeLog, Table.class, Column.class,
                Index.class, PrimaryKey.class, UniqueConstraint.class);
        if (liquibase != null) {
            liquibase.close();
        }
        return changeLog;
    }

    public void createDestinationTable(String table, String schema, DatabaseChangeLog changeLog, Database database) throws Exception {
        List<ChangeSet> changeSets = changeLog.getChangeSets();
        if (changeSets != null && changeSets.size() > 0) {
            for (ChangeSet changeSet : changeSets) {
                // Only the first change of each change set is adjusted and retargeted; any later
                // changes in the same set keep their original names.
                Change change = changeSet.getChanges().get(0);
                if (change instanceof CreateTableChange) {
                    CreateTableChange createTableChange = (CreateTableChange) change;
                    List<ColumnConfig> columns = createTableChange.getColumns();
                    if (columns != null) {
                        for (ColumnConfig column : columns) {
                            // A type reported as Number(*, 0), matched without regard to case,
                            // becomes NUMBER(11, 0) before the table is created.
                            if ("Number(*, 0)".equalsIgnoreCase(column.getType())) {
                                column.setType("NUMBER(11, 0)");
                            }
                        }
                    }
                }
                if (change != null) {
                    try {
                        // Any change class that has setTableName(String) is redirected to the
                        // destination table. The schema is set only when schema is non-null. A
                        // missing setter is ignored, and a missing setTableName also skips the
                        // schema step because both are in one try.
                        Method tableMethod = change.getClass().getMethod("setTableName", String.class);
                        tableMethod.invoke(change, table);
                        if (schema != null) {
                            Method schemaMethod = change.getClass().getMethod("setSchemaName", String.class);
                            schemaMethod.invoke(change, schema);
                        }
                    } catch (NoSuchMethodException e) {
                        // not every change type has a table or schema name setter
                    }
                }
            }
            // The adjusted changes are applied to the database here. This is reached only when at
            // least one change set exists.
            NoChangeLogLiquibase liquibase = new NoChangeLogLiquibase(changeLog, null, database);
            liquibase.update(null, null, false);
            if (liquibase != null) {
                liquibase.close();
            }
            return;
        }
        // An empty or null change set list means the diff found nothing for the source table.
        throw new BDTException("Could not create destination table. Make sure source table exists.");
    }

    public DatabaseChangeLog generateChangeLogForFile(String sourceTable, List<String> columns) {
        DatabaseChangeLog changeLog = new DatabaseChangeLog();
        ChangeSet changeSet;
        if (AbstractInfo.isCaseSensitive()) {
            // Each call gets a random change set id. When case-sensitive, quoting is forced on the
            // change set itself as well as on the changelog below.
            changeSet = new ChangeSet(UUID.randomUUID().toString(), "bdt", true, true, null, null, null, false,
                    ObjectQuotingStrategy.QUOTE_ALL_OBJECTS, changeLog);
        } else {
            changeSet = new ChangeSet(UUID.randomUUID().toString(), "bdt", true, true, null, null, null, false, null, changeLog);
        }
        CreateTableChange createTableChange = new CreateTableChange();
        createTableChange.setTableName(sourceTable);
        // Columns are added in list order, each typed VARCHAR(1000), whatever the file holds; a
        // duplicate name is added twice, and a null list throws.
        for (String column : columns) {
            ColumnConfig columnConfig = new ColumnConfig();
            columnConfig.setName(column);
            columnConfig.setType("VARCHAR(1000)");
            createTableChange.addColumn(columnConfig);
        }
        changeSet.addChange(createTableChange);
        changeLog.addChangeSet(changeSet);
        if (AbstractInfo.isCaseSensitive()) {
            changeLog.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);
        } else {
            changeLog.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ONLY_RESERVED_WORDS);
        }
        return changeLog;
    }
}
