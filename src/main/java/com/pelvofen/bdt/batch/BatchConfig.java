/*
 * Sets up the Spring Batch infrastructure, importing ApplicationConfig and wiring the injected
 * repository, registry and explorer into job launchers and a job operator. A fixed-size thread
 * pool, sized from ConfigInfo, backs the launcher that takes it. BatchJobService also hands that
 * pool to its steps and splits, and reads the builder factories through the two getters. The
 * operator is created only after the launcher bean exists, and it relaunches jobs through that
 * launcher.
 */
package com.pelvofen.bdt.batch;

import com.pelvofen.bdt.config.ApplicationConfig;
import com.pelvofen.bdt.dto.config.ConfigInfo;

import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.configuration.annotation.EnableBatchProcessing;
import org.springframework.batch.core.configuration.annotation.JobBuilderFactory;
import org.springframework.batch.core.configuration.annotation.StepBuilderFactory;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.launch.support.SimpleJobLauncher;
import org.springframework.batch.core.launch.support.SimpleJobOperator;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableBatchProcessing
@Import(ApplicationConfig.class)
public class BatchConfig {
    @Autowired
    private JobBuilderFactory jobs;

    @Autowired
    private StepBuilderFactory steps;

    @Autowired
    private JobRepository jobRepository;

    @Autowired
    private JobRegistry jobRegistry;

    @Autowired
    private JobExplorer jobExplorer;

    public JobBuilderFactory getJobBuilderFactory() {
        return jobs;
    }

    public StepBuilderFactory getSteps() {
        return steps;
    }

    /**
     * Declared after the pool so the launcher's executor is ready; launched jobs run on that pool
     * instead of the caller's thread.
     */
    @Bean
    @DependsOn("threadPoolTaskExecutor")
    public JobLauncher jobLauncher(ThreadPoolTaskExecutor threadPoolTaskExecutor) {
        SimpleJobLauncher jobLauncher = new SimpleJobLauncher();
        jobLauncher.setJobRepository(jobRepository);
        jobLauncher.setTaskExecutor(threadPoolTaskExecutor);
        return jobLauncher;
    }

    @Bean
    public ThreadPoolTaskExecutor threadPoolTaskExecutor(ConfigInfo config) {
        // Two threads on top of the configured count, e.g. a thread count of 4 gives a pool of 6;
        // with no config the pool has 2.
        int threadCount = 2;
        if (config != null) {
            threadCount += config.getThreadCount();
        }

        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        // Core and max sizes are equal, so the pool never grows or shrinks and further tasks wait
        // in its queue.
        taskExecutor.setCorePoolSize(threadCount);
        taskExecutor.setMaxPoolSize(threadCount);
        taskExecutor.afterPropertiesSet();

        return taskExecutor;
    }

    @Bean
    @DependsOn("jobLauncher")
    public JobOperator jobOperator(JobLauncher jobLauncher) {
        SimpleJobOperator jobOperator = new SimpleJobOperator();
        jobOperator.setJobLauncher(jobLauncher);
        jobOperator.setJobRegistry(jobRegistry);
        jobOperator.setJobExplorer(jobExplorer);
        jobOperator.setJobRepository(jobRepository);
        return jobOperator;
    }

    /**
     * This launcher has no task executor set, so SimpleJobLauncher runs the job on the calling
     * thread.
     */
    @Bean
    public JobLauncher jobLauncher() {
        SimpleJobLauncher jobLauncher = new SimpleJobLauncher();
        jobLauncher.setJobRepository(jobRepository);

        return jobLauncher;
    }
}
