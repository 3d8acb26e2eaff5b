/*
 * Reads and writes fixed-length record files, where each column occupies a configured start and
 * end position within a record of fixed length, optionally followed by a line separator. Instances
 * come only from the static factory, which defaults the encoding to UTF-8. Column names come from
 * the first record when a header is declared and are cached in the parent after validation;
 * without a header they are generated as COLUMN0, COLUMN1 and so on. createItemReader configures a
 * FixedLengthItemReader and wraps it in a subset reader when the table config has a data subset.
 * createItemWriter points the parent's file path at a new timestamped file, or on restart at the
 * path saved in the job parameters. Record counts come from reading the file record by record and
 * leaving out the header.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.batch.file.FixedLengthItemReader;
import com.pelvofen.bdt.batch.file.FixedLengthLineMapper;
import com.pelvofen.bdt.batch.file.FixedLengthRecordLineAggregator;
import com.pelvofen.bdt.batch.file.subset.FilterEvaluater;
import com.pelvofen.bdt.batch.reader.FlatFileSubsetItemReader;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.data.ColumnPositionInfo;
import com.pelvofen.bdt.dto.policy.data.FixedLengthRecordFileInfo;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.FileUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.file.FlatFileItemWriter;
import org.springframework.batch.item.file.LineMapper;
import org.springframework.batch.item.file.separator.DefaultRecordSeparatorPolicy;
import org.springframework.core.io.Resource;

/**
 *
 * Fixed Length File data storage.
 */
public class FixedLengthFileDataRepository extends FileDataRepository {

    /**
     * Holds the same object the parent keeps as AbstractFileInfo, typed as fixed-length; it is
     * assigned by the factory after construction, so it is still null inside the constructor.
     */
    private FixedLengthRecordFileInfo fileInfo;

    private static final Logger logger = LoggerFactory.getLogger(FixedLengthFileDataRepository.class);

    /**
     *
     * @param fileInfo
     * @param directoryPath
     *            full path
     * @param type
     * @return the repository for the fixed length file
     */
    public static FixedLengthFileDataRepository getFileDataRepository(FixedLengthRecordFileInfo fileInfo,
            String directoryPath, DataRepositoryType type) {
        FixedLengthFileDataRepository repository = new FixedLengthFileDataRepository(fileInfo, directoryPath, type);
        repository.fileInfo = fileInfo;
        // The UTF-8 default is written into the passed file info object itself, so every later use
        // of it sees a non-empty encoding.
        if (StringUtils.isEmpty(repository.fileInfo.getEncoding())) {
            repository.fileInfo.setEncoding(StandardCharsets.UTF_8.name());
        }
        return repository;
    }

    /**
     * Constructor.
     *
     */
    private FixedLengthFileDataRepository(FixedLengthRecordFileInfo fileInfo, String directoryPath,
            DataRepositoryType type) {
        super(fileInfo, directoryPath, type);
    }

    /**
     * @return the fileInfo
     */
    public FixedLengthRecordFileInfo getFixedLengthFileInfo() {
        return fileInfo;
    }

    @Override
    public List<String> getTablenames() {
        return Arrays.asList("FILE");
    }

    @Override
    public List<String> getColumnnames(String tablename) {
        if (getColumnNames() == null) {
            // A null hasHeaderRow is treated as no header.
            if (fileInfo.hasHeaderRow() != null && fileInfo.hasHeaderRow()) {
                // parse and return the column names
                String headerLine = readHeaderRow();
                if (StringUtils.isNotEmpty(headerLine)) {

                    final String[] tokens = mapLine(headerLine);
                    // mapLine sizes its result by the position list, so this fails whenever that
                    // list and the policy column count disagree.
                    if (tokens.length != getFileInfo().getColumnCount()) {
                        throw new VbtException("Error parsing header row. Header row column count and policy column count doesn't match.");
                    }

                    // trim white spaces from column names
                    List<String> columnList = Arrays.asList(tokens).stream()
                            .map(s -> s == null ? null
                                    : StringUtil.getUnEnclosedValue(StringUtil.getProcessedValue(s.trim())))
                            .collect(Collectors.toList());
                    // duplicate check here
                    final int size = getFileInfo().getColumnCount();
                    // Names are trimmed and processed by StringUtil before the set is built, so
                    // names that differ only in surrounding spaces count as duplicates; a smaller
                    // set than the column count means a repeated name.
                    if (size != new HashSet<>(columnList).size()) {
                        throw new VbtException("Header row has duplicate column name.");
                    }
                    // Cached so later calls return without reading the file again.
                    setColumnnames(columnList);
                    return columnList;
                } else {
                    throw new VbtException("Failed to reader header row");
                }
            } else {
                // Generated names are zero-based and not cached, e.g. three columns give COLUMN0,
                // COLUMN1, COLUMN2.
                List<String> columnNames = new ArrayList<>();
                for (int i = 0; i < fileInfo.getColumnCount(); i++) {
                    columnNames.add("COLUMN" + i);
                }
                return columnNames;
            }
        } else {
            return getColumnNames();
        }
    }

