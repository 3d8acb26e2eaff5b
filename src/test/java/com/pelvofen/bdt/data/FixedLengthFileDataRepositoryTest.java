/*
 * Checks that the fixed-length source reader stops at the record count passed to createItemReader.
 * The test writes three records, builds a SOURCE FixedLengthFileDataRepository over the temporary
 * directory, and asks it for a reader for table FILE. It then opens the reader, reads until null,
 * closes it and counts the records.
 */
package com.pelvofen.bdt.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.dto.policy.data.ColumnPositionInfo;
import com.pelvofen.bdt.dto.policy.data.FixedLengthRecordFileInfo;
import com.pelvofen.bdt.record.modal.RecordItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemStreamReader;

/**
 * The fixed-length item reader, as the transformation step asks for it.
 */
public class FixedLengthFileDataRepositoryTest {

    @TempDir
    Path dir;

    /** The reader stops at the record count it is given. */
    @Test
    public void readerStopsAtMaxItemCount() throws Exception {
        // Each record holds 8 characters before its newline, and the column split is at position
        // 4.
        Files.write(dir.resolve("fix.txt"), "1   4111\n2   5500\n3   3400\n".getBytes(StandardCharsets.UTF_8));
        FixedLengthRecordFileInfo info = new FixedLengthRecordFileInfo("fix.txt", 2, false, false, null,
                Arrays.asList(new ColumnPositionInfo(0, 0, 4), new ColumnPositionInfo(1, 4, 8)), 8, true);
        FixedLengthFileDataRepository repo = FixedLengthFileDataRepository.getFileDataRepository(info, dir.toString(),
                DataRepositoryType.SOURCE);
        TableConfig table = new TableConfig("FILE", null, null, null, null, Collections.emptyList(), false, false);
        // The file holds three records, yet only two reads are expected, which is the count passed
        // with this call.
        ItemStreamReader<RecordItem> reader = (ItemStreamReader<RecordItem>) repo.createItemReader(table, 10, 2);
        // The reader must be opened with an ExecutionContext before the first read.
        reader.open(new ExecutionContext());
        int count = 0;
        // read returns null once the reader stops, which ends the loop.
        while (reader.read() != null) {
            count++;
        }
        reader.close();
        assertEquals(2, count);
    }
}
