/*
 * Base for repositories backed by one flat file. It resolves the configured file name against a
 * directory at construction, reports a single pseudo-table named FILE, and leaves column
 * discovery, reading and writing to subclasses. testConnection checks that the input file exists
 * for a SOURCE repository and that the output directory exists for any other type.
 * generateFileName builds timestamped output names, and the file path stays settable so subclasses
 * can point it at a generated or restarted output file. The JDBC connection and transaction
 * manager are null, since no database is involved.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.batch.listener.CustomStepExecutionDetails;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.data.AbstractFileInfo;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.transform.dto.DataRepositoryConnectionResult;
import com.pelvofen.bdt.util.DateUtil;

import java.nio.file.Paths;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.file.FlatFileItemWriter;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 *
 * File based data storage.
 */
public abstract class FileDataRepository implements DataRepository {

    private ResourceLoader resourceLoader;
    private CustomStepExecutionDetails stepExecutionDetails;
    /**
     * Null until a subclass calls setColumnnames; the fixed-length subclass treats null as not yet
     * read from the header.
     */
    private List<String> columnNames;
    private String directoryPath;
    private DataRepositoryType type;

    public AbstractFileInfo getFileInfo() {
        return fileInfo;
    }

    public String getFilepath() {
        return filepath;
    }

    /**
     * Starts as the directory joined with the configured name and is replaced through setFilepath
     * when a writer picks its output file.
     */
    private String filepath;
    private AbstractFileInfo fileInfo;

    /**
     * @return the resourceLoader
     */
    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }
    
    
    public List<String> getColumnNames() {
        return columnNames;
    }

    protected void setColumnnames(List<String> columnNames) {
        this.columnNames = columnNames;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }

    protected void setFilepath(String absolutePath) {
        this.filepath = absolutePath;
    }

    private static final Logger logger = LoggerFactory.getLogger(FileDataRepository.class);

    /**
     * Constructor.
     *
     */
    protected FileDataRepository(AbstractFileInfo fileInfo, String directoryPath, DataRepositoryType type) {
        this.fileInfo = fileInfo;
        this.directoryPath = directoryPath;
        this.type = type;
        resourceLoader = new FileSystemResourceLoader();
        // Double quotes are stripped from the configured name before it is joined to the
        // directory.
        filepath = getAbsolutePath(directoryPath, fileInfo.getFilepath());

    }

    /**
     * @return the stepExecutionDetails
     */
    public CustomStepExecutionDetails getStepExecutionDetails() {
        return stepExecutionDetails;
    }

    /**
     * @param stepExecutionDetails
     *            the stepExecutionDetails to set
     */
    public void setStepExecutionDetails(CustomStepExecutionDetails stepExecutionDetails) {
        this.stepExecutionDetails = stepExecutionDetails;
    }

    /**
     * @return the type
     */
    public DataRepositoryType getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(DataRepositoryType type) {
        this.type = type;
    }

    @Override
    public List<String> getTablenames() {

        // A file has one data set, named FILE here; generateFileName treats that name as no
        // destination.
        return Arrays.asList("FILE");
    }

    @Override
    public abstract List<String> getColumnnames(String tableName);

    @Override
    public abstract ItemReader<RecordItem> createItemReader(TableConfig tableConfig, int fetchSize, int maxItemCount);

    @Override
    public abstract FlatFileItemWriter<RecordItem> createItemWriter(TableConfig tableConfig,
            Map<String, Object> params, boolean restart, List<String> dstColNames);

    /**
     * Inserts the destination table and a timestamp formatted as yyyy-MM-dd.HH.mm.ss.SSS before
     * the last dot, e.g. data.csv with ORDERS gives dataORDERS-<timestamp>.csv; without a dot they
     * are appended. A null path is returned as null.
     */
    protected String generateFileName(String filepath, String destinationTable) {
        if (filepath != null) {
            String timestamp = DateUtil.format(new Date(), "yyyy-MM-dd.HH.mm.ss.SSS");
            // An empty destination or FILE adds nothing, so the name is just base, dash and
            // timestamp.
            if (StringUtils.isEmpty(destinationTable) || "FILE".equalsIgnoreCase(destinationTable)) {
                destinationTable = "";
            }
            int index = filepath.lastIndexOf(".");
            if (index == -1) {
                return (filepath.concat(destinationTable)).concat("-").concat(timestamp);
            }

            return filepath.substring(0, index).concat(destinationTable).concat("-").concat(timestamp)
                    .concat(".").concat(filepath.substring(index + 1, filepath.length()));

        }
        return filepath;
    }

    @Override
    public Boolean validatePreConditions(TableConfig dataConfig) {
        return true;
    }

    /**
     * Every double quote is removed from the file name, not only enclosing ones, before the parts
     * are joined with Paths.get.
     */
    protected static String  getAbsolutePath(String directory, String filename) {
        String filenm = null;
        if (filename != null) {
            filenm = filename.replaceAll("\"", "");
        }

        return Paths.get(directory, filenm).toString();
    }

    @Override
    public DataRepositoryConnectionResult testConnection() {
        DataRepositoryConnectionResult result = new DataRepositoryConnectionResult();
        // A source needs the input file itself; any other type only needs the output directory,
        // which must exist and be a directory.
        if (getType() == DataRepositoryType.SOURCE) {
            try {
                String filepath = getFilepath();
                Resource resource = resourceLoader.getResource("file:" + filepath);
                if (resource.getFile().exists()) {
                    result.setMessage("Connection successful");
                    result.setStatus("Success");
                } else {
                    result.setMessage("File doesn't exists");
                    result.setStatus("Error");
                    logger.debug("Source file not found. File path {}", filepath);
                }
            } catch (Exception e) {
                result.setMessage(e.getMessage());
                result.setStatus("Error");
                logger.error(e.getMessage(), e);
            }
        } else {
            try {
                Resource resource = resourceLoader.getResource("file:" + this.getDirectoryPath());
                if (resource.getFile().exists() && resource.getFile().isDirectory()) {
                    result.setMessage("Connection successful");
                    result.setStatus("Success");
                } else {
                    result.setMessage("Output directory doesn't exists");
                    result.setStatus("Error");
                    logger.debug("Output directory not found. Directory path {}", directoryPath);
                }
            } catch (Exception e) {
                result.setMessage(e.getMessage());
                result.setStatus("Error");
                logger.error(e.getMessage(), e);
            }
        }

        return result;
    }

    @Override
    public Connection getConnection() {
        // Files have no JDBC connection, so callers get null.
        return null;
    }

    @Override
    public DataSourceTransactionManager getTransactionManager() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.pelvofen.bdt.data.DataRepository#getLinesToSkip()
     */
    @Override
    public int getLinesToSkip() {
        // One line is skipped when the file info reports a header row, otherwise none.
        return fileInfo.hasHeaderRowWithNullCheck() ? 1 : 0 ;
    }


}
