package com.pelvofen.bdt.batch.listener;

import java.io.IOException;
import java.io.Writer;

import org.springframework.batch.item.file.FlatFileHeaderCallback;
import org.springframework.batch.item.file.LineCallbackHandler;

/**
 * Copies the source file's header line to the output file. Registered as the reader's
 * skipped-lines callback it keeps the first skipped line; registered as the writer's header
 * callback it writes that line. The reader must be opened before the writer.
 */
public class HeaderCopyCallback implements LineCallbackHandler, FlatFileHeaderCallback {

    private volatile String header;

    /**
     * Only the first skipped line is the header. Lines skipped after it, for example by a data
     * subset offset, are records and are not kept.
     */
    @Override
    public void handleLine(String line) {
        if (header == null) {
            header = line;
        }
    }

    /**
     * Writes nothing when no header line was read; the writer still ends the header with a line
     * separator.
     */
    @Override
    public void writeHeader(Writer writer) throws IOException {
        if (header != null) {
            writer.write(header);
        }
    }

}
