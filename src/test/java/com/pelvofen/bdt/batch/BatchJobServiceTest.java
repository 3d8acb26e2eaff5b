/*
 * Builds one Spring context from BatchConfig and BatchJobService over an in-memory H2 job
 * repository, with a temporary home that holds an empty bdt.properties and a one-thread
 * bdt.config, and runs jobs through the service. The context is created once before all tests and
 * closed after them, so every test shares the same service and job repository. One test makes a
 * tasklet step fail twice and expects runJob and then two restartJob calls to end FAILED, FAILED,
 * COMPLETED. The other asks for a parameter of a job name that never ran.
 */
package com.pelvofen.bdt.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelvofen.bdt.batch.listener.RecordOutputState;
import com.pelvofen.bdt.util.StringResources;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.listener.StepExecutionListenerSupport;
import org.springframework.batch.repeat.RepeatStatus;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * Job runs and restarts through the program's own batch wiring (BatchConfig), on an in-memory job
 * repository.
 */
public class BatchJobServiceTest {

    @TempDir
    static Path home;

    static AnnotationConfigApplicationContext context;

    static BatchJobService<Object> service;

    /**
     * The only DataSource bean in the context. A unique name gives each context its own database,
     * and Spring Batch's schema-h2.sql creates the job repository tables in it.
     */
    @Configuration
    static class JobRepositoryDatabase {
        @Bean
        public DataSource dataSource() {
            return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true)
                    .addScript("classpath:org/springframework/batch/core/schema-h2.sql").build();
        }
    }

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void context() throws Exception {
        // The properties below point bdt.home and the config key at these files, so both files
        // must exist before refresh.
        Files.createDirectories(home.resolve("conf"));
        Files.write(home.resolve("conf/bdt.properties"), new byte[0]);
        Files.write(home.resolve("conf/bdt.config"), "{\"threadCount\": 1}".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> properties = new HashMap<>();
        properties.put("bdt.home", home.toString());
        properties.put(StringResources.CONFIG_FILE_KEY, home.resolve("conf/bdt.config").toString());
        context = new AnnotationConfigApplicationContext();
        // Added first, so these values take precedence over any other property source when beans
        // are created at refresh.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        // Beans are only created at refresh, so every class has to be registered before that call.
        context.register(JobRepositoryDatabase.class, BatchConfig.class, BatchJobService.class);
        context.refresh();
        service = context.getBean(BatchJobService.class);
    }

    @AfterAll
    static void close() {
        context.close();
    }

    /** A job that fails twice is restarted twice in the same run, and completes. */
    @Test
    public void restartTwiceInOneRun() throws Exception {
        // getAndDecrement returns 2 and then 1 on the first two executions, so both of those
        // throw. The third execution sees 0 and finishes.
        AtomicInteger failures = new AtomicInteger(2);
        BatchConfig batch = context.getBean(BatchConfig.class);
        // The step is built from BatchConfig's own job and step builders, so it runs with the
        // program's batch wiring.
        Job job = batch.getJobBuilderFactory().get("restarted").start(batch.getSteps().get("step")
                .listener(new StepExecutionListenerSupport() {
                    @Override
                    public void beforeStep(StepExecution stepExecution) {
                        // the writers' restart state, which restartJob carries over
                        stepExecution.getExecutionContext().putString("writer.marker", new RecordOutputState().toString());
                    }
                }).tasklet((contribution, chunk) -> {
                    if (failures.getAndDecrement() > 0) {
                        throw new IllegalStateException("step fails");
                    }
                    return RepeatStatus.FINISHED;
                }).build()).build();
        // Trace with the same empty JobParameters each time: the run takes the counter from 2 to 1
        // and fails; the first restart takes it from 1 to 0 and fails; the second restart takes it
        // from 0 to -1 and completes.
        assertEquals(BatchStatus.FAILED, finished(service.runJob(job, new JobParameters())).getStatus());
        assertEquals(BatchStatus.FAILED, finished(service.restartJob(job, new JobParameters(), false)).getStatus());
        assertEquals(BatchStatus.COMPLETED, finished(service.restartJob(job, new JobParameters(), false)).getStatus());
    }

    /** A job that never ran has no parameters: null, as the restart of a file step expects. */
    @Test
    public void parameterOfAJobThatNeverRan() {
        // A job name with no executions in the repository.
        assertNull(service.getJobParameter("step.output.file", "never-ran"));
    }

    /**
     * Polls every 20 ms and re-reads the execution by its id through the service until it is
     * neither STARTING nor running. The status is then final and can be checked.
     */
    private static JobExecution finished(JobExecution execution) throws InterruptedException {
        while (execution.getStatus() == BatchStatus.STARTING || execution.isRunning()) {
            Thread.sleep(20);
            execution = service.getJobExecution(execution.getId());
        }
        return execution;
    }
}
