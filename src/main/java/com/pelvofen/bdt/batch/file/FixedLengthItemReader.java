package com.pelvofen.bdt.batch.file;

import com.pelvofen.bdt.util.FileUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.springframework.batch.item.file.BufferedReaderFactory;
import org.springframework.batch.item.file.DefaultBufferedReaderFactory;
import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * Reads a fixed-length record file. With a line separator each line is a record, as in
 * FlatFileItemReader. Without one the file is a single stream of records of recordLength
 * characters each, and every such chunk is handed on as one "line", so lines to skip, the line
 * mapper and line numbers all count records.
 */
public class FixedLengthItemReader<T> extends FlatFileItemReader<T> {

    private int recordLength;
    private boolean lineSeparator = true;

    /**
     * Length of one record in characters, not counting any line separator.
     */
    public void setRecordLength(int recordLength) {
        this.recordLength = recordLength;
    }

    /**
     * True (the default) when records are separated by line breaks.
     */
    public void setLineSeparator(boolean lineSeparator) {
        this.lineSeparator = lineSeparator;
        if (lineSeparator) {
            setBufferedReaderFactory(new DefaultBufferedReaderFactory());
        } else {
            setBufferedReaderFactory(new RecordReaderFactory());
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        if (!lineSeparator) {
            Assert.isTrue(recordLength > 0, "Record length must be greater than 0 for files without line separator");
        }
    }

    /**
     * Opens the resource with the given encoding and skips a leading byte order mark, which would
     * otherwise shift every record by one character.
     */
    private class RecordReaderFactory implements BufferedReaderFactory {

        @Override
        public BufferedReader create(Resource resource, String encoding) throws IOException {
            RecordReader reader = new RecordReader(new InputStreamReader(resource.getInputStream(), encoding), recordLength);
            FileUtil.skipBom(reader);
            return reader;
        }
    }

    /**
     * readLine returns the next recordLength characters, or fewer at the end of the file. Line
     * break characters are part of the data, except that a short last chunk made only of line
     * breaks (a file ending in a newline) ends the input.
     */
    private static class RecordReader extends BufferedReader {

        private final int recordLength;

        RecordReader(Reader in, int recordLength) {
            super(in);
            this.recordLength = recordLength;
        }

        @Override
        public String readLine() throws IOException {
            char[] buffer = new char[recordLength];
            int count = 0;
            while (count < recordLength) {
                int read = read(buffer, count, recordLength - count);
                if (read == -1) {
                    break;
                }
                count += read;
            }
            if (count == 0) {
                return null;
            }
            String record = new String(buffer, 0, count);
            if (count < recordLength && record.replace("\r", "").replace("\n", "").isEmpty()) {
                return null;
            }
            return record;
        }
    }

}
