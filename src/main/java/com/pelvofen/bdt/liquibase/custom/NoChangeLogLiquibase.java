package com.pelvofen.bdt.liquibase.custom;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import liquibase.CatalogAndSchema;
import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.diff.DiffGeneratorFactory;
import liquibase.diff.DiffResult;
import liquibase.diff.compare.CompareControl;
import liquibase.diff.output.changelog.DiffToChangeLog;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ResourceAccessor;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.DatabaseObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liquibase that works on change logs held in memory and never uses the DATABASECHANGELOG and
 * DATABASECHANGELOGLOCK tables: the change log is built from a database snapshot, and update runs
 * every change of the log directly against the database, without locking or recording it.
 */
public class NoChangeLogLiquibase extends Liquibase {

    private static final Logger logger = LoggerFactory.getLogger(NoChangeLogLiquibase.class);

    public NoChangeLogLiquibase(String changeLogFile, ResourceAccessor resourceAccessor, Database database) {
        super(changeLogFile, resourceAccessor, database);
    }

    public NoChangeLogLiquibase(DatabaseChangeLog changeLog, ResourceAccessor resourceAccessor, Database database) {
        super(changeLog, resourceAccessor, database);
    }

    /**
     * Snapshots the given schema of this database, limited to snapshotTypes (all types when none
     * are given), and returns the change sets that changeLogWriter derives from it, i.e. the
     * changes that would create the snapshotted objects in an empty database. The writer's output
     * control decides which objects are included and how their names are quoted.
     */
    @SafeVarargs
    public final DatabaseChangeLog generateChangeLog(CatalogAndSchema catalogAndSchema, DiffToChangeLog changeLogWriter,
            Class<? extends DatabaseObject>... snapshotTypes) throws LiquibaseException {
        Database database = getDatabase();
        Set<Class<? extends DatabaseObject>> compareTypes = null;
        if (snapshotTypes != null && snapshotTypes.length > 0) {
            compareTypes = new HashSet<Class<? extends DatabaseObject>>(Arrays.asList(snapshotTypes));
        }
        CompareControl compareControl = new CompareControl(new CompareControl.SchemaComparison[] {
                new CompareControl.SchemaComparison(catalogAndSchema, catalogAndSchema) }, compareTypes);

        // As Liquibase's own generate-changelog does, names are read with every object quoted so
        // that their case is kept; the caller's strategy is restored afterwards.
        ObjectQuotingStrategy originalStrategy = database.getObjectQuotingStrategy();
        DatabaseChangeLog changeLog = new DatabaseChangeLog();
        try {
            database.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);
            DatabaseSnapshot snapshot = SnapshotGeneratorFactory.getInstance().createSnapshot(
                    compareControl.getSchemas(CompareControl.DatabaseRole.REFERENCE), database,
                    new SnapshotControl(database, snapshotTypes));
            snapshot.setSchemaComparisons(compareControl.getSchemaComparisons());
            // Compared with nothing, every snapshotted object is missing and gets a create change.
            DiffResult diffResult = DiffGeneratorFactory.getInstance().compare(snapshot, null, compareControl);
            changeLogWriter.setDiffResult(diffResult);
            for (ChangeSet changeSet : changeLogWriter.generateChangeSets()) {
                changeLog.addChangeSet(changeSet);
            }
        } finally {
            database.setObjectQuotingStrategy(originalStrategy);
        }
        logger.trace("Generated {} change sets from {}", changeLog.getChangeSets().size(), catalogAndSchema);
        return changeLog;
    }

    /**
     * Runs every change of the change log, in order, against the database and commits after each
     * change set. Contexts and labels are not applied, and checkLiquibaseTables is ignored: the
     * change log tables are neither created, locked, read nor written.
     */
    @Override
    public void update(Contexts contexts, LabelExpression labelExpression, boolean checkLiquibaseTables)
            throws LiquibaseException {
        Database database = getDatabase();
        DatabaseChangeLog changeLog = getDatabaseChangeLog();
        ObjectQuotingStrategy originalStrategy = database.getObjectQuotingStrategy();
        try {
            for (ChangeSet changeSet : changeLog.getChangeSets()) {
                // A change set's own quoting strategy wins; without one the database's is kept.
                ObjectQuotingStrategy strategy = changeSet.getObjectQuotingStrategy();
                database.setObjectQuotingStrategy(strategy != null ? strategy : originalStrategy);
                try {
                    for (Change change : changeSet.getChanges()) {
                        change.finishInitialization();
                        database.execute(change.generateStatements(database), changeSet.getSqlVisitors());
                        logger.trace(change.getConfirmationMessage());
                    }
                    database.commit();
                } catch (Exception e) {
                    database.rollback();
                    throw e;
                }
            }
        } finally {
            database.setObjectQuotingStrategy(originalStrategy);
        }
    }

    /**
     * Leaves the database open: it belongs to the caller, who closes it. Closing it here as well
     * would close the connection twice.
     */
    @Override
    public void close() {
    }
}
