/*
 * Writes objects to a delimited or fixed-length text file in one of two ways: write appends one
 * aggregated line per non-null record directly, and getWriter builds a configured Spring Batch
 * FlatFileItemWriter from a file description. The filepath field is state that both methods share.
 * getWriter sets it from the file info before it builds the resource, and write requires it to be
 * set before it runs. The encoding and line separator default to UTF-8 and the platform separator,
 * and only write uses them.
 */
package com.pelvofen.bdt.io;

import com.pelvofen.bdt.batch.file.FixedLengthRecordLineAggregator;
import com.pelvofen.bdt.batch.file.RecordLineAggregator;
import com.pelvofen.bdt.dto.policy.data.AbstractFileInfo;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.dto.policy.data.FixedLengthRecordFileInfo;
import com.pelvofen.bdt.exception.BDTException;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.file.FlatFileItemWriter;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.util.Assert;

public class FileRecordWriter<T> {

	private static final Logger logger = LoggerFactory.getLogger(FileRecordWriter.class);
	private String filepath;
	/**
	 * Charset name that write passes to Charset.forName, so an unknown name makes write fail with
	 * an unchecked exception instead of falling back.
	 */
	private String encoding = StandardCharsets.UTF_8.name();
	private String lineSeparator = System.lineSeparator();

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getLineSeparator() {
		return lineSeparator;
	}

	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}

	/**
	 * The stream is opened in append mode, so repeated calls add lines to the same file rather
	 * than replacing it. Null records are skipped. Each written record is followed by
	 * lineSeparator, so two records give line1, separator, line2, separator. This aggregator uses
	 * its no-argument constructor, whereas getWriter passes a delimiter and a qualifier.
	 */
	public void write(List<Object> records) throws BDTException {
		// Fails with IllegalArgumentException before any file is opened when no path has been set
		// through setFilepath or getWriter.
		Assert.notNull(filepath);
		RecordLineAggregator<Object> lineAggregator = new RecordLineAggregator<Object>();
		BufferedWriter bufferedWriter = null;
		try {
		    bufferedWriter = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(filepath, true),Charset.forName(encoding)));

		    for (Object record:records) {
		    	if (record != null) {
					try {
		   		     bufferedWriter.write(lineAggregator.aggregate(record));
		   		     bufferedWriter.write(lineSeparator);
					} catch (IOException e) {
						throw new BDTException("Error writing records to " + filepath, e);
					}
		    	}
		    }
		} catch (FileNotFoundException e) {
			// Logged and not rethrown, so the caller returns normally even though nothing was
			// written.
			logger.error(e.getMessage(), e); //FileNotFound should discard following records
		} finally {
	    	// Closing flushes the buffered lines, so a write error can first appear here and is
	    	// wrapped in BDTException.
	    	if (bufferedWriter != null){
	    		try {
	    			bufferedWriter.close();
	    		} catch (IOException e) {
	    			throw new BDTException("Error writing records to " + filepath, e);
	    		}
	    	}  
		}
	}

	/**
	 * Builds and initialises a writer for the two supported file-info subtypes. Any other subtype,
	 * or null, reaches the BDTException at the end, because instanceof is false for null. Both
	 * branches overwrite this instance's filepath as a side effect, load the file through a file:
	 * resource, keep existing content, delete the output when nothing was written, and turn off
	 * restart state.
	 */
	public FlatFileItemWriter<Object> getWriter (AbstractFileInfo fileInfo) throws Exception {
		if (fileInfo instanceof FileDataInfo) {
			 FileDataInfo csvFileInfo = (FileDataInfo)fileInfo;
			 FlatFileItemWriter<Object> writer = new FlatFileItemWriter<Object>();
			 // A null or empty encoding falls back to UTF-8.
			 if (StringUtils.isNotEmpty(fileInfo.getEncoding())){
				writer.setEncoding(fileInfo.getEncoding());
			 }
			 else {
				writer.setEncoding(StandardCharsets.UTF_8.name());
			 }
			 this.setFilepath(fileInfo.getFilepath());
			 ResourceLoader resourceLoader = new FileSystemResourceLoader();
			 Resource resource =  resourceLoader.getResource("file:" + this.getFilepath());
			 writer.setResource(resource);
			 writer.setShouldDeleteIfEmpty(true);
			 // A missing delimiter or qualifier defaults to a comma and a double quote, so a
			 // policy without either gives comma-separated, double-quoted output.
			 writer.setLineAggregator(new RecordLineAggregator<Object>(
					 (csvFileInfo.getDelimiter() != null)?csvFileInfo.getDelimiter():",",
				     (csvFileInfo.getQualifier() != null)?csvFileInfo.getQualifier():"\""
					 ));

			 writer.setShouldDeleteIfExists(false);
			 writer.setSaveState(false);
			 
			 // Runs after every setter so that validation sees the final configuration.
			 writer.afterPropertiesSet();
			 return writer;
		}
		else if (fileInfo instanceof FixedLengthRecordFileInfo) {
			FixedLengthRecordFileInfo fixedFileInfo = (FixedLengthRecordFileInfo)fileInfo;
			FlatFileItemWriter<Object> writer = new FlatFileItemWriter<Object>();
			if (StringUtils.isNotEmpty(fileInfo.getEncoding())){
				writer.setEncoding(fileInfo.getEncoding());
			}
			else {
				writer.setEncoding(StandardCharsets.UTF_8.name());
			}
			setFilepath(fixedFileInfo.getFilepath());
			ResourceLoader resourceLoader = new FileSystemResourceLoader();
			Resource resource =  resourceLoader.getResource("file:" + getFilepath());
			// Without a separator, records are written back to back, so each record's extent in
			// the file comes only from the column positions.
			if (!fixedFileInfo.hasLineSeparator()){
				writer.setLineSeparator(""); //Replaces line separator, newline or carriage return
			}
			writer.setResource(resource);
			writer.setShouldDeleteIfEmpty(true);
			writer.setLineAggregator(new FixedLengthRecordLineAggregator<Object>(
					fixedFileInfo.getColumnPositionInfo()));

			writer.setShouldDeleteIfExists(false);
			writer.setSaveState(false);
			
			writer.afterPropertiesSet();
			return writer;

		}
		throw new BDTException("FileInfo instance type not supported");
		
	}
}
