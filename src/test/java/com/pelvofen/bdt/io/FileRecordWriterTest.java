package com.pelvofen.bdt.io;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvofen.bdt.exception.BDTException;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Records that cannot be written to the file are reported to the caller.
 */
public class FileRecordWriterTest {

    /** /dev/full fails every write as a full disk does. */
    @Test
    public void writeErrorOnFullDiskIsThrown() {
        FileRecordWriter<Object> writer = new FileRecordWriter<>();
        writer.setFilepath("/dev/full");
        assertThrows(BDTException.class, () -> writer.write(Collections.singletonList("1,4111111111111111")));
    }
}
