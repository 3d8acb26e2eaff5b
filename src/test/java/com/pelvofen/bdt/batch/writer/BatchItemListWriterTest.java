/*
 * Drives BatchItemListWriter against H2 in-memory databases and checks which row ranges end up in
 * its saved progress. The in-place tests replace the repository's updateTableTransformationState
 * with a callback that records or rejects each progress it is given. The other tests read the
 * RecordOutputState back from the step's execution context. CountDownLatches and yield loops make
 * one thread's save overlap the other thread's write, and a transaction manager whose first
 * doCommit throws forces a failed batch. Each writer gets a CustomStepExecutionDetails and
 * beforeStep before any write.
 */
package com.pelvofen.bdt.batch.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelvofen.bdt.batch.BatchUtil;
import com.pelvofen.bdt.batch.listener.BatchMarker;
import com.pelvofen.bdt.batch.listener.CustomStepExecutionDetails;
import com.pelvofen.bdt.batch.listener.RecordOutputState;
import com.pelvofen.bdt.data.DataRepositoryType;
import com.pelvofen.bdt.data.MySqlDataRepository;
import com.pelvofen.bdt.data.TransformationExecutionContext;
import com.pelvofen.bdt.record.modal.RecordItemBatch;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * The progress a writer keeps for restarts (in-place: BDT_BATCH_DETAILS; else the step's restart
 * state) names only rows that are committed, when two threads write at once or a batch fails.
 */
public class BatchItemListWriterTest {

    /**
     * Thread A's batch (rows 1-10) is saving its progress while thread B's batch (rows 11-20) has
     * written its rows but not committed: A's record must not name rows 11-20.
     */
    @Test
    public void savedProgressHoldsNoRowsOfAnotherThreadsOpenTransaction() throws Exception {
        // Released by A's save callback. B's delegate waits on it for up to 5 seconds, so B writes
        // its rows while A is saving.
        CountDownLatch aSaving = new CountDownLatch(1);
        List<String> saved = new CopyOnWriteArrayList<>();
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:rcwriter");
        // On the first call (A's save), the callback releases B and then spins for up to 1 s while
        // the highest marker end is below 20. If the writer exposed B's uncommitted rows, they
        // would appear in A's record during that window. Later calls only record.
        MySqlDataRepository repo = inPlace(ds, details -> {
            if (aSaving.getCount() > 0) {
                // A: give B up to a second to add its rows to the shared progress
                aSaving.countDown();
                long end = System.currentTimeMillis() + 1000;
                while (highest(details.getProcessedRows()) < 20 && System.currentTimeMillis() < end) {
                    Thread.yield();
                }
            }
            // Formats the markers as "start-end" joined by commas, e.g. "1-10".
            StringBuilder rows = new StringBuilder();
            for (BatchMarker m : details.getProcessedRows()) {
                rows.append(rows.length() > 0 ? "," : "").append(m.getStart()).append("-").append(m.getEnd());
            }
            saved.add(rows.toString());
        });
        // The batch holding "b" blocks until A is saving; A's batch returns at once.
        BatchItemListWriter<String> writer = new BatchItemListWriter<>(items -> {
            if (items.contains("b")) {
                aSaving.await(5, TimeUnit.SECONDS);
            }
        }, repo, true, new TransformationExecutionContext(0, "T", "ID", new ConcurrentSkipListSet<>(),
                new ConcurrentSkipListSet<>(), 0, 0), false);
        writer.setCustomStepExecutionDetails(new CustomStepExecutionDetails());
        writer.beforeStep(new StepExecution("s", new JobExecution(1L), 1L));

        // B writes on its own thread while A writes on the test thread.
        Thread b = new Thread(() -> writer.doWriteInTransaction(new RecordItemBatch<>(Collections.singletonList("b"), new BatchMarker(11, 20))));
        b.start();
        writer.doWriteInTransaction(new RecordItemBatch<>(Collections.singletonList("a"), new BatchMarker(1, 10)));
        b.join(5000);
        // A's save names only 1-10. The second entry is the single marker 1-20, so B's save after
        // its commit holds both batches as one range.
        assertEquals("[1-10, 1-20]", saved.toString());
    }

    /** A batch whose transaction fails is neither counted nor in the progress that a later batch saves. */
    @Test
    public void batchThatIsNotCommittedIsNotInTheProgress() throws Exception {
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:uncommitted");
        // The first doCommit throws TransactionSystemException; every later commit goes through
        // normally.
        DataSourceTransactionManager failsFirstCommit = new DataSourceTransactionManager(ds) {
            int commits;

            @Override
            protected void doCommit(DefaultTransactionStatus status) {
                if (commits++ == 0) {
                    throw new TransactionSystemException("commit failed");
                }
                super.doCommit(status);
            }
        };
        // Not in place, so the progress lives only in the step's restart state.
        BatchItemListWriter<String> writer = new BatchItemListWriter<>(items -> {
        }, new MySqlDataRepository(ds, DataRepositoryType.DESTINATION, failsFirstCommit));
        StepExecution step = new StepExecution("s", new JobExecution(1L), 1L);
        // Rows 1-10 fail at commit, then rows 11-20 commit.
        write(writer, step);
        RecordOutputState state = BatchUtil.getRecordOutputState(step.getExecutionContext());
        // Only the committed batch 11-20 is counted: 10 writes and a commit count of 10. The
        // state's toString serves as the failure message if the first marker is set.
        assertEquals(10, writer.getWriteCount());
        assertEquals(10, state.getCommitCount());
        assertNull(state.getFirstMarker(), state.toString());

        // in place: saving the progress of rows 1-10 fails, so their transaction rolls back
        List<String> saved = new CopyOnWriteArrayList<>();
        // The progress with commit count 10 and highest end 10 belongs to rows 1-10. Throwing
        // there makes their transaction roll back. The next save, for rows 11-20, is recorded as
        // "11-20 10".
        MySqlDataRepository repo = inPlace(ds, details -> {
            Set<BatchMarker> rows = details.getProcessedRows();
            if (details.getCommitCount() == 10 && highest(rows) == 10) {
                throw new IllegalStateException("lock wait timeout");
            }
            saved.add(rows.iterator().next().getStart() + "-" + highest(rows) + " " + details.getCommitCount());
        });
        write(new BatchItemListWriter<>(items -> {
        }, repo, true, new TransformationExecutionContext(0, "T", "ID", new ConcurrentSkipListSet<>(),
                new ConcurrentSkipListSet<>(), 0, 0), false), new StepExecution("s", new JobExecution(1L), 1L));
        // Exactly one save is recorded: the first row is 11, the highest end is 20, and the commit
        // count is 10.
        assertEquals("[11-20 10]", saved.toString());
    }

