package com.pelvofen.bdt.batch.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelvofen.bdt.batch.listener.BatchMarker;
import com.pelvofen.bdt.batch.listener.CustomStepExecutionDetails;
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

import org.junit.jupiter.api.Test;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * In-place progress (BDT_BATCH_DETAILS) saved with a batch's transaction names only rows that are
 * committed by then, when two threads write at once.
 */
public class BatchItemListWriterTest {

    /**
     * Thread A's batch (rows 1-10) is saving its progress while thread B's batch (rows 11-20) has
     * written its rows but not committed: A's record must not name rows 11-20.
     */
    @Test
    public void savedProgressHoldsNoRowsOfAnotherThreadsOpenTransaction() throws Exception {
        CountDownLatch aSaving = new CountDownLatch(1);
        List<String> saved = new CopyOnWriteArrayList<>();
        DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:rcwriter");
        MySqlDataRepository repo = new MySqlDataRepository(ds, DataRepositoryType.DESTINATION, new DataSourceTransactionManager(ds)) {
            @Override
            public void saveTableTransformationState(TransformationExecutionContext details) {
            }

            @Override
            public void updateTableTransformationState(TransformationExecutionContext details, Set<BatchMarker> processedRows,
                    Set<BatchMarker> failedRows) {
                if (aSaving.getCount() > 0) {
                    // A: give B up to a second to add its rows to the shared progress
                    aSaving.countDown();
                    long end = System.currentTimeMillis() + 1000;
                    while (highest(details.getProcessedRows()) < 20 && System.currentTimeMillis() < end) {
                        Thread.yield();
                    }
                }
                StringBuilder rows = new StringBuilder();
                for (BatchMarker m : details.getProcessedRows()) {
                    rows.append(rows.length() > 0 ? "," : "").append(m.getStart()).append("-").append(m.getEnd());
                }
                saved.add(rows.toString());
            }
        };
        BatchItemListWriter<String> writer = new BatchItemListWriter<>(items -> {
            if (items.contains("b")) {
                aSaving.await(5, TimeUnit.SECONDS);
            }
        }, repo, true, new TransformationExecutionContext(0, "T", "ID", new ConcurrentSkipListSet<>(),
                new ConcurrentSkipListSet<>(), 0, 0), false);
        writer.setCustomStepExecutionDetails(new CustomStepExecutionDetails());
        writer.beforeStep(new StepExecution("s", new JobExecution(1L), 1L));

        Thread b = new Thread(() -> writer.doWriteInTransaction(new RecordItemBatch<>(Collections.singletonList("b"), new BatchMarker(11, 20))));
        b.start();
        writer.doWriteInTransaction(new RecordItemBatch<>(Collections.singletonList("a"), new BatchMarker(1, 10)));
        b.join(5000);
        assertEquals("[1-10, 1-20]", saved.toString());
    }

    private static int highest(Set<BatchMarker> markers) {
        int highest = 0;
        for (BatchMarker m : markers) {
            highest = Math.max(highest, m.getEnd());
        }
        return highest;
    }
}