    /**
     * Returns the header tokens as mapLine trims them, without the processing, count check,
     * duplicate check or caching done by getColumnnames; without a header it falls back to the
     * generated names.
     */
    public List<String> getColumnnamesCaseSensitive(String tablename) {
        if (fileInfo.hasHeaderRow() != null && fileInfo.hasHeaderRow()) {
            // parse and return the column names
            final String headerLine = readHeaderRow();
            if (StringUtils.isNotEmpty(headerLine)) {
                final String[] columns = mapLine(headerLine);
                return Arrays.asList(columns);
            } else {
                throw new VbtException("Failed to reader header row");
            }
        } else {
            return getColumnnames(tablename);
        }
    }

    /**
     * Each position's column index picks its array slot, so indexes must run from 0 to size minus
     * 1 without repeats. Example: header "ID   NAME " with positions (0, 0-5) and (1, 5-10) gives
     * ID and NAME; substring throws if a record is shorter than an end position.
     */
    private String[] mapLine(String headerLine) {
        List<ColumnPositionInfo> columnPositionInfos = fileInfo.getColumnPositionInfo();
        String[] values = new String[columnPositionInfos.size()];
        for (ColumnPositionInfo position : columnPositionInfos) {
            values[position.getColumn()] = headerLine.substring(position.getStart(), position.getEnd()).trim();
        }
        return values;
    }

