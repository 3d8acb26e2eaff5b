/*
 * Presents one delimited text file as a repository with a single table named "FILE". Column names
 * come from the file's header row when the policy says it has one, and are generated otherwise.
 * createItemReader and createItemWriter build Spring Batch flat-file readers and writers. Both use
 * the line splitting and encoding chosen from FileDataInfo. The writer records the output path in
 * the shared params map so that a restarted run appends to the same file. getRecordCount counts
 * the file's lines once and keeps the result.
 */
package com.pelvofen.bdt.data;

import com.pelvofen.bdt.batch.file.BlankLineRecordSeparatorPolicy;
import com.pelvofen.bdt.batch.file.DelimitedLineMapper;
import com.pelvofen.bdt.batch.file.EscapeInputLineMapper;
import com.pelvofen.bdt.batch.file.RecordItemLineMapper;
import com.pelvofen.bdt.batch.file.RecordLineAggregator;
import com.pelvofen.bdt.batch.file.TextQualifierLineMapper;
import com.pelvofen.bdt.batch.file.subset.FilterEvaluater;
import com.pelvofen.bdt.batch.reader.FlatFileSubsetItemReader;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.record.modal.RecordItem;
import com.pelvofen.bdt.util.FileUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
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
import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.batch.item.file.FlatFileItemWriter;
import org.springframework.batch.item.file.LineMapper;
import org.springframework.batch.item.file.transform.LineAggregator;
import org.springframework.core.io.Resource;

public class CSVFileDataRepository extends FileDataRepository {

	/**
	 * Set by the factory after construction, with its encoding already defaulted. Every read,
	 * write and count takes its settings from here.
	 */
	private FileDataInfo fileInfo;
	/**
	 * Null until the first successful count. It is volatile so the double-checked locking in
	 * getRecordCount sees a value written by another thread.
	 */
	private volatile Integer recordCount = null;

	private static final Logger logger = LoggerFactory.getLogger(FileDataRepository.class);

	/**
	 * The constructor is private, so this factory is the way to create the repository.
	 */
	public static FileDataRepository getFileDataRepository(FileDataInfo fileInfo, String directoryPath,
			DataRepositoryType type) {
		CSVFileDataRepository repository = new CSVFileDataRepository(fileInfo, directoryPath, type);

		// Defaults a missing or empty encoding to UTF-8 before the info is stored. Later readers,
		// writers and the line count can then pass fileInfo's encoding on directly.
		if (StringUtils.isNotEmpty(fileInfo.getEncoding())) {
			fileInfo.setEncoding(fileInfo.getEncoding());
		} else {
			fileInfo.setEncoding(StandardCharsets.UTF_8.name());
		}
		repository.fileInfo = fileInfo;
		
		return repository;
	}

	private CSVFileDataRepository(FileDataInfo fileInfo, String directoryPath, DataRepositoryType type) {
		super(fileInfo, directoryPath, type);
	}

	@Override
	public FileDataInfo getFileInfo() {
		return fileInfo;
	}

	@Override
	public List<String> getTablenames() {
		return Arrays.asList(new String[] { "FILE" });
	}

	@Override
	public List<String> getColumnnames(String tablename) {

		// Names stored earlier through setColumnnames are returned at once. Only the header-row
		// path stores them; generated names are rebuilt on each call.
		if (getColumnNames() == null) {
			if (fileInfo.hasHeaderRow() != null && fileInfo.hasHeaderRow()) {
				String headerLine = readHeaderRow();
				if (StringUtils.isNotEmpty(headerLine)) {
					String[] columns = parseHeaderRow(headerLine);
					// The header must split into exactly the policy's column count. A policy count
					// of 4 with a three-field header such as "a,b,c" throws here.
					if (columns.length != getFileInfo().getColumnCount()) {
						throw new VbtException(
								"Error parsing header row. Header row column count and policy column count doesn't match.");
					}

					// Each name is trimmed, processed and unenclosed, and null entries stay null.
					// The result is the form that is compared and stored.
					List<String> columnList = Arrays.asList(columns).stream()
							.map(s -> s == null ? null : StringUtil.getUnEnclosedValue(StringUtil.getProcessedValue(s.trim())))
							.collect(Collectors.toList());

					// Duplicates shrink the set. For example, "id,name,id" with a count of 3 gives
					// a set of size 2, which throws.
					if (getFileInfo().getColumnCount() != new HashSet<>(columnList).size()) {
						throw new VbtException("Header row has duplicate column name.");
					}
					setColumnnames(columnList);
					return columnList;
				} else {
					throw new VbtException("Failed to reader header row");
				}
			} else {
				List<String> columnNames = new ArrayList<>();
				for (int i = 0; i < fileInfo.getColumnCount(); i++) {
					// Names are zero-based, so a column count of 3 gives COLUMN0, COLUMN1 and
					// COLUMN2.
					columnNames.add("COLUMN" + i);
				}
				return columnNames;
			}
		}
		return getColumnNames();
	}

