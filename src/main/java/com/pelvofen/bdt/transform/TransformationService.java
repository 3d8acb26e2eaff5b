/*
 * Runs per-table data transformations as Spring Batch jobs, either copying records from a source
 * repository to a destination or rewriting a database source in place (including a rollback of an
 * earlier in-place run). Both launch paths validate the global config and the policy, resolve the
 * policy id against stored transformation details, and register tested repositories in an
 * in-memory profile keyed by that id. Each then builds one step per table from a reader, a
 * RecordItemProcessor and a batch writer, runs or restarts the job, and records its details.
 * transform() wraps a whole run: it chooses the path, polls the execution until it stops, settles
 * in-place schema changes, drops columns listed for removal and logs a summary. The profile map
 * and the crypto config are fields shared across calls, so the table and column lookups only work
 * for an id whose repositories were saved by saveDataSource, saveDataDestination or an earlier
 * run.
 */
package com.pelvofen.bdt.transform;

import com.pelvofen.bdt.batch.BatchJobService;
import com.pelvofen.bdt.batch.BatchUtil;
import com.pelvofen.bdt.batch.listener.CustomStepExecutionDetails;
import com.pelvofen.bdt.batch.listener.HeaderCopyCallback;
import com.pelvofen.bdt.batch.listener.TransformationJobListener;
import com.pelvofen.bdt.batch.reader.BatchItemReader;
import com.pelvofen.bdt.batch.reader.BatchItemStreamReader;
import com.pelvofen.bdt.batch.reader.FlatFileSubsetItemReader;
import com.pelvofen.bdt.batch.writer.BatchItemListWriter;
import com.pelvofen.bdt.batch.writer.BatchItemStreamWriter;
import com.pelvofen.bdt.batch.writer.BatchItemWriter;
import com.pelvofen.bdt.centralconfig.MasterMindFieldConstants;
import com.pelvofen.bdt.config.ConfigService;
import com.pelvofen.bdt.config.ConfigValidator;
import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.crypto.CryptoService;
import com.pelvofen.bdt.crypto.CryptoServiceFactory;
import com.pelvofen.bdt.data.CSVFileDataRepository;
import com.pelvofen.bdt.data.DataRepository;
import com.pelvofen.bdt.data.DataRepositoryService;
import com.pelvofen.bdt.data.DataRepositoryType;
import com.pelvofen.bdt.data.DatabaseTable;
import com.pelvofen.bdt.data.Db2DataRepository;
import com.pelvofen.bdt.data.FileDataRepository;
import com.pelvofen.bdt.data.FixedLengthFileDataRepository;
import com.pelvofen.bdt.data.HanaDataRepository;
import com.pelvofen.bdt.data.JdbcDataRepository;
import com.pelvofen.bdt.data.MySqlDataRepository;
import com.pelvofen.bdt.data.OracleDataRepository;
import com.pelvofen.bdt.data.SqlServerDataRepository;
import com.pelvofen.bdt.data.TransformationExecutionContext;
import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.dto.ValidationResponse;
import com.pelvofen.bdt.dto.config.AbstractCryptoInfo;
import com.pelvofen.bdt.dto.config.ConfigInfo;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.Action;
import com.pelvofen.bdt.dto.policy.AesCbcPadInfo;
import com.pelvofen.bdt.dto.policy.AesCtrInfo;
import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.DESedeInfo;
import com.pelvofen.bdt.dto.policy.FPEMode;
import com.pelvofen.bdt.dto.policy.PolicyInfo;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.data.AbstractDataInfo;
import com.pelvofen.bdt.dto.policy.data.AbstractFileInfo;
import com.pelvofen.bdt.dto.policy.data.ColumnPositionInfo;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.dto.policy.data.FixedLengthRecordFileInfo;
import com.pelvofen.bdt.exception.BDTException;
import com.pelvofen.bdt.exception.ValidationException;
import com.pelvofen.bdt.liquibase.LiquibaseService;
import com.pelvofen.bdt.logger.LoggerService;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.record.modal.RecordItemBatch;
import com.pelvofen.bdt.transform.dao.TransformationDetailsDao;
import com.pelvofen.bdt.transform.dto.DataRepositoryConnectionResult;
import com.pelvofen.bdt.user.UserService;
import com.pelvofen.bdt.util.DateUtil;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.PolicyUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;
import com.pelvofen.bdt.validator.PolicyValidator;
import com.pelvofen.bdt.validator.ValidatorResult;
import com.pelvofen.bdt.vts.VtsClient;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.database.core.DB2Database;
import liquibase.database.core.MSSQLDatabase;
import liquibase.database.core.MockDatabase;
import liquibase.database.core.MySQLDatabase;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.ext.hana.HanaDatabase;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.ItemStreamWriter;
import org.springframework.batch.item.ItemWriter;
import org.springframework.batch.item.file.FlatFileHeaderCallback;
import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.batch.item.file.FlatFileItemWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * As a Spring service this is a singleton by default, so cryptoConfig and profileMap below are
 * shared by every caller and every run in the same application context.
 */
@Service
public class TransformationService
{
    private static final Logger logger = LoggerFactory.getLogger(TransformationService.class);
    
    @Autowired
    private ConfigService configService;
    
    @Autowired
    private TransformationDetailsDao transformationDetailsDao;
    
    @Autowired
    private PolicyValidator policyValidator;
    
    @Autowired
    private ConfigValidator configValidator;
    
    @Autowired
    private LoggerService loggerService;
    
    @Autowired
    private BatchJobService batchService;
    
    @Autowired
    private DataRepositoryService dataRepositoryService;
    
    @Autowired
    private TransformationDetailService transformationDetailService;
    
    /**
     * Filled at the start of srcToDestTransform and inPlaceTransform from the config's crypto
     * section, falling back to its Vae section only when crypto is null. validate() reads whatever
     * the last run stored, so before any run it passes null to the policy validator.
     */
    private AbstractCryptoInfo cryptoConfig = null;    
    /**
     * Maps a policy id to the profile that holds its tested source and destination repositories
     * and, after an in-place run, its prepared tables. Entries are added lazily by
     * createEmptyTransformationProfile and this class never removes them, so a profile outlives
     * the run that created it.
     */
    private Map<String, TransformationProfile> profileMap = new HashMap<String, TransformationProfile>();
    