    /** Without a transaction, two threads' batches both reach the saved restart state. */
    @Test
    public void concurrentBatchesWithoutTransactionBothSaved() throws Exception {
        // aSaving is released when A enters putString; bSaved is released once B's putString has
        // stored its value.
        CountDownLatch aSaving = new CountDownLatch(1);
        CountDownLatch bSaved = new CountDownLatch(1);
        Thread[] b = new Thread[1];
        StepExecution step = new StepExecution("s", new JobExecution(1L), 1L);
        // Overrides putString to control the timing of the two threads' saves.
        step.setExecutionContext(new ExecutionContext() {
            @Override
            public void putString(String key, String value) {
                if (Thread.currentThread() != b[0]) {
                    // A: its state is taken; wait until B has saved, or is held off until A is done
                    aSaving.countDown();
                    long end = System.currentTimeMillis() + 2000;
                    // A spins until B has saved, B is BLOCKED (held off by a lock that A holds),
                    // or 2 s pass. b[0] is null until the thread is created, so a putString before
                    // then stops only on bSaved or the timeout.
                    while (bSaved.getCount() > 0 && (b[0] == null || b[0].getState() != Thread.State.BLOCKED)
                            && System.currentTimeMillis() < end) {
                        Thread.yield();
                    }
                }
                super.putString(key, value);
                if (Thread.currentThread() == b[0]) {
                    bSaved.countDown();
                }
            }
        });
        // A delegate that writes nothing, built without a repository, so batches are not written
        // in a transaction.
        BatchItemListWriter<String> writer = new BatchItemListWriter<>(items -> {
        });
        writer.setCustomStepExecutionDetails(new CustomStepExecutionDetails());
        writer.beforeStep(step);
        // B waits until A is saving, then writes rows 11-20.
        b[0] = new Thread(() -> {
            try {
                aSaving.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            writer.doWrite(new RecordItemBatch<>(Collections.nCopies(10, "b"), new BatchMarker(11, 20)));
        });
        b[0].start();
        writer.doWrite(new RecordItemBatch<>(Collections.nCopies(10, "a"), new BatchMarker(1, 10)));
        b[0].join(5000);
        RecordOutputState state = BatchUtil.getRecordOutputState(step.getExecutionContext());
        // Both batches reach the state: a commit count of 20, and a first marker that ends at 20.
        assertEquals(20, state.getCommitCount());
        assertEquals(20, state.getFirstMarker().getEnd());
    }

    /** Writes rows 1-10, whose transaction fails, then rows 11-20. */
    private static void write(BatchItemListWriter<String> writer, StepExecution step) {
        // Each writer needs its step details and beforeStep before its first write.
        writer.setCustomStepExecutionDetails(new CustomStepExecutionDetails());
        writer.beforeStep(step);
        try {
            // The failing commit makes this call throw.
            writer.doWriteInTransaction(new RecordItemBatch<>(Collections.nCopies(10, "a"), new BatchMarker(1, 10)));
        } catch (RuntimeException rollbackAfterFailedCommit) {
            // the transaction is already ended by the failed commit
        }
        writer.doWriteInTransaction(new RecordItemBatch<>(Collections.nCopies(10, "b"), new BatchMarker(11, 20)));
    }

    /** An H2 destination that hands each in-place progress it is to save to the given action. */
    private static MySqlDataRepository inPlace(DriverManagerDataSource ds, Consumer<TransformationExecutionContext> save) {
        // The initial save is a no-op. Each progress update hands its details to the callback,
        // which reads the rows from the details and ignores the processedRows and failedRows
        // arguments.
        return new MySqlDataRepository(ds, DataRepositoryType.DESTINATION, new DataSourceTransactionManager(ds)) {
            @Override
            public void saveTableTransformationState(TransformationExecutionContext details) {
            }

            @Override
            public void updateTableTransformationState(TransformationExecutionContext details, Set<BatchMarker> processedRows,
                    Set<BatchMarker> failedRows) {
                save.accept(details);
            }
        };
    }

    /**
     * The largest marker end, or 0 for an empty set; for example {1-10, 11-20} gives 20.
     */
    private static int highest(Set<BatchMarker> markers) {
        int highest = 0;
        for (BatchMarker m : markers) {
            highest = Math.max(highest, m.getEnd());
        }
        return highest;
    }
}