	/**
	 * Returns the header fields exactly as split, with no trimming, unenclosing, count check or
	 * duplicate check. Without a header row it falls back to getColumnnames.
	 */
	public List<String> getColumnnamesCaseSensitive(String tablename) {
		if (fileInfo.hasHeaderRow() != null && fileInfo.hasHeaderRow()) {
			String headerLine = readHeaderRow();
			if (StringUtils.isNotEmpty(headerLine)) {
				String[] columns = parseHeaderRow(headerLine);
				List<String> columnList = null;
				if (columns != null) {
					columnList = Arrays.asList(columns);
				}
				return columnList;
			} else {
				throw new VbtException("Failed to reader header row");
			}
		} else {
			return getColumnnames(tablename);
		}
	}

	/**
	 * Splits the header row with the same precedence as getLineMapper: unescaping input first,
	 * then a non-empty qualifier, then a plain delimiter. Header and data rows therefore split
	 * alike. No column names are passed because only the split fields are needed.
	 */
	private String[] parseHeaderRow(String line) {
		FileDataInfo fileDataInfo = getFileInfo();
		if (fileDataInfo.isUnescapeInput()) {
			EscapeInputLineMapper lineMapper = new EscapeInputLineMapper(fileDataInfo.getDelimiter(),
					fileDataInfo.getQualifier(), fileDataInfo.getColumnCount(), null);
			return lineMapper.split(line);
		} else {
			if (StringUtils.isNotEmpty(fileDataInfo.getQualifier())) {
				TextQualifierLineMapper lineMapper = new TextQualifierLineMapper(fileDataInfo.getDelimiter(),
						fileDataInfo.getColumnCount(), null, fileDataInfo.getQualifier());
				return lineMapper.split(line);
			} else {
				DelimitedLineMapper lineMapper = new DelimitedLineMapper(fileDataInfo.getDelimiter(),
						fileDataInfo.getColumnCount(), null);
				return lineMapper.split(line);
			}
		}
	}

	/**
	 * Uses the policy encoding when the JVM supports it, and otherwise the encoding detected from
	 * the file. Returns the first line that is not zero-length, or null when the file has no such
	 * line. Any failure is rethrown as VbtException.
	 */
	private String readHeaderRow() {
		try {
			File inputFile = new File(getFilepath());
			String encoding = FileUtil.detectEncoding(inputFile);
			if (StringUtils.isNotEmpty(fileInfo.getEncoding())) {
				if (!Charset.isSupported(fileInfo.getEncoding())) {
					logger.warn(
							"Input file encoding specified in policy file is not supported. Detecting encoding from input file");
				} else {
					encoding = fileInfo.getEncoding();
				}
			}

			try (BufferedReader br = new BufferedReader(
					new InputStreamReader(new FileInputStream(inputFile), encoding))) {
				FileUtil.skipBom(br);
				String line = br.readLine();
				// Only zero-length lines are skipped. A line holding just spaces is returned as
				// the header.
				while (line != null && line.length() == 0) {
					// skip empty lines
					line = br.readLine();
				}
				return line;
			}
		} catch (Exception e) {
			logger.error("Error while reading header row");
			throw new VbtException("Error reading header row", e);
		}
	}

	/**
	 * Returns null when the reader fails validation, so callers must handle a missing reader.
	 */
	@Override
	public ItemReader<RecordItem> createItemReader(final TableConfig tableConfig, final int fetchSize, int maxItemCount) {
		FlatFileItemReader<RecordItem> reader = new FlatFileItemReader<RecordItem>();

		if (StringUtils.isNotEmpty(fileInfo.getEncoding())) {
			reader.setEncoding(fileInfo.getEncoding());
		} else {
			reader.setEncoding(StandardCharsets.UTF_8.name());
		}

		Resource resource = getResourceLoader().getResource("file:" + getFilepath());
		reader.setResource(resource);

		int skipCount = 0;
		// With a header row the reader skips one line and the item cap grows by one. For example,
		// a limit of 100 becomes setMaxItemCount(101).
		if (fileInfo.hasHeaderRow() != null && fileInfo.hasHeaderRow()) {
			maxItemCount = maxItemCount + 1;
			skipCount = 1;
			reader.setLinesToSkip(1);
		}

		reader.setLineMapper(getLineMapper(fileInfo));
		reader.setRecordSeparatorPolicy(new BlankLineRecordSeparatorPolicy());

		// No read position is saved to the execution context, so the reader cannot resume from an
		// earlier position.
		reader.setSaveState(false);
		reader.setMaxItemCount(maxItemCount);

		try {
			reader.afterPropertiesSet();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}

		if (tableConfig.getDataSubset() != null) {
			// The offset adds to the header skip. A header row plus an offset of 10 skips 11
			// lines. An offset of zero or less leaves the skip as set above.
			if (tableConfig.getDataSubset().getOffset() > 0) {
				reader.setLinesToSkip(skipCount + tableConfig.getDataSubset().getOffset());
			}

			FilterEvaluater evaluater = new FilterEvaluater();
			evaluater.setSubsetInfo(tableConfig.getDataSubset());

			// The flat-file reader is wrapped so that each record passes through a FilterEvaluater
			// holding the subset settings.
			FlatFileSubsetItemReader subsetReader = new FlatFileSubsetItemReader();
			subsetReader.setDelegate(reader);
			subsetReader.setFilterEvaluater(evaluater);
			return subsetReader;
		}

		return reader;
	}