    /**
     * The header is the first record-length characters after the BOM, not a text line. The
     * encoding detected from the file is used unless the policy names a charset that
     * Charset.isSupported accepts.
     */
    private String readHeaderRow() {
        try {
            final File inputFile = new File(getFilepath());
            String encoding = FileUtil.detectEncoding(inputFile);
            if (StringUtils.isNotEmpty(fileInfo.getEncoding())) {
                if (!Charset.isSupported(fileInfo.getEncoding())) {
                    logger.warn("Input file encoding specified in policy file is not supported. Detecting encoding from input file");
                } else {
                    encoding = fileInfo.getEncoding();
                }
            }

            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(inputFile), encoding))) {

                FileUtil.skipBom(br);
                char[] cbuf = new char[fileInfo.getRecordLength()];
                int count = br.read(cbuf);
                // End of file on the first read means there is no header; the exception is turned
                // into a VbtException by the catch below.
                if (count == -1) {
                    throw new Exception();
                }
                return new String(cbuf);
            }
        } catch (Exception e) {
            logger.error("Error while reading header row");
            throw new VbtException("Error reading header row", e);
        }
    }

    @Override
    public ItemReader<RecordItem> createItemReader(TableConfig tableConfig, int fetchSize, int maxItemCount) {
        FixedLengthItemReader<RecordItem> reader = new FixedLengthItemReader<>();
        Resource resource = getResourceLoader().getResource("file:" + getFilepath());
        reader.setResource(resource);
        int skipCount = 0;
        // With a header, one line is skipped and maxItemCount is raised by one alongside it.
        if (fileInfo.hasHeaderRow() != null && fileInfo.hasHeaderRow()) {
            maxItemCount++;
            skipCount = 1;
            reader.setLinesToSkip(1);
        }
        if (StringUtils.isNotEmpty(fileInfo.getEncoding())) {
            reader.setEncoding(fileInfo.getEncoding());
        } else {
            reader.setEncoding(StandardCharsets.UTF_8.name());
        }

        reader.setLineMapper(getLineMapper(fileInfo));
        reader.setRecordSeparatorPolicy(new DefaultRecordSeparatorPolicy());
        // No read position is stored in the execution context, so a restarted read begins from the
        // start of the file.
        reader.setSaveState(false);
        reader.setRecordLength(fileInfo.getRecordLength());
        reader.setLineSeparator(fileInfo.hasLineSeparator());
        reader.setMaxItemCount(maxItemCount);
        try {
            // On a configuration error the method returns null, so callers must handle a missing
            // reader.
            reader.afterPropertiesSet();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
        if (tableConfig.getDataSubset() != null) {
            // The offset replaces the skip count with header plus offset, e.g. a header and offset
            // 10 skip 11 lines; filtering is then done by the subset reader wrapping the delegate.
            if (tableConfig.getDataSubset().getOffset() > 0)
                reader.setLinesToSkip(skipCount + tableConfig.getDataSubset().getOffset());
            FilterEvaluater evaluater = new FilterEvaluater();
            evaluater.setSubsetInfo(tableConfig.getDataSubset());
            FlatFileSubsetItemReader subsetReader = new FlatFileSubsetItemReader();
            subsetReader.setDelegate(reader);
            subsetReader.setFilterEvaluater(evaluater);
            return subsetReader;

        }
        return reader;
    }

    private LineMapper<RecordItem> getLineMapper(FixedLengthRecordFileInfo fileDataInfo) {

        // May read and cache the header through getColumnnames, which throws if the header is
        // invalid.
        return new FixedLengthLineMapper(fileDataInfo.getColumnPositionInfo(),
                fileDataInfo.getColumnCount(), getColumnnames(""));
    }

    @Override
    public FlatFileItemWriter<RecordItem> createItemWriter(TableConfig tableConfig,
            Map<String, Object> params,
            boolean restart,
            List<String> dstColNames) {
        FlatFileItemWriter<RecordItem> writer = new FlatFileItemWriter();
        if (StringUtils.isNotEmpty(fileInfo.getEncoding())) {
            writer.setEncoding(fileInfo.getEncoding());
        } else {
            writer.setEncoding(StandardCharsets.UTF_8.name());
        }
        // On restart the path saved under output.file in params is reused and must be present;
        // otherwise a new timestamped path is generated and stored there so a restart can find it,
        // which requires params to be mutable.
        if (restart) {
            setFilepath((String) params.get("output.file"));
        } else {
            setFilepath(getAbsolutePath(getDirectoryPath(),
                    generateFileName(fileInfo.getFilepath(), tableConfig.getDestinationTable())));
            params.put("output.file", getFilepath());
        }
        Resource resource = getResourceLoader().getResource("file:" + getFilepath());
        // Without a separator, records are written back to back, matching how the reader splits
        // records by length.
        if (!fileInfo.hasLineSeparator()) {
            writer.setLineSeparator("");
        }

        writer.setResource(resource);
        // Spring Batch deletes the output file when no items were written; an existing file is
        // left in place, and on restart appending continues the earlier file.
        writer.setShouldDeleteIfEmpty(true);
        FixedLengthRecordLineAggregator fixLength = new FixedLengthRecordLineAggregator(fileInfo.getColumnPositionInfo());
        fixLength.setTableConfig(tableConfig);
        writer.setLineAggregator(fixLength);
        writer.setShouldDeleteIfExists(false);
        writer.setSaveState(false);
        if (restart) {
            writer.setAppendAllowed(true);
        }

        try {
            writer.afterPropertiesSet();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        return writer;
    }

    @Override
    public Boolean validatePreConditions(TableConfig tableConfig) {

        return true;
    }

    @Override
    public int getRecordCount(String table) {
        // The table name is ignored because the file holds a single data set.
        return countLines();
    }

    /**
     * With separators each line is a record; without them each read of record-length characters
     * counts as one. Example: 300 characters, record length 100 and a header give three reads and
     * a count of 2. The encoding is non-null because the factory sets a default.
     */
    private int countLines() {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(getFilepath()), fileInfo.getEncoding()))) {
            FileUtil.skipBom(br);
            int count = 0;
            char[] cbuf = new char[fileInfo.getRecordLength()];
            while (true) {
                // with line separators a record is one line, as the reader reads it
                int result = fileInfo.hasLineSeparator() ? (br.readLine() == null ? -1 : 1) : br.read(cbuf);
                if (result == -1)
                    break;
                count++;
            }
            if (fileInfo.hasHeaderRowWithNullCheck())
                count--;
            return count;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new VbtException(e);
        }
    }

    @Override
    public int getRecordCount(List<TableConfig> tables) {
        // Every table config refers to the same file, so the list is not consulted.
        return getRecordCount("");
    }

}