    /**
     * Copies every configured table from the source repository to the destination. The order is
     * validation (unless skipped), id resolution, repository registration, one step per table,
     * then the job launch or restart. On a new run whose id already has stored details, the id
     * gets a random UUID suffix and the policy object itself is updated, so callers that read
     * policy.getId() afterwards see the new id. On a restart the id must already exist.
     */
    public JobExecution srcToDestTransform(PolicyInfo<AbstractDataInfo> policy, boolean skipValidation,
            boolean restart, boolean centralConfigMode) throws Exception
    {
        // The outer catch only rethrows, so callers get exactly the exception raised inside,
        // already logged by the inner handler unless it is a ValidationException.
        try {
            String profileId = policy.getId();
            // Built from the id before any UUID suffix is added below. For id p1 the stored path
            // is ../log/bdt-p1.log even if the run is renamed to p1-<uuid>. The path is relative
            // to the working directory and is only recorded in the details of a new run.
            String logfilepath = "../log/bdt-" + profileId + ".log";
            
            // These totals accumulate per table inside the loop. The destination total grows only
            // on restart, because only then are destination counts read.
            long totalRecordCount = 0;
            long totalDestRecordCount = 0;
            
            try {
                
                ValidatorResult result = new ValidatorResult();
                // Runs before validation so the validators see the destination already filled in
                // from the source, and the later repository setup uses the same filled-in values.
                PolicyUtil.autofillDestinationInfo(policy.getDataDestination(), policy.getDataSource());
                
                // The crypto section wins. The Vae section is used only when crypto is absent, and
                // the chosen value is also kept in the field for later validate() calls.
                cryptoConfig = configService.getConfig().getCrypto();
                if (cryptoConfig == null && configService.getConfig().getVae() != null)
                {
                    cryptoConfig = configService.getConfig().getVae();
                }
                
                // With skipValidation the result stays the freshly created ValidatorResult, so the
                // error check below only reports errors that validation actually added.
                if (!skipValidation) {
                    result = configValidator.validate(configService.getConfig(), PolicyUtil.hasCryptoOp(policy),
                            PolicyUtil.hasTokenizationOp(policy), PolicyUtil.hasDetokenizationOp(policy), centralConfigMode);
                    // Policy errors are merged into the config result, so a single
                    // ValidationException reports both kinds of problem together.
                    result.putAll(policyValidator.validate(policy, cryptoConfig, restart, centralConfigMode));
                }
                
                if (result.hasErrors())
                {
                    MiscUtil.printValidationResult(result);
                    throw new ValidationException(result.getErrorMessages());
                }
                
                // isDuplicateId reports whether details already exist for the id. A new run must
                // not collide, so it is renamed: p1 becomes p1-<uuid>. A restart needs the earlier
                // details and fails with BDTException when none exist.
                if (!restart) {
                    if (policyValidator.isDuplicateId(profileId)) {
                        logger.warn("Duplicate policy id in policy. Replacing it with random UUID");
                        profileId = profileId + "-" + UUID.randomUUID().toString();
                        policy.setId(profileId);
                    }
                } else {
                    if (!policyValidator.isDuplicateId(profileId)) {
                        logger.error("Transformation details with id: {} not found", profileId);
                        throw new BDTException("Transformation details with id: " + profileId + " not found");
                    }
                }
                
                List<TableConfig> tables = policy.getTables();
                
                // Looked up, or created, before the saves below. saveDataSource and
                // saveDataDestination look up the same id and therefore fill this very profile
                // object.
                TransformationProfile profile = getTransformationProfile(profileId);
                if(profile == null) {
                    profile = createEmptyTransformationProfile(profileId);
                }
                
                // When the policy carries no source or destination info, the repository stored for
                // this id by an earlier save call is used as it stands, without a new connection
                // test.
                if (policy.getDataSource() != null) {
                    saveDataSource(profileId, policy.getDataSource(), centralConfigMode);
                }
                if (policy.getDataDestination() != null) {
                    saveDataDestination(profileId, policy.getDataDestination(), centralConfigMode);
                }
                
                // Read after the saves so the freshly tested repositories are used. A failed
                // connection test has already thrown by this point.
                DataRepository dataSource = profile.getDatasource();
                DataRepository dataDestination = profile.getDatadestination();
                
                List<Step> steps = new ArrayList<Step>();
                JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
                // The job name equals the resolved profile id. Restart lookups such as
                // getCommitCount and getSourceCount are keyed by this name together with the step
                // id.
                String jobId = profileId;
                
                for (TableConfig table : tables)
                {
                    // Destination tables are only created for database destinations whose table
                    // config asks for it. createNewDestinationTable itself skips the creation with
                    // a warning when the table already exists.
                    if (dataDestination instanceof JdbcDataRepository && table.isCreateNew())
                    {
                        createNewDestinationTable(dataSource, (JdbcDataRepository) dataDestination, table);
                    }
                    
                    // This count sizes the reader inside the step, is stored in the step details
                    // as the source count, and is compared with the saved count when restarting.
                    int recordCount = dataSource.getRecordCount(table.getSourceTable());
                    totalRecordCount += recordCount;
                    
                    // Must match the id that createTransformationStep derives, because the restart
                    // checks and the saved output-file job parameter are both looked up under it.
                    // For policy p1, source A and destination B it is p1AB.
                    String stepId = createStepId(policy.getId(), table.getSourceTable(), table.getDestinationTable());
                    
                    // The step is built even on restart, before the restart check, so its
                    // validations and its reading of the saved output-file parameter run for every
                    // table.
                    Step step = createTransformationStep(policy, profileId, table, policy.getFpemode(),
                            policy.createBadRecordFile(), dataSource, dataDestination, logger, recordCount, restart,
                            jobParametersBuilder);
                    
                    // On restart a table's step joins the job only when both record counts still
                    // match the saved state. Tables that fail the check are left out with an error
                    // logged, and the remaining steps run.
                    if (restart)
                    {
                        long destRecordCount = dataDestination.getRecordCount(table.getDestinationTable());
                        totalDestRecordCount += destRecordCount;
                        // These names only feed the log messages in canRestartStep. File
                        // repositories show up as file.
                        String sourceName = getTableName(dataSource, table.getSourceTable());
                        String destinationName = getTableName(dataDestination, table.getDestinationTable());
                        boolean canRestart = canRestartStep(jobId, stepId, sourceName, destinationName, recordCount,
                                destRecordCount);
                        if (canRestart)
                        {
                            steps.add(step);
                        }
                    }
                    else
                    {
                        steps.add(step);
                    }
                }
                
                // This path never runs a rollback, so the listener gets RESTART or NEW only.
                TransformationJobListener jobListener = new TransformationJobListener(getJobType(restart, false));
                Job j = batchService.buildJob(jobId, steps, jobListener);
                JobExecution jobExecution = null;
                JobParameters jobParameters = jobParametersBuilder.toJobParameters();
                if (restart)
                {
                    // A restart with no table that passed the count checks cannot proceed and
                    // fails here, before anything is launched.
                    if (steps.isEmpty()) {
                        throw new BDTException("Unable to restart transformation.");
                    }
                    jobExecution = batchService.restartJob(j, jobParameters, false);
                }
                else
                {
                    // Details are stored only for a new run and only after the job has been
                    // launched. The record count is recomputed over all policy tables through the
                    // list overload of getRecordCount.
                    jobExecution = batchService.runJob(j, jobParameters);
                    if (jobExecution != null) {
                        logger.trace("Job execution started, job id: {}", jobExecution.getJobId());
                        long recordCount = dataSource.getRecordCount(policy.getTables());
                        TransformationDetailsInfo transformationDetailsInfo = new TransformationDetailsInfo(
                                policy.getId(), policy.getName(), policy.getDescription(),
                                UserService.getCurrentUsername(), recordCount,
                                new TransformJobExecutionDetails(jobExecution.getJobInstance().getInstanceId()),
                                logfilepath);
                        logger.trace("Add transformation details, id: {}", transformationDetailsInfo.getId());
                        transformationDetailsDao.addTransformationDetailsInfo(transformationDetailsInfo);
                    }
                }
                // Both runJob and restartJob may return null, and either case ends the call with
                // VbtException.
                if (jobExecution == null)
                {
                    throw new VbtException("Error executing transform job.");
                }
                return jobExecution;
            } catch (ValidationException ve) {
                throw ve;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw e;
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }
    
    /**
     * Only used to make restart error messages readable. Database repositories keep the configured
     * table name, and anything else becomes the literal file.
     */
    private String getTableName(DataRepository repo, String table)
    {
        if (repo instanceof JdbcDataRepository)
        {
            return table;
        }
        return "file";
    }
    
    /**
     * Allows a restart only when the source still holds as many records as the previous run read
     * and the destination holds exactly what that run committed. Example: the earlier run read
     * 1000 source rows and committed 600. With 1000 source rows and 600 destination rows now, the
     * step restarts. If the destination now holds 650, the step is refused.
     */
    private boolean canRestartStep(String jobId, String stepId, String sourceName, String destinationName,
            long sourceCount, long destinationCount) throws Exception
    {
        // The committed write count is the reference for the destination side: rows written but
        // not committed would make the counts differ and block the restart.
        long writeCount = batchService.getCommitCount(jobId, stepId);
        int prevSourceCount = batchService.getSourceCount(jobId, stepId);
        if (sourceCount != prevSourceCount)
        {
            logger.error("Can not restart tranformation from source {} to destination {}. Cause: Previous source record count doesn't match with current.",
                    sourceName, destinationName);
            return false;
        }
        if (writeCount != destinationCount)
        {
            logger.error("Can not restart tranformation from source {} to destination {}. Cause Destination record count doesn't match with saved state.",
                    sourceName, destinationName);
            return false;
        }
        return true;
    }
    
    /**
     * Creates the destination table from the source's structure through Liquibase, but only when
     * the table is absent. Liquibase Database objects are opened for both repositories and are
     * always closed in the finally block, even when generation or creation fails.
     */
    private void createNewDestinationTable(DataRepository dataSource, JdbcDataRepository dataDestination,
            TableConfig tableConfig) throws Exception
    {
        String destinationTable = tableConfig.getDestinationTable();
        boolean tableExists = dataDestination.tableExists(destinationTable);
        if(!tableExists) {
            
            String sourceTablename = null;
            String sourceSchema = null;
            if (dataSource instanceof JdbcDataRepository)
            {
                
                JdbcDataRepository jdbcSource = (JdbcDataRepository) dataSource;
                
                // Oracle and DB2 without case sensitivity parse the name from getSourceTable(),
                // and every other case parses getSourceTableName(). Both split schema and table
                // with the source repository's qualifier.
                if (!AbstractInfo.isCaseSensitive()
                        && (dataSource instanceof OracleDataRepository || dataSource instanceof Db2DataRepository))
                {
                    sourceTablename = MiscUtil.extractTablename(
                            tableConfig.getSourceTable(),
                            jdbcSource.qualifier);
                    sourceSchema = MiscUtil.extractSchemaName(
                            tableConfig.getSourceTable(),
                            jdbcSource.qualifier);
                }
                else
                {
                    sourceTablename = MiscUtil.extractTablename(
                            tableConfig.getSourceTableName(),
                            jdbcSource.qualifier);
                    sourceSchema = MiscUtil.extractSchemaName(
                            tableConfig.getSourceTableName(),
                            jdbcSource.qualifier);
                }
                
                // A name without a schema part falls back to the schema configured on the table,
                // with its enclosing characters removed.
                if (sourceSchema == null)
                {
                    sourceSchema = StringUtil.getUnEnclosedValue(tableConfig.getSourceSchema());
                }
                
            }
            
            // A database source needs a parsed table name to continue. A file source skips the
            // block above entirely, so its table name stays null and it is let through by its type
            // instead.
            if (StringUtils.isNotEmpty(sourceTablename) || dataSource instanceof FileDataRepository)
            {
                Database source = null;
                Database destination = null;
                try
                {
                    // getLiquibaseDatabase returns null for repository types it does not map, and
                    // in that case the table is not created and no error is raised.
                    source = getLiquibaseDatabase(dataSource);
                    destination = getLiquibaseDatabase(dataDestination);
                    if (source != null && destination != null)
                    {
                        LiquibaseService liquibaseService = new LiquibaseService();
                        DatabaseChangeLog changeLog = null;
                        
                        // A file has no schema to read, so the change log is generated from its
                        // column names. A database source is described through its own Liquibase
                        // Database.
                        if (dataSource instanceof FileDataRepository)
                        {
                            List<String> columns = dataSource.getColumnnames(sourceTablename);
                            changeLog = liquibaseService.generateChangeLogForFile(sourceTablename, columns);
                        }
                        else
                        {
                            changeLog = liquibaseService.generateChangeLog(sourceTablename, sourceSchema, source);
                        }
                        
                        // The destination name and schema are re-parsed with the destination's
                        // qualifier from getDestinationTableName(), replacing the name used for
                        // the existence check above.
                        destinationTable = MiscUtil.extractTablename(
                                tableConfig.getDestinationTableName(),
                                dataDestination.qualifier);
                        
                        String desSchema = MiscUtil.extractSchemaName(
                                tableConfig.getDestinationTableName(),
                                dataDestination.qualifier);
                        if (desSchema == null)
                        {
                            desSchema = StringUtil.getUnEnclosedValue(tableConfig.getDestinationSchema());
                        }
                        
                        liquibaseService.createDestinationTable(destinationTable, desSchema, changeLog, destination);
                    }
                }
                finally
                {
                    // Nested so that the destination is still closed when closing the source
                    // throws.
                    try
                    {
                        if (source != null)
                        {
                            source.close();
                        }
                    }
                    finally
                    {
                        if (destination != null)
                        {
                            destination.close();
                        }
                    }
                }
            }
        }
        else {
            // An existing table is kept as it is. The step then writes into it, and the column
            // checks in createTransformationStep decide whether it fits.
            logger.warn("Create new destination table flag is true but table already exists at destination. Skipped creating destination table " + destinationTable);
        }
    }
    
    /**
     * Needs a profile saved for the id, otherwise ValidationException. The source table names come
     * from whichever source repository was stored last.
     */
    public List<String> getSourceTableNames(String profileId) {
        TransformationProfile profile = getTransformationProfile(profileId);
        if(profile == null) {
            throw new ValidationException("Data source information not found");
        }
        
        return profile.getDatasource().getTablenames();
    }
    
    /**
     * Same lookup as above but for the destination repository. The missing-profile error uses the
     * same message as the source lookup.
     */
    public List<String> getDestinationTableNames(String profileId) {
        TransformationProfile profile = getTransformationProfile(profileId);
        if(profile == null) {
            throw new ValidationException("Data source information not found");
        }
        
        return profile.getDatadestination().getTablenames();
    }
    
    /**
     * Builds the source repository from the given info and tests its connection. It is stored in
     * the profile only when the status is exactly Success (case-sensitive). Any other status
     * throws VbtException and keeps the previous repository. The profile is created before the
     * null check, so a null info still leaves an empty profile registered for the id.
     */
    public DataRepositoryConnectionResult saveDataSource(String profileId, AbstractDataInfo dataSourceInfo, boolean centralConfigMode)
            throws BDTException {
        TransformationProfile profile = getTransformationProfile(profileId);
        if(profile == null) {
            profile = createEmptyTransformationProfile(profileId);
        }

        DataRepository dataRepository = null;
        
        if(dataSourceInfo == null) {
            throw new ValidationException("Data source information not found");
        }
        
        dataRepository = dataRepositoryService.getDataRepository(dataSourceInfo, DataRepositoryType.SOURCE
                , centralConfigMode);
        
        DataRepositoryConnectionResult connectionResult = dataRepository.testConnection();
        if("Success".equals(connectionResult.getStatus())) {
            profile.setDatasource(dataRepository);
        }
        else {
            throw new VbtException("Data source test conncetion failed. Error - " + connectionResult.getMessage());
        }
        
        return connectionResult;
    }
    
    /**
     * Mirror of saveDataSource for the destination side: same lazy profile creation, the same
     * exact Success check, and the same rule that a failed test leaves the stored destination
     * unchanged.
     */
    public DataRepositoryConnectionResult saveDataDestination(String profileId, AbstractDataInfo dataInfo, boolean centralConfigMode)
            throws BDTException {
        TransformationProfile profile = getTransformationProfile(profileId);
        if(profile == null) {
            profile = createEmptyTransformationProfile(profileId);
        }

        DataRepository dataRepository = null;
        if(dataInfo == null) {
            throw new ValidationException("Data source information not found");
        }
        
        dataRepository = dataRepositoryService.getDataRepository(dataInfo, DataRepositoryType.DESTINATION
                , centralConfigMode);
        
        DataRepositoryConnectionResult connectionResult = dataRepository.testConnection();
        if("Success".equals(connectionResult.getStatus())) {
            profile.setDatadestination(dataRepository);
        }
        else {
            throw new VbtException("Data destination test conncetion failed. Error - " + connectionResult.getMessage());
        }
        return connectionResult;
    }
    
    /**
     * Database sources are checked for the table first so a missing table gives a clear
     * VbtException. File sources go straight to getColumnnames.
     */
    public List<String> getSourceColumns(String profileid, String tablename)
    {
        TransformationProfile profile = getTransformationProfile(profileid);
        if (profile == null)
        {
            throw new ValidationException("Data source information not found");
        }
        
        if (profile.getDatasource() instanceof JdbcDataRepository)
        {
            JdbcDataRepository source = (JdbcDataRepository) profile.getDatasource();
            if (!source.tableExists(tablename))
            {
                throw new VbtException("Source table '" + tablename + "' does not exists");
            }
        }
        return profile.getDatasource().getColumnnames(tablename);
    }
    
    /**
     * Same rule as getSourceColumns, applied to the destination repository.
     */
    public List<String> getDestinationColumns(String profileid, String tablename)
    {
        TransformationProfile profile = getTransformationProfile(profileid);
        if (profile == null)
        {
            throw new ValidationException("Data source information not found");
        }
        
        if (profile.getDatadestination() instanceof JdbcDataRepository)
        {
            JdbcDataRepository destination = (JdbcDataRepository) profile.getDatadestination();
            if (!destination.tableExists(tablename))
            {
                throw new VbtException("Destination table '" + tablename + "' does not exists");
            }
        }
        
        return profile.getDatadestination().getColumnnames(tablename);
    }
    
    /**
     * Checks only the policy, not the global config. It uses the crypto config stored by the most
     * recent transformation run (null if none has run) and the validate overload without a restart
     * flag.
     */
    public ValidationResponse validate(PolicyInfo<AbstractDataInfo> policy, boolean centralConfigMode)
    {
        PolicyUtil.autofillDestinationInfo(policy.getDataDestination(), policy.getDataSource());
        ValidatorResult result = policyValidator.validate(policy, cryptoConfig, centralConfigMode);
        return new ValidationResponse(result.getErrorMessages());
    }
    
    /**
     * Returns null for an unknown id. The map is created with the object and never reassigned in
     * this class.
     */
    private TransformationProfile getTransformationProfile(String id) {
        if (profileMap != null) {
            return profileMap.get(id);
        }
        return null;
    }
    
    /**
     * A null or empty id is rejected with BDTException. Otherwise the new profile is put into the
     * map and replaces any entry with the same id, so callers only use this after a lookup
     * returned null.
     */
    private TransformationProfile createEmptyTransformationProfile(String id) throws BDTException {
        if(StringUtils.isNotEmpty(id)) {
            TransformationProfile profile = new TransformationProfile(id);
            putTransformationProfile(profile);
            return profile;
        }
        throw new BDTException("Empty policy id"); 
    }
    
    private void putTransformationProfile(TransformationProfile profile) {
        profileMap.put(profile.getId(), profile);
    }
    
    /**
     * Tests a repository built from the given info without storing it anywhere. The profile id is
     * accepted but not used, so the profile stays unchanged whatever the result.
     */
    public DataRepositoryConnectionResult testDataSourceConnection(String profileId, AbstractDataInfo dataSourceInfo, boolean centralConfigMode)
    {
        DataRepository dataRepo = dataRepositoryService.getDataRepository(dataSourceInfo, DataRepositoryType.SOURCE, centralConfigMode);
        return dataRepo.testConnection();
    }
    
    /**
     * Destination counterpart of testDataSourceConnection, with the same behaviour of leaving the
     * profile untouched.
     */
    public DataRepositoryConnectionResult testDataDestinationConnection(String profileId,
            AbstractDataInfo dataSourceInfo, boolean centralConfigMode)
    {
        DataRepository dataRepo = dataRepositoryService.getDataRepository(dataSourceInfo, DataRepositoryType.DESTINATION
                , centralConfigMode);
        return dataRepo.testConnection();
    }
    
    /**
     * Returns a details object whose only set field is a random UUID id. Nothing is stored in the
     * profile map or persisted by this method.
     */
    public TransformationDetailsInfo createNewTransformationProfile() {
        UUID uid = UUID.randomUUID();
        TransformationDetailsInfo t = new TransformationDetailsInfo();
        t.setId(uid.toString());
        
        return t;
    }
    
    /**
     * Builds the step for one table of a source-to-destination run. Order matters: the
     * precondition checks, crypto agent, VTS client, bad-record file, processor, reader, writer,
     * column validation and header callbacks are all set up before the step is assembled. Returns
     * null when either repository's preconditions fail.
     */
    public Step createTransformationStep(PolicyInfo<AbstractDataInfo> policy, String profileId, TableConfig tableConfig, FPEMode fpeMode,
            boolean createBadRecordFile, DataRepository ds, DataRepository dd, Logger stepLogger,
            int recordCount, boolean restart, JobParametersBuilder jobParametersBuilder) throws Exception {
        
        ConfigInfo config = configService.getConfig();
        // The step id has to equal the one srcToDestTransform uses, because it keys both the
        // restart state and the saved output-file job parameter.
        String stepId = createStepId(policy.getId(), tableConfig.getSourceTable(), tableConfig.getDestinationTable());
        
        //validation
        if(ds.validatePreConditions(tableConfig) && dd.validatePreConditions(tableConfig)) {
            
            CryptoService agent = null;
            if(PolicyUtil.hasCryptoOp(policy)) {
                // The agent stays null when the policy has no crypto operation, and the processor
                // receives that null.
                agent = CryptoServiceFactory.getCryptoService(config, policy.getFpemode());
            }
            
            VtsClient vtsClient = createVtsClient(policy, config);
            
            CustomStepExecutionDetails stepExecutionDetails = new CustomStepExecutionDetails();
            stepExecutionDetails.setCreateBadRecordFile(createBadRecordFile);
            AbstractFileInfo badFileInfo = null;
            // Failed records go to <output dir>/<name>.failed. The name comes from
            // generateFileName with the policy name and the source table with its double quotes
            // removed. Example: policy name pay.csv and table "T1" give
            // pay-T1-<timestamp>.csv.failed.
            if(createBadRecordFile) {
                String badFilepath = null;
                String sourceTabName = null;
                
                if(tableConfig.getSourceTable() != null) {
                    sourceTabName = tableConfig.getSourceTable().replaceAll(("\""), "");
                }
                
                badFilepath = Paths.get(config.getOutputDirectory(), generateFileName(policy.getName(), sourceTabName) + ".failed").toString();
                // The bad-record file mirrors the source layout, so failed rows keep their
                // original format. Fixed-length sources copy the full layout, and CSV sources copy
                // delimiter, qualifier, column count, header flag and encoding. Every other source
                // gets a comma-separated UTF-8 file with a header row.
                if(ds instanceof FixedLengthFileDataRepository) {
                    FixedLengthRecordFileInfo fileInfo = ((FixedLengthFileDataRepository)ds).getFixedLengthFileInfo();
                    badFileInfo = new FixedLengthRecordFileInfo(badFilepath, fileInfo.getColumnCount(),
                            fileInfo.hasHeaderRow(), fileInfo.isUnescapeInput(), fileInfo.getEncoding(), fileInfo.getColumnPositionInfo(),
                            fileInfo.getRecordLength(), fileInfo.hasLineSeparator());
                }
                else if (ds instanceof CSVFileDataRepository)
                {
                    FileDataInfo fileInfo = ((CSVFileDataRepository)ds).getFileInfo();
                    badFileInfo = new FileDataInfo(badFilepath, fileInfo.getDelimiter(), fileInfo.getQualifier(), fileInfo.getColumnCount(), fileInfo.hasHeaderRow(), true, fileInfo.getEncoding());
                }
                else
                {
                    badFileInfo = new FileDataInfo(badFilepath, ",", "", 0, true, true, StandardCharsets.UTF_8.name());
                }
                stepExecutionDetails.setBadFileInfo(badFileInfo);
            }
            
            boolean destinationIsDB = false;
            if (dd instanceof JdbcDataRepository)
            {
                destinationIsDB = true;
            }
            
            // The fifth argument is false here and true in the in-place builder. destinationIsDB
            // tells the processor whether the writer targets a database.
            RecordItemProcessor processor = new RecordItemProcessor(tableConfig, agent, vtsClient, stepExecutionDetails, false, policy.getTrimSpaces(), destinationIsDB);
            processor.initializeLogger(logger);
            
            // The source reader is cast to ItemStreamReader and wrapped so items reach the
            // processor in batches of the configured batch size, after the repository's lines to
            // skip.
            ItemReader <RecordItem> reader = ds.createItemReader(tableConfig, config.getBatchSize(), recordCount);
            BatchItemReader batchReader = null ;
            
            int linesToSkip = ds.getLinesToSkip();
            BatchItemStreamReader<RecordItemBatch <RecordItem>> batchItemStreamReader = new BatchItemStreamReader(
                    (ItemStreamReader)reader, config.getBatchSize(), linesToSkip);
            batchItemStreamReader.initializeLogger(logger);
            batchReader = batchItemStreamReader;
            Map<String, Object> writerParams = new HashMap<String, Object>();
            // On a restart to a file destination, the output path saved by the earlier run under
            // <stepId>.output.file is handed to the writer so it targets the same file.
            if(dd instanceof FileDataRepository && restart) {
                String outputfile = batchService.getJobParameter(stepId + ".output.file", profileId);
                writerParams.put("output.file", outputfile);
            }
            List<String> srcColumns = ds.getColumnnames(tableConfig.getSourceTable());
            ItemWriter <RecordItem> writer = dd.createItemWriter(tableConfig, writerParams,restart,srcColumns);
            
            // On a new run nothing was put into writerParams before createItemWriter, so any
            // output.file value here was set by the writer. It is saved as a job parameter so a
            // later restart can find the same file.
            if( writerParams.get("output.file") != null) {
                jobParametersBuilder.addString(stepId + ".output.file", (String)writerParams.get("output.file"));
            }
            
            BatchItemWriter<RecordItemBatch> batchWriter = null;
            
            // Stream writers are wrapped directly. Other writers go through the list writer, which
            // also gets the destination repository and the step details.
            if (writer instanceof ItemStreamWriter)
            {
                batchWriter = new BatchItemStreamWriter((ItemStreamWriter) writer);
            }
            else
            {
                BatchItemListWriter batchItemListWriter = new BatchItemListWriter(writer, dd);
                batchItemListWriter.setCustomStepExecutionDetails(stepExecutionDetails);
                batchWriter = batchItemListWriter;
            }
            // Column names are checked against the source's actual columns first. Column types are
            // only compared across source and destination when the names pass.
            ValidatorResult result = policyValidator.validateColumnNames(tableConfig,
                    ds.getColumnnames(tableConfig.getSourceTable()), policy.isInPlaceUpdate());

            if (result.hasErrors())
            {
                MiscUtil.printValidationResult(result);
                throw new ValidationException(result.getErrorMessages());
            }
            else
            {
                ValidatorResult resultData = policyValidator.validateColumnTypes(tableConfig, ds, dd);
                if (resultData.hasErrors())
                {
                    MiscUtil.printValidationResult(resultData);
                    throw new ValidationException(resultData.getErrorMessages());
                }
            }
            
            // For file sources the bad-record file gets a header matching the source's. CSV
            // sources join the case-sensitive names with the source delimiter, and fixed-length
            // sources pad each name to its column width.
            if(ds instanceof FileDataRepository) {
                stepExecutionDetails.setSource(((FileDataRepository)ds).getFilepath());
                FileDataRepository fds = (FileDataRepository)ds;
                // hasHeaderRow returns a Boolean, and null counts as no header row.
                if(fds.getFileInfo().hasHeaderRow() != null && fds.getFileInfo().hasHeaderRow()) {
                    String line = "";
                    if(ds instanceof CSVFileDataRepository) {
                        List<String> names = ((CSVFileDataRepository)ds).getColumnnamesCaseSensitive(tableConfig.getSourceTable());
                        if(names != null) {
                            line = String.join(((CSVFileDataRepository)ds).getFileInfo().getDelimiter(), names);
                        }
                    }
                    else if(ds instanceof FixedLengthFileDataRepository) {
                        List<String> names = ((FixedLengthFileDataRepository)ds).getColumnnamesCaseSensitive(tableConfig.getSourceTable());
                        FixedLengthRecordFileInfo fileInfo = ((FixedLengthFileDataRepository)ds).getFixedLengthFileInfo();
                        line = createFixedLengthFileHeader(names, fileInfo.getColumnPositionInfo(), tableConfig);
                    }
                    stepExecutionDetails.setBadRecordFileHeader(line);
                }
            }
            else {
                stepExecutionDetails.setSource(tableConfig.getSourceTable());
            }
            
            //adding header row to the destination file
            logger.debug("Add header row to destination file");
            // Destination headers are installed as callbacks, which Spring Batch's
            // FlatFileItemWriter calls when it opens a new output file. The header is therefore
            // computed at write time, not while the step is being built.
            if(dd instanceof FileDataRepository) {
                if(((FileDataRepository)dd).getFileInfo().hasHeaderRow() != null && ((FileDataRepository)dd).getFileInfo().hasHeaderRow()) {
                    if(dd instanceof CSVFileDataRepository) {
                        logger.debug("working on CSV files");
                        ((FlatFileItemWriter)writer).setHeaderCallback(new FlatFileHeaderCallback()
                        {
                            
                            @Override
                            public void writeHeader(Writer writer) throws IOException
                            {
                                // Derives the CSV destination header from the source column names
                                // and the column configs of every policy table that has columns. A
                                // target name equal to a source name (ignoring case) throws
                                // ValidationException. Encrypt and rekey targets are appended, as
                                // are decrypt targets that are not already source names. Sources
                                // marked remove are dropped. Example: source a,b,c with b
                                // encrypted into b_enc and removed gives a,c,b_enc.
                                String line = null;
                                List<String> names = null;
                                if(ds instanceof CSVFileDataRepository) {
                                    names = ((CSVFileDataRepository)ds).getColumnnamesCaseSensitive(tableConfig.getSourceTable());
                                }
                                else if(ds instanceof FixedLengthFileDataRepository) {
                                    names = ((FixedLengthFileDataRepository)ds).getColumnnamesCaseSensitive(tableConfig.getSourceTable());
                                }
                                else
                                {
                                    names = ds.getColumnnames(tableConfig.getSourceTable());
                                }
                                List<TableConfig> tables = policy.getTables();
                                for (TableConfig table : tables)
                                {
                                    if (table.getColumns() != null)
                                    {
                                        List<String> columnList = new ArrayList<>();
                                        List<String> encryptedColumns = new ArrayList<>();
                                        boolean targetColNameSet = false;
                                        boolean columnListInitialised = false;
                                        for (ColumnConfig<AbstractActionConfig> cc : table.getColumns())
                                        {
                                            if (cc != null && !StringUtils.isEmpty(cc.getTargetColName()))
                                            {
                                                logger.debug("targetColName feild in policy file is not null/empty");
                                                // The source names are copied in only once per
                                                // table, so removals and appended targets all work
                                                // on the same list.
                                                if(!columnListInitialised) {
                                                    columnList.addAll(names);
                                                    columnListInitialised = true;
                                                }
                                                for (String column : names)
                                                {
                                                    if (column.equalsIgnoreCase(cc.getTargetColNameInSameCase()))
                                                    {
                                                        throw new ValidationException("Column '"+cc.getTargetColNameInSameCase()+"' already present in source file");
                                                    }
                                                }
                                                // Sets the static flag that transform() reads when
                                                // choosing between the in-place and
                                                // source-to-destination paths. This class never
                                                // resets it, so it stays set for later runs in the
                                                // same JVM.
                                                MasterMindFieldConstants.TUOPERATION = true;
                                                targetColNameSet = true;
                                                //Add to relevant elements of Encrypted ArrayList to be added to ColumnList
                                                
                                                if (cc.getAction() == Action.ENCRYPT) {
                                                    logger.debug("Performing encrypt operation");
                                                    encryptedColumns.add(cc.getTargetColNameInSameCase());
                                                }
                                                else if (cc.getAction() == Action.DECRYPT) {
                                                    logger.debug("Performing decrypt operation");
                                                    boolean containsColumn = false;
                                                    for (String column : names)
                                                    {
                                                        if (column.equals(cc.getTargetColName()))
                                                        {
                                                            containsColumn = true;
                                                             break;
                                                        }
                                                        
                                                    }
                                                    if (containsColumn == false)
                                                    {
                                                        encryptedColumns.add(cc.getTargetColNameInSameCase());
                                                    }
                                                }
                                                else if (cc.getAction() == Action.REKEY) {
                                                    logger.debug("Performing rekey operation");
                                                    encryptedColumns.add(cc.getTargetColNameInSameCase());
                                                }
                                                
                                                // Removal compares names without their enclosing
                                                // characters and ignores case, so every matching
                                                // entry is dropped from the header.
                                                if (cc.getName() != null) {
                                                    if (cc.getSrcColumnAction() != null) {
                                                        if (cc.getSrcColumnAction().equalsIgnoreCase("remove")) {
                                                            columnList.removeIf(value -> value.equalsIgnoreCase(StringUtil.getUnEnclosedValue(cc.getName())));
                                                        }
                                                    }
                                                }
                                            
                                            }
                                        }
                                        
                                        // With at least one target column, the header is the
                                        // remaining source columns followed by the targets in
                                        // config order. Otherwise it is the plain source names.
                                        // Each table with columns recomputes line, so the last
                                        // such table in the policy decides what is written.
                                        if(targetColNameSet) {
                                            columnList.addAll(encryptedColumns);
                                            if (columnList.size() > 0) {
                                                line = String.join(((CSVFileDataRepository) dd).getFileInfo().getDelimiter(), columnList);
                                            }
                                        }
                                        else {
                                            logger.debug("targetColName feild in policy file is null/empty");
                                            if (names != null && names.size() > 0) {
                                                line = String.join(((CSVFileDataRepository) dd).getFileInfo().getDelimiter(), names);
                                            }
                                        }
                                    }
                                }
                                writer.write(line);
                            }
                        });
                    }
                    if(dd instanceof FixedLengthFileDataRepository) // method to write the header/target column names and attributes to the destination file
                    {
                        ((FlatFileItemWriter)writer).setHeaderCallback(new FlatFileHeaderCallback()
                        {
                            // Writes the fixed-length destination header: the source names padded
                            // to the widths in the destination layout, then each configured target
                            // name padded to its target length. Every non-null column config's
                            // target name is first checked against the source names, ignoring
                            // case.
                            public void writeHeader(Writer writer) throws IOException
                            {
                                String line = null;
                                List<String> names = ((FixedLengthFileDataRepository)ds).getColumnnamesCaseSensitive(tableConfig.getSourceTable());
                                FixedLengthRecordFileInfo fileInfo = ((FixedLengthFileDataRepository)dd).getFixedLengthFileInfo();
                                List<TableConfig> tables = policy.getTables();
                                for (TableConfig table : tables)
                                {
                                    if (table.getColumns() != null)
                                    {
                                        for (ColumnConfig<AbstractActionConfig> colConfig : table.getColumns())
                                        {
                                            if  (colConfig != null )
                                            {
                                                for (String column : names)
                                                {
                                                    if (column.equalsIgnoreCase(colConfig.getTargetColNameInSameCase()))
                                                    {
                                                        throw new ValidationException("Column '"+colConfig.getTargetColNameInSameCase()+"' already present in source file");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                line = createFixedLengthFileHeader(names, fileInfo.getColumnPositionInfo(), tableConfig);
                                String lines = "";
                                List<String> column = new ArrayList<>();
                                List<Integer> columnLengths =new ArrayList<>();
                                List<ColumnConfig<AbstractActionConfig>> columnList = tableConfig.getColumns();
                                // Only configs with a target name contribute, in config order, and
                                // their lengths are collected at the same index as their names.
                                for (int columnconfig = 0; columnconfig < columnList.size(); columnconfig++ )
                                {
                                    ColumnConfig<AbstractActionConfig> colConfig = columnList.get(columnconfig);
                                    if(colConfig.getTargetColName() != null)
                                    {    
                                        column.add(colConfig.getTargetColNameInSameCase());
                                        columnLengths.add(colConfig.getTargetColLength());
                                    }    
                                }
                                // Each target name is padded with spaces to its configured length,
                                // so target ENC with length 6 becomes "ENC   ". A name longer than
                                // its length throws VbtException instead of being cut.
                                int i = 0;
                                for (String name : column) {
                                    if (name.length() < columnLengths.get(i)) {
                                        name = name + StringUtils.repeat(" ",
                                                (columnLengths.get(i) - name.length()));
                                    } else if (name.length() > columnLengths.get(i)) {
                                        throw new VbtException("Target Column Header field length exceeds columns length");
                                    }
                                    lines = lines.concat(name);
                                    i++;
                                }
                                line = line.concat(lines);
                                writer.write(line);
                            }
                        });
                    }
                }
                // The step details record the file path for file destinations and the destination
                // table for database destinations.
                stepExecutionDetails.setDestination(((FileDataRepository)dd).getFilepath());
            }
            else {
                stepExecutionDetails.setDestination(tableConfig.getDestinationTable());
            }
            
            // The current source count goes into the step's details along with the source and
            // destination labels set above.
            stepExecutionDetails.setSourceCount(recordCount);
            
            return batchService.buildStep(stepId, batchReader, processor, batchWriter, stepExecutionDetails);
        }
        logger.error("Source or destination table doesn't exists");
        return null;
    }
    
    /**
     * Plain concatenation without separators, with a null part treated as empty. Policy p1 with
     * tables A and B gives p1AB, and the in-place path passes an empty destination, which gives
     * p1A.
     */
    private String createStepId(String policyId, String sourceTable, String destinationTable) {
        return policyId
        + (sourceTable != null ? sourceTable : "")
        + (destinationTable != null ? destinationTable : "");
    }
    
    /**
     * Builds a fixed-length header from source names and column positions. Each width is end minus
     * start. Names of configs that have a target name and source action remove are dropped, and so
     * is the width at that config's index in the column list. Each remaining name is padded with
     * spaces to its width. Example: names ID, NAME with widths 4 and 10 give "ID  NAME      ". A
     * longer name throws VbtException.
     */
    private String createFixedLengthFileHeader(List<String> names, List<ColumnPositionInfo> columnPositionInfos, TableConfig tableConfig)
    {
        List<Integer> columnLengths =new ArrayList<>();
        for (ColumnPositionInfo column : columnPositionInfos )
        {
            // List.add(index, value) inserts at the position given by getColumn(), so positions
            // listed in column order 0, 1, 2 produce widths in column order. An index above the
            // current list size makes add throw IndexOutOfBoundsException.
            columnLengths.add(column.getColumn(),column.getEnd()- column.getStart());
        }
        List<ColumnConfig<AbstractActionConfig>> columnList = tableConfig.getColumns();
        
        Set<Integer> indexCol = new HashSet<Integer>();
        List<Integer> fixColumnLengths = new ArrayList<>();
        fixColumnLengths.addAll(columnLengths);
        List<String> fixNames = new ArrayList<>();
        fixNames.addAll(names);
        List<Integer> newColumnLength= new ArrayList<>();
        
        for (int i =0;i<columnList.size();i++ )
        {
            ColumnConfig<AbstractActionConfig> column =columnList.get(i);
            if (StringUtil.getUnEnclosedValue(column.getTargetColName()) != null)
            {    
                if (column.getSrcColumnAction().equalsIgnoreCase("remove"))
                {
                    indexCol.add(i);
                    String colName = column.getName();
                    fixNames.removeIf(value -> value.equalsIgnoreCase(StringUtil.getUnEnclosedValue(colName)));
                }
            }
        }
        
        // Widths are kept in order except those whose index was marked for removal. The i-th
        // remaining name is then paired with the i-th remaining width.
        for (int columnconfig = 0; columnconfig < fixColumnLengths.size(); columnconfig++)
        {
            if (!indexCol.contains(columnconfig))
            {
                newColumnLength.add(fixColumnLengths.get(columnconfig));
            }
        }
        
        String line = "";
        int i = 0;
        for (String  name : fixNames)
        {
            if (name.length() < newColumnLength.get(i)) {
                name = name + StringUtils.repeat(" ", (newColumnLength.get(i) - name.length()));
            } else if (name.length() > newColumnLength.get(i)) {
                throw new VbtException("Header field length exceeds columns length");
            }
            line = line.concat(name);
            i++;
        }
        
        
        return line;
    }
    
    /**
     * Registers one HeaderCopyCallback both as the reader's skipped-lines callback and as the
     * writer's header callback. For a subset reader it goes on the wrapped delegate, since that
     * reader is the one skipping lines.
     */
    private void setHeaderCallback(ItemReader<RecordItem> reader, ItemWriter<RecordItem> writer) {
        HeaderCopyCallback headerCallback = new HeaderCopyCallback();
        if(reader instanceof FlatFileItemReader) {
            ((FlatFileItemReader)reader).setSkippedLinesCallback(headerCallback);
        }
        else if(reader instanceof FlatFileSubsetItemReader) {
            ((FlatFileSubsetItemReader)reader).getDelegate().setSkippedLinesCallback(headerCallback);
        }
        if(writer instanceof FlatFileItemWriter) {
            ((FlatFileItemWriter)writer).setHeaderCallback(headerCallback);
        }
    }
    
    /**
     * Inserts -<table>-<timestamp> before the last dot of the given name, or appends it when there
     * is no dot. report.csv with T1 gives report-T1-<timestamp>.csv, and report with an empty or
     * FILE table gives report--<timestamp>. A null name returns null, which the callers'
     * concatenation turns into null.failed.
     */
    private String generateFileName(String filepath, String destinationTable) {
        if(filepath != null) {
            String timestamp = DateUtil.format(new Date(), "yyyy-MM-dd.HH.mm.ss.SSS");
            if(StringUtils.isEmpty(destinationTable) || "FILE".equals(destinationTable)) {
                destinationTable = "";
            }
            int index = filepath.lastIndexOf(".");
            if(index == -1) {
                return filepath
                        .concat("-")
                        .concat(destinationTable)
                        .concat("-")
                        .concat(timestamp);
            }
            
            return filepath.substring(0, index)
            .concat("-")
            .concat(destinationTable)
            .concat("-")                    
            .concat(timestamp)
            .concat(".").concat(filepath.substring(index+1, filepath.length()));
        }
        return filepath;
    }
    
    /**
     * Maps a repository type to a Liquibase Database connected through the repository's own JDBC
     * connection. Oracle and DB2 quote all object names when names are case sensitive. File
     * repositories get a MockDatabase, and unmapped types return null. On a SQLException the
     * database is closed and the error wrapped in BDTException. The caller owns closing the
     * returned object.
     */
    private Database getLiquibaseDatabase(DataRepository dataRepo) throws BDTException
    {
        Database database = null;
        if (dataRepo instanceof OracleDataRepository)
        {
            database = new OracleDatabase();
            if (AbstractInfo.isCaseSensitive())
            {
                database.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);
            }
        }
        else if (dataRepo instanceof SqlServerDataRepository)
        {
            database = new MSSQLDatabase();
        }
        else if (dataRepo instanceof MySqlDataRepository)
        {
            database = new MySQLDatabase();
        }
        else if (dataRepo instanceof Db2DataRepository)
        {
            database = new DB2Database();
            if (AbstractInfo.isCaseSensitive())
            {
                database.setObjectQuotingStrategy(ObjectQuotingStrategy.QUOTE_ALL_OBJECTS);
            }
        }
        else if (dataRepo instanceof FileDataRepository)
        {
            database = new MockDatabase();
        }
        else if (dataRepo instanceof HanaDataRepository)
        {
            database = new HanaDatabase();
        }
        else
        {
            return null;
        }
        
        if (database != null)
        {
            
            try
            {
                Connection connection = dataRepo.getConnection();
                database.setConnection(new JdbcConnection(connection));
            }
            catch (SQLException sqlException)
            {
                try
                {
                    database.close();
                }
                catch (DatabaseException databaseException)
                {
                    logger.error(databaseException.getMessage());
                    throw new BDTException(databaseException);
                }
                throw new BDTException(sqlException);
            }
        }
        
        return database;
    }
    
    /**
     * Re-reads the execution from the batch service, which is how transform() sees status changes
     * while it polls.
     */
    public JobExecution getJobExecution(Long executionId)
    {
        return batchService.getJobExecution(executionId);
    }
    
    /**
     * Blocking entry point: it launches the chosen kind of run, waits until the job stops, then
     * performs the post-run steps. Those are in-place completion handling, dropping columns listed
     * for removal when nothing was skipped, and the final summary.
     */
    public void transform(PolicyInfo<AbstractDataInfo> policy, boolean skipValidation, boolean restart,
            boolean centralConfigMode, boolean rollback) throws Exception
    {
        
        JobExecution jobExecution = null;
        // In-place runs only when the policy asks for it and no earlier CSV header build has set
        // TUOPERATION. The completion and the column removal below follow the path taken.
        boolean inPlace = policy.isInPlaceUpdate() && ! MasterMindFieldConstants.TUOPERATION;
        if (inPlace)
        {
            jobExecution = inPlaceTransform(policy, skipValidation, restart, centralConfigMode, rollback);
        }
        else
        {
            jobExecution = srcToDestTransform(policy, skipValidation, restart,
                    centralConfigMode);
        }
        
        // Spins without sleeping until the status leaves STARTING, so the polling loop below
        // begins with a real status.
        while (jobExecution.getStatus() == BatchStatus.STARTING)
        {
            jobExecution = getJobExecution(jobExecution.getId());
        }
        
        // Polls every two seconds and prints progress from the stored details for user
        // "anonymous". Interrupts and lookup errors are only logged or ignored, so the loop ends
        // only when the job stops running. A read that still shows STARTING has no start time yet
        // and counts as running.
        while (jobExecution.isRunning() || jobExecution.getStatus() == BatchStatus.STARTING)
        {
            
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            
            try
            {
                TransformationDetailsInfo transformationDetailsInfo = transformationDetailService
                        .getTransformationDetails("anonymous", policy.getId());
                printIntermediateDetails(transformationDetailsInfo);
                jobExecution = getJobExecution(jobExecution.getId());
            }
            catch (Exception e)
            {
                logger.error("Failed to get transformation status. Error: " + e.getMessage(), e);
            }
            
        }
        
        // Read once after the job stops. These details gate the column removal below and feed the
        // final summary.
        TransformationDetailsInfo transformationDetailsInfo = transformationDetailService.getTransformationDetails("anonymous",
                policy.getId());
        
        if (inPlace)
        {
            handleInPlaceUpdateCompletion(policy, jobExecution, restart);
        }
        else
        {
            // successful destination transformation
            logger.info("Transformation complete");
        }
        
        String profileId = policy.getId();
        // Uses policy.getId(), which the run may have changed to a UUID-suffixed id, so this finds
        // the profile that the run actually used.
        TransformationProfile profile = getTransformationProfile(profileId);
        
        for (TableConfig tab : policy.getTables())
        {
            List<String> columnsToRemove = tab.getRemoveColumns();
            // Columns are dropped only when the final details exist, no record was skipped in the
            // whole run and the table lists columns to remove. One skipped record anywhere keeps
            // every column.
            if (transformationDetailsInfo != null
                    && transformationDetailsInfo.getExecutionDetails().getSkipCount() == 0
                    && columnsToRemove.size() != 0)
            {
                
                String tablename = "";
                
                if (inPlace)
                {
                    tablename = StringUtil.getProcessedValue(tab.getSourceTableName());
                    // In-place runs drop columns from the source table. The cast holds because
                    // inPlaceTransform rejects non-database sources before any step runs.
                    JdbcDataRepository jdbcDataSource = (JdbcDataRepository) profile.getDatasource();
                    
                    jdbcDataSource.dropSqlCommand(tablename,
                            columnsToRemove);
                }
                else
                {
                    DataRepository dd = profile.getDatadestination();
                    // For source-to-destination runs, columns are dropped only from database
                    // destinations. File destinations are left as written.
                    if (dd instanceof JdbcDataRepository)
                    {
                        tablename = StringUtil.getProcessedValue(tab.getDestinationTableName());
                        JdbcDataRepository jdbcDataDestination = (JdbcDataRepository) profile
                                .getDatadestination();
                        jdbcDataDestination.dropSqlCommand(tablename,
                                columnsToRemove);
                    }
                }
            }
        }
        
        printDetails(transformationDetailsInfo);
    }
    
    /**
     * Pairs each step execution with the table saved in its own execution context (the step
     * executions do not come back in table order). Schema changes are reverted on a clean
     * run and on an empty run that is not a restart. They are kept when some records were skipped,
     * and the log then asks for a restart or a rollback.
     */
    private void handleInPlaceUpdateCompletion(PolicyInfo<AbstractDataInfo> policy, JobExecution jobExecution,
            boolean restart)
    {
        TransformationProfile profile = getTransformationProfile(policy.getId());
        JdbcDataRepository source = (JdbcDataRepository) profile.getDatasource();
        for (StepExecution execution : jobExecution.getStepExecutions())
        {
            DatabaseTable table = BatchUtil.getSavedTableDetails(execution.getExecutionContext());
            // Example: 0 skipped and 10 written reverts the schema changes. 0 written reverts them
            // unless this is a restart. 3 skipped and 7 written keeps them for a later restart or
            // rollback.
            if (execution.getSkipCount() == 0 && execution.getWriteCount() > 0)
            {
                logger.info("Transformation completed successfully for table {}.", table.getName());
                source.revertSchemaChanges(table);
            }
            else if (execution.getWriteCount() < 1)
            {
                logger.info("No records transformed");
                if (!restart)
                {
                    source.revertSchemaChanges(table);
                }
            }
            else
            {
                logger.warn("Transformation failed with some errors. Please restart or rollback");
            }
        }
    }
    
    /**
     * In-place counterpart of srcToDestTransform, limited to database sources. A new run prepares
     * each table and records its state. A restart or rollback needs existing details for the id
     * and resumes only the steps whose saved exit status is not COMPLETED. Any failure other than
     * a validation error reverts the schema changes of the tables gathered so far.
     */
    public JobExecution inPlaceTransform(PolicyInfo<AbstractDataInfo> policy, boolean skipValidation,
            boolean restart, boolean centralConfigMode, boolean rollback) throws Exception
    {
        String profileId = policy.getId();
        ValidatorResult result = new ValidatorResult();
        cryptoConfig = configService.getConfig().getCrypto();
        if (cryptoConfig == null && configService.getConfig().getVae() != null)
        {
            cryptoConfig = configService.getConfig().getVae();
        }
        
        if (!skipValidation)
        {
            result = configValidator.validate(configService.getConfig(), PolicyUtil.hasCryptoOp(policy),
                    PolicyUtil.hasTokenizationOp(policy), PolicyUtil.hasDetokenizationOp(policy),
                    centralConfigMode);
            result.putAll(policyValidator.validate(policy, cryptoConfig, restart, centralConfigMode));
            
        }
        
        if (result.hasErrors())
        {
            MiscUtil.printValidationResult(result);
            throw new ValidationException(result.getErrorMessages());
        }
        
        // A rollback is treated like a restart: both need stored details for the id. Only a plain
        // new run is renamed on collision.
        if (!restart && !rollback)
        {
            if (policyValidator.isDuplicateId(profileId))
            {
                logger.warn("Duplicate policy id in policy. Replacing it with random UUID");
                profileId = profileId + "-" + UUID.randomUUID().toString();
                policy.setId(profileId);
            }
        }
        else
        {
            if (!policyValidator.isDuplicateId(profileId))
            {
                logger.error("Transformation details with id: {} not found", profileId);
                throw new BDTException("Transformation details with id: " + profileId + " not found");
            }
        }
        
        // Collects every table a step is built for, so cleanup can revert them on failure and the
        // profile can keep them afterwards.
        List<DatabaseTable> dbTables = new ArrayList<DatabaseTable>();
        JdbcDataRepository jdbcDataRepository = null;
        try
        {
            TransformationProfile profile = getTransformationProfile(profileId);
            if (profile == null)
            {
                profile = createEmptyTransformationProfile(profileId);
            }
            
            if (policy.getDataSource() != null)
            {
                saveDataSource(profileId, policy.getDataSource(), centralConfigMode);
            }
            
            DataRepository dataSource = profile.getDatasource();
            
            List<Step> steps = new ArrayList<Step>();
            JobParametersBuilder jobParametersBuilder = new JobParametersBuilder();
            String jobId = profileId;
            
            // A non-database source is rejected here, before any table is altered, so a failure at
            // this point leaves nothing to revert.
            if (!(dataSource instanceof JdbcDataRepository))
            {
                logger.error("In place transformation is supported only supported for databases.");
                throw new BDTException("In place transformation is supported only supported for databases.");
            }
            
            jdbcDataRepository = (JdbcDataRepository) dataSource;
            List<TableConfig> tables = policy.getTables();
            for (TableConfig table : tables)
            {
                
                DatabaseTable dbTable = null;
                TransformationExecutionContext transformationExecutionContext = null;
                if (!restart && !rollback)
                {
                    // Prepares the source table for in-place work. The returned table supplies the
                    // name and the order-by column that the execution context tracks.
                    dbTable = jdbcDataRepository.setupTableForInPlaceTransformation(table);
                    transformationExecutionContext = new TransformationExecutionContext(dbTable.getName(),
                            dbTable.getOrderByColumn());
                }
                else
                {
                    // The step name uses an empty destination part, matching
                    // createInPlaceTransformationStep. A step that never ran (null status) or that
                    // completed leaves dbTable null and is skipped below.
                    String stepName = createStepId(policy.getId(), table.getSourceTable(), "");
                    ExitStatus exitStatus = batchService.getStepExecutionStatus(jobId, stepName);
                    if (exitStatus != null && !ExitStatus.COMPLETED.equals(exitStatus))
                    {
                        dbTable = batchService.getSavedTableDetails(jobId, stepName);
                        long stepId = batchService.getStepId(jobId, stepName);
                        // Rebuilds the execution context from the saved table details and the
                        // earlier step's id. A null result means the saved state cannot be
                        // restored, and the call fails with ValidationException.
                        transformationExecutionContext = jdbcDataRepository.checkRestartState(dbTable, stepId);
                        if (transformationExecutionContext == null)
                        {
                            throw new ValidationException("Unable to restart transformation. Transformation "
                                    + jobId + " doesn't exists.");
                        }
                    }
                }
                List<String> targetcol = table.getTargetColumnNames();
                List<String> srccol = new ArrayList<String>();
                if (table.getTransformationColumnNames() != null)
                {
                    srccol = table.getTransformationColumnNames();
                }
                
                if (dbTable != null)
                {
                    // The rollback statements are printed for each table before its step is built,
                    // on new runs, restarts and rollbacks alike.
                    jdbcDataRepository.printRollbackStatements(table.getSourceTable(), dbTable);
                    int recordCount = dataSource.getRecordCount(table.getSourceTable());
                    dbTables.add(dbTable);
                    Step step = createInPlaceTransformationStep(policy, profileId, table, policy.getFpemode(),
                            policy.createBadRecordFile(), dataSource, recordCount, jobParametersBuilder,
                            dbTable, transformationExecutionContext, rollback, targetcol, srccol);
                    
                    steps.add(step);
                }
            }
            
            // The profile's tables follow step order.
            profile.setTables(dbTables);
            
            TransformationJobListener jobListener = new TransformationJobListener(
                    getJobType(restart, rollback));
            Job j = batchService.buildJob(jobId, steps, jobListener);
            JobExecution jobExecution = null;
            JobParameters jobParameters = jobParametersBuilder.toJobParameters();
            // Restart and rollback both restart the existing job in the same way and are told
            // apart by the listener's job type. Either one fails when no table is left to process.
            if (restart)
            {
                if (steps.isEmpty())
                {
                    throw new BDTException("Unable to restart transformation. Transformation " + jobId
                            + " already completed or doesn't exists.");
                }
                jobExecution = batchService.restartJob(j, jobParameters, true);
            }
            else if (rollback)
            {
                if (steps.isEmpty())
                {
                    throw new BDTException("Unable to rollback transformation. Transformation " + jobId
                            + " already completed or doesn't exists.");
                }
                jobExecution = batchService.restartJob(j, jobParameters, true);
            }
            else
            {
                // A new run stores its details with an empty log path, unlike the
                // source-to-destination path.
                jobExecution = batchService.runJob(j, jobParameters);
                if (jobExecution != null)
                {
                    logger.trace("Job execution started, job id: {}", jobExecution.getJobId());
                    long recordCount = dataSource.getRecordCount(policy.getTables());
                    TransformationDetailsInfo transformationDetailsInfo = new TransformationDetailsInfo(
                            policy.getId(), policy.getName(), policy.getDescription(),
                            UserService.getCurrentUsername(), recordCount, new TransformJobExecutionDetails(
                                    jobExecution.getJobInstance().getInstanceId()), "");
                    logger.trace("Add transformation details, id: {}", transformationDetailsInfo.getId());
                    transformationDetailsDao.addTransformationDetailsInfo(transformationDetailsInfo);
                }
            }
            if (jobExecution == null)
            {
                throw new VbtException("Error executing transform job.");
            }
            return jobExecution;
            
        }
        catch (ValidationException ve)
        {
            // Validation failures are not cleaned up, so any tables already prepared keep their
            // schema changes.
            logger.error("Validation errors: ");
            logger.error(ve.getMessage());
            throw ve;
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            // Every table collected so far is reverted, including tables loaded from saved state
            // on a restart or rollback.
            cleanup(jdbcDataRepository, dbTables);
            throw e;
        }
    }
    
    /**
     * Each table is reverted on its own and a failure is only logged, so one table that cannot be
     * reverted does not stop the others.
     */
    private void cleanup(JdbcDataRepository jdbcDataRepository, List<DatabaseTable> tables)
    {
        logger.debug("Rollback source table schema changes");
        if (tables != null && jdbcDataRepository != null)
        {
            for (DatabaseTable table : tables)
            {
                try
                {
                    jdbcDataRepository.revertSchemaChanges(table);
                }
                catch (Exception e)
                {
                    logger.error("Failed to revert source schema changes", e);
                }
            }
        }
        
    }
    
    /**
     * Builds the step that reads one database table and writes the results back into it. The
     * reader and writer both receive the prepared table and its execution context. Returns null
     * when the source's preconditions fail.
     */
    private Step createInPlaceTransformationStep(PolicyInfo<AbstractDataInfo> policy, String profileId,
            TableConfig tableConfig, FPEMode fpemode, boolean createBadRecordFile, DataRepository ds,
            int recordCount, JobParametersBuilder jobParametersBuilder, DatabaseTable table,
            TransformationExecutionContext tableState, boolean rollback, List<String> targetcol,
            List<String> srccol) throws Exception
    {
        
        ConfigInfo config = configService.getConfig();
        String stepId = createStepId(policy.getId(), tableConfig.getSourceTable(), "");
        JdbcDataRepository jdbcDataSource = (JdbcDataRepository) ds;
        
        if (jdbcDataSource.validatePreConditions(tableConfig))
        {
            
            CryptoService agent = null;
            if (PolicyUtil.hasCryptoOp(policy))
            {
                agent = CryptoServiceFactory.getCryptoService(config, policy.getFpemode());
            }
            
            VtsClient vtsClient = createVtsClient(policy, config);
            
            CustomStepExecutionDetails stepExecutionDetails = new CustomStepExecutionDetails();
            stepExecutionDetails.setCreateBadRecordFile(createBadRecordFile);
            AbstractFileInfo badFileInfo = null;
            if (createBadRecordFile)
            {
                String badFilepath = null;
                String sourceTabName = null;
                
                if (tableConfig.getSourceTable() != null)
                {
                    sourceTabName = tableConfig.getSourceTable().replaceAll(("\""), "");
                }
                
                badFilepath = Paths.get(
                        config.getOutputDirectory(),
                        generateFileName(policy.getName(), sourceTabName)
                        + ".failed")
                        .toString();
                // The in-place bad-record file is always comma-separated UTF-8 with a header row,
                // because the source is always a database here.
                badFileInfo = new FileDataInfo(badFilepath, ",", "", 0, true, true,
                        StandardCharsets.UTF_8.name());
                                
                stepExecutionDetails.setBadFileInfo(badFileInfo);
            }
            if (rollback)
            {
                // Replaced before the processor, reader and column checks are built, so all of
                // them use the reversed actions. The clone shares the action config objects, and
                // those are changed in place.
                tableConfig = cloneTableConfigForRollback(tableConfig);
            }
            
            // The fifth argument is true here and false in the source-to-destination builder, and
            // the destination is always treated as a database.
            RecordItemProcessor processor = new RecordItemProcessor(tableConfig, agent, vtsClient,
                    stepExecutionDetails, true, policy.getTrimSpaces(), true);
            processor.initializeLogger(logger);
            
            ItemReader<RecordItem> reader = jdbcDataSource.createItemReaderForInPlaceUpdate(table,
                    config.getBatchSize(), recordCount);
            BatchItemReader batchReader = null;
            
            int linesToSkip = jdbcDataSource.getLinesToSkip();
            // Unlike the source-to-destination reader, this wrapper also gets the in-place flag,
            // the table's execution context and the rollback flag.
            BatchItemStreamReader<RecordItemBatch<RecordItem>> batchItemStreamReader = new BatchItemStreamReader<RecordItemBatch<RecordItem>>(
                    (ItemStreamReader) reader, config.getBatchSize(), linesToSkip, true, tableState,
                    rollback);
            batchItemStreamReader.initializeLogger(logger);
            batchReader = batchItemStreamReader;
            Map<String, Object> writerParams = new HashMap<String, Object>();
            ItemWriter<RecordItem> writer = jdbcDataSource.createInplaceUpdateItemWriter(table, writerParams,
                    targetcol, srccol);
            
            BatchItemWriter<RecordItemBatch> batchWriter = null;
            if (writer instanceof ItemStreamWriter)
            {
                batchWriter = new BatchItemStreamWriter(
                        (ItemStreamWriter) writer);
            }
            else
            {
                BatchItemListWriter batchItemListWriter = new BatchItemListWriter(writer, jdbcDataSource, true,
                        tableState, rollback);
                batchItemListWriter.setCustomStepExecutionDetails(stepExecutionDetails);
                batchWriter = batchItemListWriter;
            }
            
            ValidatorResult result = policyValidator.validateColumnNames(tableConfig,
                    jdbcDataSource.getColumnnames(tableConfig.getSourceTable()), policy.isInPlaceUpdate());
            
            if (result.hasErrors())
            {
                MiscUtil.printValidationResult(result);
                throw new ValidationException(result.getErrorMessages());
            }
            else
            {
                // No destination repository exists in place, so column types are checked against
                // the source alone.
                ValidatorResult resultData = policyValidator.validateColumnTypes(tableConfig, ds, null);
                if (resultData.hasErrors())
                {
                    MiscUtil.printValidationResult(resultData);
                    throw new ValidationException(resultData.getErrorMessages());
                }
                
            }
            
            // Checks every policy table, not just this step's. A config with a source-column
            // action must name a target column. Its srcColumnAction must be remove, preserve or
            // empty, ignoring case, so Preserve is accepted.
            List<TableConfig> tables = policy.getTables();
            for (TableConfig tab : tables)
            {
                
                List<ColumnConfig<AbstractActionConfig>> cc = tab.getColumns();
                for (ColumnConfig<AbstractActionConfig> colConfig : cc)
                {
                    if (colConfig != null)
                    {
                        if (StringUtils.isEmpty(StringUtil.getUnEnclosedValue(colConfig.getTargetColName()))
                                && colConfig.getActualSrcColumnAction() != null)
                        {
                            throw new VbtException(
                                    "targetColName is not specfied, cannot modify the source column ");
                        }
                        if (!colConfig.getSrcColumnAction().equalsIgnoreCase("remove")
                                && !colConfig.getSrcColumnAction().equalsIgnoreCase("preserve")
                                && !colConfig.getSrcColumnAction().equalsIgnoreCase("empty"))
                        {
                            throw new VbtException("Value of srcColumnAction '"
                                    + colConfig.getSrcColumnAction() + "' is invalid");
                        }
                    }
                }
                
            }
            
            // Source and destination labels are both the source table, since the data is written
            // back where it was read.
            stepExecutionDetails.setSource(tableConfig.getSourceTable());
            
            stepExecutionDetails.setDestination(tableConfig.getSourceTable());
            stepExecutionDetails.setSourceCount(recordCount);
            
            return batchService.buildInPlaceTransformationStep(stepId, batchReader, processor,
                    batchWriter, stepExecutionDetails, table, tableState);
            
        }
        
        logger.error("Source or destination table doesn't exists");
        return null;
    }
    
    /**
     * Builds the table config a rollback runs with, so the processor undoes the original actions.
     * ENCRYPT and DECRYPT swap, with their encodings, and keep their target settings. TOKENIZE
     * and DETOKENIZE swap, but the clone gets a null target name, a null source-column action and
     * length 0. Table and schema names are re-parsed with a double quote as the qualifier.
     */
    private TableConfig cloneTableConfigForRollback(TableConfig tableConfig)
    {
        List<ColumnConfig<AbstractActionConfig>> columnListClone = new ArrayList<ColumnConfig<AbstractActionConfig>>();
        for (ColumnConfig<AbstractActionConfig> columnConfig : tableConfig.getColumns())
        {
            Action action = columnConfig.getAction();
            ColumnConfig<AbstractActionConfig> clone = null;
            switch (action)
            {
            case ENCRYPT:
            case DECRYPT:
                // The reversed action reads what the original wrote, so the encodings swap too.
                swapEncodings(columnConfig.getConfig().get(0));
                clone = new ColumnConfig(columnConfig.getName(), columnConfig.getTargetColName(),
                        columnConfig.getSrcColumnAction(), columnConfig.getTargetColLength(),
                        getReverseAction(action), columnConfig.getConfig());
                break;
            case TOKENIZE:
            case DETOKENIZE:
                clone = new ColumnConfig(columnConfig.getName(), null, null, 0, getReverseAction(action), columnConfig.getConfig());
                break;
            case REKEY:
                // A rekey must have exactly two configs. Each config's action is reversed in place
                // and their order is swapped. Example: [DECRYPT with old settings, ENCRYPT with
                // new] becomes [DECRYPT with new, ENCRYPT with old], while the column action stays
                // REKEY.
                List<AbstractActionConfig> configs = columnConfig.getConfig();
                if (configs.size() == 2)
                {
                    AbstractActionConfig config1 = configs.get(0);
                    config1.setAction(getReverseAction(config1.getAction()));
                    
                    AbstractActionConfig config2 = configs.get(1);
                    config2.setAction(getReverseAction(config2.getAction()));
                    
                    clone = new ColumnConfig(
                            columnConfig.getName(), columnConfig.getTargetColName(), columnConfig.getSrcColumnAction(),
                            columnConfig.getTargetColLength(), columnConfig.getAction(),
                            Arrays.asList(config2, config1));
                    
                }
                else
                {
                    throw new ValidationException("Unexpected rekey configuration.");
                }
                break;
            default:
                break;
            }
            columnListClone.add(clone);
        }
        // Table and schema names are parsed again with a double quote as the qualifier. The data
        // subset and the create-new and unique-key flags are copied unchanged.
        return new TableConfig(MiscUtil.extractTablename(tableConfig.getSourceTableName(), "\""),
                MiscUtil.extractTablename(tableConfig.getDestinationTableName(), "\""),
                MiscUtil.extractSchemaName(tableConfig.getSourceTableName(), "\""),
                MiscUtil.extractSchemaName(tableConfig.getDestinationTableName(), "\""),
                tableConfig.getDataSubset(), columnListClone, tableConfig.isCreateNew(),
                tableConfig.hasCreateUniqueKey());
    }
    
    /**
     * Swaps the input and output encodings of the config types that carry them (AES_CBC_PAD,
     * AES_CTR, DESede), in place.
     */
    private void swapEncodings(AbstractActionConfig config)
    {
        if (config instanceof AesCbcPadInfo)
        {
            AesCbcPadInfo c = (AesCbcPadInfo) config;
            ByteEncoding input = c.getInputEncoding();
            c.setInputEncoding(c.getOutputEncoding());
            c.setOutputEncoding(input);
        }
        else if (config instanceof AesCtrInfo)
        {
            AesCtrInfo c = (AesCtrInfo) config;
            ByteEncoding input = c.getInputEncoding();
            c.setInputEncoding(c.getOutputEncoding());
            c.setOutputEncoding(input);
        }
        else if (config instanceof DESedeInfo)
        {
            DESedeInfo c = (DESedeInfo) config;
            ByteEncoding input = c.getInputEncoding();
            c.setInputEncoding(c.getOutputEncoding());
            c.setOutputEncoding(input);
        }
    }
    
    /**
     * Only the four symmetric actions have a reverse. Any other action, including REKEY, gives
     * null.
     */
    private Action getReverseAction(Action action)
    {
        switch (action)
        {
        case ENCRYPT:
            return Action.DECRYPT;
        case DECRYPT:
            return Action.ENCRYPT;
        case TOKENIZE:
            return Action.DETOKENIZE;
        case DETOKENIZE:
            return Action.TOKENIZE;
        default:
            break;
        }
        return null;
    }
    
    /**
     * A VTS client is created only when the policy tokenizes or detokenizes, otherwise null is
     * returned. The stored password is Base64-decoded and decrypted, and username:password is
     * Base64-encoded into a Basic auth header. A decryption failure is logged only at trace level,
     * and the header is still set.
     */
    private VtsClient createVtsClient(PolicyInfo<AbstractDataInfo> policy, ConfigInfo config)
    {
        VtsClient vtsClient = null;
        if (PolicyUtil.hasTokenizationOp(policy) || PolicyUtil.hasDetokenizationOp(policy))
        {
            vtsClient = VtsClient.getVtsClient(config.getVts(), config.getThreadCount());
            String auth = "";
            try
            {
                auth = config.getVts().getUserName()
                        + ":"
                        + new String(DecryptionService.decrypt(Base64.decodeBase64(config.getVts()
                                .getPassword().getBytes())));
            }
            catch (Exception e)
            {
                logger.trace(e.getMessage(), e);
            }
            byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.UTF_8));
            String authHeader = "Basic " + new String(encodedAuth);
            vtsClient.setAuthHeader(authHeader);
        }
        return vtsClient;
    }
    
    /**
     * The total is the skip count plus the write count. Nothing is printed until the stored
     * details carry execution details.
     */
    private void printIntermediateDetails(TransformationDetailsInfo transformationDetailsInfo)
    {
        if (transformationDetailsInfo != null
                && transformationDetailsInfo.getExecutionDetails() != null)
        {
            logger.info("-------------------------Transformation {} intermediate summary----------------------",
                    transformationDetailsInfo.getId());
            
            logger.info("Success count: {}", transformationDetailsInfo.getExecutionDetails()
                    .getWriteCount());
            logger.info("Error count: {}", transformationDetailsInfo.getExecutionDetails().getSkipCount());
            logger.info("Total records processed: {}", transformationDetailsInfo.getExecutionDetails().getSkipCount()
                    + transformationDetailsInfo.getExecutionDetails().getWriteCount());
            logger.info("------------------------------------------------------------");
        }
    }
    
    /**
     * Prints the final counts and the run time, end time minus start time. The pattern has no hour
     * field, so minutes keep growing past 59: 75250 ms prints as 01:15:250.
     */
    private void printDetails(TransformationDetailsInfo transformationDetailsInfo)
    {
        
        if (transformationDetailsInfo != null)
        {
            logger.info("-------------------------Transformation {} completion Summary----------------------",
                    transformationDetailsInfo.getId());
            logger.info("Success count: {}", transformationDetailsInfo.getExecutionDetails()
                    .getWriteCount());
            logger.info("Error count: {}", transformationDetailsInfo.getExecutionDetails().getSkipCount());
            logger.info("Total records processed: {}", transformationDetailsInfo.getExecutionDetails()
                    .getSkipCount()
                    + transformationDetailsInfo.getExecutionDetails().getWriteCount());
            long totalTime = (transformationDetailsInfo.getExecutionDetails().getEndTime() - transformationDetailsInfo
                    .getExecutionDetails().getStartTime());
            logger.info("Time taken: {}", DurationFormatUtils.formatDuration(totalTime, "mm:ss:SSS"));
            logger.info("------------------------------------------------------------");
        }
        
    }
    
    /**
     * Restart takes precedence over rollback when both flags are set, and only the two false flags
     * give NEW.
     */
    private BatchUtil.JobType getJobType(boolean restart, boolean rollback)
    {
        if (restart)
        {
            return BatchUtil.JobType.RESTART;
        }
        else if (rollback)
        {
            return BatchUtil.JobType.ROLLBACK;
        }
        else
        {
            return BatchUtil.JobType.NEW;
        }
    }
}