	/**
	 * Each branch passes the names from getColumnnames so mapped records carry them. When the file
	 * has a header and no names are stored yet, this reads the file's first line.
	 */
	private LineMapper<RecordItem> getLineMapper(FileDataInfo fileDataInfo) {
		RecordItemLineMapper lineMapper = null;

		if (fileDataInfo.isUnescapeInput()) {
			lineMapper = new EscapeInputLineMapper(fileDataInfo.getDelimiter(), fileDataInfo.getQualifier(),
					fileDataInfo.getColumnCount(), getColumnnames(null));
		} else {
			if (StringUtils.isNotEmpty(fileDataInfo.getQualifier())) {
				lineMapper = new TextQualifierLineMapper(fileDataInfo.getDelimiter(), fileDataInfo.getColumnCount(),
						getColumnnames(null), fileDataInfo.getQualifier());
			} else {
				lineMapper = new DelimitedLineMapper(fileDataInfo.getDelimiter(), fileDataInfo.getColumnCount(),
						getColumnnames(null));
			}
		}
		return lineMapper;
	}

	@Override
	public FlatFileItemWriter<RecordItem> createItemWriter(TableConfig tableConfig, Map<String, Object> params, boolean restart, List<String> srcColumns) {
		FlatFileItemWriter<RecordItem> writer = new FlatFileItemWriter<RecordItem>();

		if (StringUtils.isNotEmpty(fileInfo.getEncoding())) {
			writer.setEncoding(fileInfo.getEncoding());
		} else {
			writer.setEncoding(StandardCharsets.UTF_8.name());
		}

		String filePath = fileInfo.getFilepath();
		// On restart the writer appends to the path saved in params under "output.file" by the
		// earlier run. Otherwise a new name is generated in the directory and saved there for any
		// later restart.
		if(restart) {
			writer.setAppendAllowed(true);
			filePath = (String) params.get("output.file");
		} else {
			filePath = getAbsolutePath(getDirectoryPath(), generateFileName(fileInfo.getFilepath(), tableConfig.getDestinationTable()));
			params.put("output.file", filePath);
		}
		
		// From here, getFilepath on this repository refers to the output file.
		setFilepath(filePath);
		Resource resource = getResourceLoader().getResource("file:" + getFilepath());
		writer.setResource(resource);

		// Spring removes the output file when no items were written. An existing file is kept on
		// open, which lets a restart append to it.
		writer.setShouldDeleteIfEmpty(true);
		// The delimiter defaults to a comma and the qualifier to a double quote when the policy
		// leaves them null.
		writer.setLineAggregator(getLineAggregator(fileInfo.getDelimiter() != null ? fileInfo.getDelimiter() : ",", fileInfo.getQualifier() != null ? fileInfo.getQualifier() : "\""));
		writer.setShouldDeleteIfExists(false);
		writer.setSaveState(false);

		try {
			writer.afterPropertiesSet();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}

		return writer;
	}

	private LineAggregator<RecordItem> getLineAggregator(String delimiter, String qualifier) {
		return new RecordLineAggregator<RecordItem>(delimiter, qualifier);
	}
	
	/**
	 * Double-checked locking counts the lines at most once. For example, 101 lines with a header
	 * row give 100. Only a positive line count is kept. A missing path, an absent file, an empty
	 * file or a read error returns -1 uncached, so a later call tries again. The table argument is
	 * ignored.
	 */
	@Override
	public int getRecordCount(final String table) {
		if (recordCount == null) {
			synchronized (this) {
				if (recordCount == null) {
					LineNumberReader lnr = null;
					try {
						if (getFilepath() != null) {
							File f = new File(getFilepath());
							if (f.exists()) {
								lnr = new LineNumberReader(
										new InputStreamReader(new FileInputStream(f), fileInfo.getEncoding()));
								// readLine also counts a last line without a line break, which skip
								// does not on older Java runtimes such as Java 8. An empty file has
								// no line and falls through to -1.
								while (lnr.readLine() != null) {
									// counts the lines
								}
								// After every line has been read, getLineNumber equals the number
								// of lines in the file.
								if (lnr.getLineNumber() > 0) {
									int count = lnr.getLineNumber();
									if (fileInfo.hasHeaderRowWithNullCheck()) {
										count = count - 1;
									}
									recordCount = count;
									return recordCount;
								}
							}
						}
						return -1;
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					} finally {
						// The reader is closed on every path, including the early return of the
						// count.
						if (lnr != null) {
							try {
								lnr.close();
							} catch (IOException e) {
								logger.warn(e.getMessage(), e);
							}
						}
					}
					return -1;
				}
				return recordCount;
			}
		}

		return recordCount;
	}

	@Override
	public int getRecordCount(final List<TableConfig> tables) {
		// The file is a single table, so every table list gives the same count.
		return getRecordCount("");
	}

}
