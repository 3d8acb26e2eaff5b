/*
 * Wraps stub readers in FlatFileSubsetItemReader, BatchItemListReader and BatchItemStreamReader,
 * and checks what a single read returns or throws. reader() turns a lambda into an
 * ItemStreamReader whose open, update and close do nothing, so only read varies. list() and
 * stream() wrap that stub with a no-op logger. The cases are a long run of records the filter
 * rejects, a source that throws on every read, and an SQL error that follows one good row.
 */
package com.pelvofen.bdt.batch.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.pelvofen.bdt.batch.file.subset.FilterEvaluater;
import com.pelvofen.bdt.dto.policy.DataSubsetFilter;
import com.pelvofen.bdt.dto.policy.DataSubsetInfo;
import com.pelvofen.bdt.record.modal.RecordItem;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.slf4j.helpers.NOPLogger;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.ItemStreamReader;
import org.springframework.batch.item.NonTransientResourceException;
import org.springframework.batch.item.file.FlatFileItemReader;
import org.springframework.jdbc.UncategorizedSQLException;

/**
 * The readers that gather a step's records from the source's own reader.
 */
public class BatchItemReadersTest {

    /** A subset whose filter passes over 100000 records in a row still finds the next match. */
    @Test
    public void subsetPassesOverManyRejectedRecords() throws Exception {
        // Each record has only the column CAT; the filter built below keeps CAT = "A".
        RecordItem rejected = new RecordItem(Collections.singletonMap("CAT", "B"), 0);
        RecordItem match = new RecordItem(Collections.singletonMap("CAT", "A"), 0);
        FlatFileSubsetItemReader reader = new FlatFileSubsetItemReader();
        reader.setDelegate(new FlatFileItemReader<RecordItem>() {
            int n;

            @Override
            public RecordItem read() {
                // Calls 1 to 100000 return the rejected record, call 100001 returns the match, and
                // later calls return null as the end of input. One read must therefore pass over
                // 100000 records.
                return ++n <= 100_000 ? rejected : n == 100_001 ? match : null;
            }
        });
        FilterEvaluater evaluater = new FilterEvaluater();
        evaluater.setSubsetInfo(new DataSubsetInfo(0, 0, 0, null, null,
                Collections.singletonList(new DataSubsetFilter("CAT", "=", "A"))));
        reader.setFilterEvaluater(evaluater);
        assertEquals(match, reader.read());
    }

    /** A source reader that fails on every read (here: an I/O failure) fails the read instead of hanging it. */
    @Test
    public void sourceThatCannotGoOnFailsTheRead() {
        ItemStreamReader<String> broken = reader(() -> {
            throw new NonTransientResourceException("Unable to read from resource");
        });
        // Runs the reads on a separate thread and aborts after 5 seconds, so a reader that keeps
        // retrying fails the test instead of hanging the build.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertThrows(NonTransientResourceException.class, () -> list(broken).read());
            assertThrows(NonTransientResourceException.class, () -> stream(broken).read());
        });
    }

    /** An SQL error other than DB2's closed cursor (-4470) reaches the step instead of ending the input. */
    @Test
    public void otherSqlErrorsReachTheStep() {
        String[] next = new String[1];
        ItemStreamReader<String> failing = reader(() -> {
            // The value toggles on each call. The first call stores and returns "row1"; the second
            // stores null and throws with SQLState 08S01 and vendor code 17002, not -4470.
            next[0] = next[0] == null ? "row1" : null;
            if (next[0] == null) {
                throw new UncategorizedSQLException("read", "select", new SQLException("connection reset", "08S01", 17002));
            }
            return next[0];
        });
        // Both wrappers share the stub. The list read gets row1 and then the exception, which
        // leaves next[0] null. The stream read therefore sees the same sequence again.
        assertThrows(UncategorizedSQLException.class, () -> list(failing).read());
        assertThrows(UncategorizedSQLException.class, () -> stream(failing).read());
    }

    private static BatchItemListReader<String> list(ItemReader<String> delegate) {
        BatchItemListReader<String> reader = new BatchItemListReader<>(delegate, 10);
        // A no-op logger, so the reader's logging produces no output in the test.
        reader.initializeLogger(NOPLogger.NOP_LOGGER);
        return reader;
    }

    private static BatchItemStreamReader<String> stream(ItemStreamReader<String> delegate) {
        BatchItemStreamReader<String> reader = new BatchItemStreamReader<>(delegate, 10, 0);
        reader.initializeLogger(NOPLogger.NOP_LOGGER);
        return reader;
    }

    private static ItemStreamReader<String> reader(ItemReader<String> read) {
        // Empty open, update and close, so the wrappers' stream calls have no effect on the stub.
        return new ItemStreamReader<String>() {
            @Override
            public String read() throws Exception {
                return read.read();
            }

            @Override
            public void open(ExecutionContext executionContext) {
            }

            @Override
            public void update(ExecutionContext executionContext) {
            }

            @Override
            public void close() {
            }
        };
    }
}
