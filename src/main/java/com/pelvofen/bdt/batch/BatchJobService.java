/*
 * Builds, launches, restarts and inspects Spring Batch jobs for record transformations. Each step
 * uses a single-item chunk and a fault policy that skips almost everything. buildJob wraps each
 * step in its own flow and runs the flows side by side through a split, all on the one shared
 * thread pool. The lookup methods read the latest job instance through the explorer and take saved
 * state out of step execution contexts via BatchUtil. restartJob depends on that state: it marks
 * the last unfinished run failed, rewrites each unfinished step's saved state and hands the
 * execution to the operator.
 */
package com.pelvofen.bdt.batch;

import com.pelvofen.bdt.batch.listener.CustomStepExecutionDetails;
import com.pelvofen.bdt.batch.listener.RecordItemSkipListener;
import com.pelvofen.bdt.batch.listener.RecordOutputState;
import com.pelvofen.bdt.batch.listener.TransformationChunkListener;
import com.pelvofen.bdt.batch.listener.TransformationStepListener;
import com.pelvofen.bdt.batch.reader.BatchItemReader;
import com.pelvofen.bdt.batch.writer.BatchItemWriter;
import com.pelvofen.bdt.data.DatabaseTable;
import com.pelvofen.bdt.data.TransformationExecutionContext;
import com.pelvofen.bdt.exception.BDTException;
import com.pelvofen.bdt.exception.VAEConnectionException;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersInvalidException;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.configuration.JobFactory;
import org.springframework.batch.core.configuration.JobRegistry;
import org.springframework.batch.core.configuration.support.ReferenceJobFactory;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.job.builder.FlowBuilder;
import org.springframework.batch.core.job.flow.Flow;
import org.springframework.batch.core.job.flow.support.SimpleFlow;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.batch.core.launch.JobOperator;
import org.springframework.batch.core.repository.JobExecutionAlreadyRunningException;
import org.springframework.batch.core.repository.JobInstanceAlreadyCompleteException;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.repository.JobRestartException;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class BatchJobService<T> {
    @Autowired
    private BatchConfig batchConfig;

    @Autowired
    private JobLauncher jobLauncher;

    @Autowired
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    @Autowired
    private JobExplorer jobExplorer;

    @Autowired
    private JobRepository jobRepository;

    @Autowired
    private JobOperator jobOperator;

    @Autowired
    JobRegistry jobRegistry;

    private Logger logger = LoggerFactory.getLogger(BatchJobService.class);

    /**
     * The exceptions with which the launcher refuses a start are logged and become a null result,
     * so callers must check for null; any other exception propagates.
     */
    public JobExecution runJob(Job job, JobParameters jobParameters) {
        try {
            return jobLauncher.run(job, jobParameters);
        } catch (JobExecutionAlreadyRunningException | JobRestartException
                        | JobInstanceAlreadyCompleteException | JobParametersInvalidException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * The job ends only when every parallel flow has ended, and the listener sees the job as a
     * whole rather than each step.
     */
    public Job buildJob(String name, List<Step> steps, JobExecutionListener listener) {
        // One flow per step, all run in parallel through a split
        List<Flow> flows = steps.stream().
                   map(step -> new FlowBuilder<Flow>("flow_"+step.getName()).start(step).build()).
                   collect(Collectors.toList());
            // The split and the multithreaded steps built below draw on the same pool of 2 plus
            // the configured thread count, so parallel steps compete for those threads.
            FlowBuilder<SimpleFlow> flowBuilder = new FlowBuilder<>("parallelflow");
            Flow flow = flowBuilder
                          .split(threadPoolTaskExecutor)
                          .add(flows.toArray(new Flow[flows.size()]))
                          .build();

            return batchConfig.getJobBuilderFactory().get(name)
                .start(flow)
                .end()
                .listener(listener)
                .build();
    }

    /**
     * Each item is its own chunk and commit. Any Throwable in reading, processing or writing is
     * skipped, with no retry, no rollback and no practical limit. VAEConnectionException and
     * IllegalArgumentException are the exceptions: they are not skippable and so fail the step.
     * The processor is marked non-transactional, so its output is not recomputed when a chunk is
     * rescanned. All listeners share customStepExecutionDetails, and the throttle limit lets the
     * step use every thread of the pool.
     */
    public Step buildStep(String name, BatchItemReader<T> reader, ItemProcessor<T, T> processor,
                          BatchItemWriter<T> writer, CustomStepExecutionDetails customStepExecutionDetails) {

        return batchConfig.getSteps().get(name)
                .<T, T>chunk(1)
                .faultTolerant()
                .listener(new RecordItemSkipListener<>(customStepExecutionDetails))
                .skip(Throwable.class)
                .noSkip(VAEConnectionException.class)
                .noSkip(IllegalArgumentException.class)
                .noRetry(Throwable.class)
                .skipLimit(Integer.MAX_VALUE)
                .processorNonTransactional()
                .noRollback(Throwable.class)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener(new TransformationChunkListener<>(reader, writer, customStepExecutionDetails))
                .listener(new TransformationStepListener(customStepExecutionDetails))
                .taskExecutor(threadPoolTaskExecutor)
                .throttleLimit(threadPoolTaskExecutor.getMaxPoolSize())
                .build();
    }

    /**
     * inPlaceUpdate selects which saved state of each unfinished step is rewritten before the
     * restart: the table details when true, the record output state when false. Returns the new
     * execution as the explorer reads it back.
     */
    public JobExecution restartJob(Job job, JobParameters jobParameters, boolean inPlaceUpdate) throws Exception {
        JobFactory jobFactory = new ReferenceJobFactory(job);
        // The operator finds the job to restart through the registry by name. A job of the same
        // name registered by an earlier restart gives way to this one.
        jobRegistry.unregister(job.getName());
        jobRegistry.register(jobFactory);
        // Fetches at most one instance from the start of the explorer's list, the most recent one;
        // with no instance at all, get(-1) throws IndexOutOfBoundsException.
        List<JobInstance> jobList = jobExplorer.findJobInstancesByJobName(job.getName(), 0, 1);
        JobInstance jobInstance = jobList.get(jobList.size()-1);
        List<JobExecution> jobExecutions = jobExplorer.getJobExecutions(jobInstance);
        // Only the first execution in the order the explorer returns is checked and restarted.
        JobExecution runningJob = jobExecutions.get(0);

        // Mark the unfinished execution and its steps as failed so the operator can restart it
        if(!ExitStatus.COMPLETED.equals(runningJob.getExitStatus())) {
            // A FAILED status with an end time lets the operator treat the execution as
            // restartable; an execution left as started would count as still running.
            runningJob.setStatus(BatchStatus.FAILED);
            runningJob.setExitStatus(ExitStatus.FAILED);
            runningJob.setEndTime(new Date());

            jobRepository.update(runningJob);
            List<StepExecution> steps = (List<StepExecution>) runningJob.getStepExecutions();
            for (StepExecution step : steps) {
                // Completed steps keep their status and context and are not rerun on restart, so
                // only the others are marked failed.
                if (!ExitStatus.COMPLETED.equals(step.getExitStatus())) {
                    step.setStatus(BatchStatus.FAILED);
                    step.setExitStatus(ExitStatus.FAILED);
                    step.setEndTime(new Date());

                    // In the in-place branch, a missing table-details entry makes Gson return
                    // null, and reading its name then throws NullPointerException.
                    if(inPlaceUpdate) {
                        DatabaseTable savedState = BatchUtil.getSavedTableDetails(step.getExecutionContext());
                        // Only the name, columns, primary keys, new-ID column and order-by column
                        // are passed to the new DatabaseTable before it is serialized back.
                        DatabaseTable state = new DatabaseTable(savedState.getName(), savedState.getColumns(),
                                savedState.getPrimaryKeys(), savedState.getNewIDColumn(),
                                savedState.getOrderByColumn());
                        BatchUtil.updateSavedTableDetails(step.getExecutionContext(), state);
                    } else {
                        RecordOutputState savedState = BatchUtil.getRecordOutputState(step.getExecutionContext());
                        // The copy carries the commit count and all record markers of the saved
                        // state.
                        RecordOutputState state = new RecordOutputState();
                        state.setCommitCount(savedState.getCommitCount());
                        state.addAll(savedState.getRecordMarkers());
                        BatchUtil.updateRecordOutputState(step.getExecutionContext(), state);
                    }

                    // Both the rewritten context and the failed status are written to the
                    // repository, so the restart reads them from there.
                    jobRepository.updateExecutionContext(step);
                    jobRepository.update(step);
                }
            }
        }
        // The operator relaunches the job registered under this execution's job name, with the
        // same parameters, and returns the new execution's id, which the next line reads back
        // through the explorer.
        Long restartExecutionId = jobOperator.restart(runningJob.getId());
        return jobExplorer.getJobExecution(restartExecutionId);
    }

    public JobExecution getJobExecution(Long executionId) {
        return jobExplorer.getJobExecution(executionId);
    }

    /**
     * Returns every execution of the most recent instance; a job with no instance throws
     * IndexOutOfBoundsException at get(-1).
     */
    public List<JobExecution> getJobExecutions(String job) throws Exception {
        List<JobInstance> jobList = jobExplorer.findJobInstancesByJobName(job, 0, 1);
        JobInstance jobInstance = jobList.get(jobList.size()-1);
        return jobExplorer.getJobExecutions(jobInstance);
    }

    public JobExecution getLastJobExecution(String job) {
        List<JobInstance> jobList = jobExplorer.findJobInstancesByJobName(job, 0, 1);
        // A job that never ran has no instance, and no execution.
        if (jobList.isEmpty()) {
            return null;
        }
        JobInstance jobInstance = jobList.get(jobList.size() - 1);
        List<JobExecution> jobExecutions = jobExplorer.getJobExecutions(jobInstance);
        // Otherwise only a null list yields null, and the last element in the order the explorer
        // returns is used.
        return (jobExecutions != null) ? jobExecutions.get(jobExecutions.size()-1) : null;
    }

    /**
     * Null when the job has no instance; otherwise the named string parameter of the execution
     * that getLastJobExecution picks.
     */
    public String getJobParameter(String key, String job) {
        JobExecution jobExecution = getLastJobExecution(job);
        return (jobExecution != null) ? jobExecution.getJobParameters().getString(key) : null;
    }

    /**
     * Sums the commit counts saved in every step of every execution of the latest instance. For
     * example, a first run with steps at 40 and 25 commits plus a restart whose step holds 15
     * gives 80.
     */
    public int getCommitCount(String job) throws Exception {
        int count = 0;
        List<JobExecution> jobExecutions = getJobExecutions(job);
        for (JobExecution jobExecution : jobExecutions) {
            List<StepExecution> steps = (List<StepExecution>) jobExecution.getStepExecutions();
            for (StepExecution stepExecution : steps) {
                RecordOutputState stepState = BatchUtil.getRecordOutputState(stepExecution.getExecutionContext());
                count += stepState.getCommitCount();
            }
        }

        return count;
    }

    /**
     * Returns the saved commit count of the first step execution with this name, scanning
     * executions in explorer order. A matching step without saved state throws BDTException, and
     * no match gives 0.
     */
    public int getCommitCount(String job, String stepName) throws Exception {
        int count = 0;
        List<JobExecution> jobExecutions = getJobExecutions(job);
        for (JobExecution jobExecution : jobExecutions) {
            List<StepExecution> steps = (List<StepExecution>) jobExecution.getStepExecutions();
            for (StepExecution stepExecution : steps) {
                if(stepExecution.getStepName().equals(stepName)) {
                    RecordOutputState stepState = BatchUtil.getRecordOutputState(stepExecution.getExecutionContext());
                    if(stepState == null) {
                        throw new BDTException("Unable to restart transformation. Cause: Couldn't retrieve saved state.");
                    }
                    return stepState.getCommitCount();
                }
            }
        }

        return count;
    }

    /**
     * Reads the integer stored under source.count by the first step execution with this name; 0
     * when no step matches.
     */
    public int getSourceCount(String job, String stepName) throws Exception {
        int count = 0;
        List<JobExecution> jobExecutions = getJobExecutions(job);
        for (JobExecution jobExecution : jobExecutions) {
            List<StepExecution> steps = (List<StepExecution>) jobExecution.getStepExecutions();
            for (StepExecution stepExecution : steps) {
                if(stepExecution.getStepName().equals(stepName)) {
                    return stepExecution.getExecutionContext().getInt("source.count");
                }
            }
        }

        return count;
    }

    /**
     * Uses the same chunking, skip and threading setup as buildStep; only the step listener
     * differs, receiving the table, the state and a true flag.
     */
    public Step buildInPlaceTransformationStep(String name, BatchItemReader<T> reader, ItemProcessor<T, T> processor,
                          BatchItemWriter<T> writer, CustomStepExecutionDetails customStepExecutionDetails,
                                               DatabaseTable table, TransformationExecutionContext tableState) {

        return batchConfig.getSteps().get(name)
                .<T, T>chunk(1)
                .faultTolerant()
                .listener(new RecordItemSkipListener<>(customStepExecutionDetails))
                .skip(Throwable.class)
                .noSkip(VAEConnectionException.class)
                .noSkip(IllegalArgumentException.class)
                .noRetry(Throwable.class)
                .skipLimit(Integer.MAX_VALUE)
                .processorNonTransactional()
                .noRollback(Throwable.class)
                .reader(reader)
                .processor(processor)
                .writer(writer)
                .listener(new TransformationChunkListener<>(reader, writer, customStepExecutionDetails))
                .listener(new TransformationStepListener(customStepExecutionDetails, table, true, tableState))
                .taskExecutor(threadPoolTaskExecutor)
                .throttleLimit(threadPoolTaskExecutor.getMaxPoolSize())
                .build();
    }

    /**
     * Returns the parsed table details of the named step only when neither the latest instance's
     * first execution nor that step completed; otherwise, or with no instance, null. An instance
     * without executions makes get(0) throw.
     */
    public DatabaseTable getSavedTableDetails(String jobName, String stepName) throws Exception {
        List<JobInstance> jobList = jobExplorer.findJobInstancesByJobName(jobName, 0, 1);
        if(jobList.size() > 0) {
            JobInstance jobInstance = jobList.get(jobList.size() - 1);
            List<JobExecution> jobExecutions = jobExplorer.getJobExecutions(jobInstance);
            JobExecution runningJob = jobExecutions.get(0);
            if (!ExitStatus.COMPLETED.equals(runningJob.getExitStatus())) {
                List<StepExecution> steps = (List<StepExecution>) runningJob.getStepExecutions();
                for (StepExecution step : steps) {
                    if (!ExitStatus.COMPLETED.equals(step.getExitStatus())) {
                        if(step.getStepName().equals(stepName)) {
                            return BatchUtil.getSavedTableDetails(step.getExecutionContext());
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same search as getSavedTableDetails, but it returns the id of the unfinished step execution
     * instead of its saved state, or null.
     */
    public Long getStepId(String jobName, String stepName) throws Exception {
        List<JobInstance> jobList = jobExplorer.findJobInstancesByJobName(jobName, 0, 1);
        if(jobList.size() > 0) {
            JobInstance jobInstance = jobList.get(jobList.size() - 1);
            List<JobExecution> jobExecutions = jobExplorer.getJobExecutions(jobInstance);
            JobExecution runningJob = jobExecutions.get(0);
            if (!ExitStatus.COMPLETED.equals(runningJob.getExitStatus())) {
                List<StepExecution> steps = (List<StepExecution>) runningJob.getStepExecutions();
                for (StepExecution step : steps) {
                    if (!ExitStatus.COMPLETED.equals(step.getExitStatus())) {
                        if(step.getStepName().equals(stepName)) {
                            return step.getId();
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Unlike the lookups above, a COMPLETED execution is still searched.
     */
    public ExitStatus getStepExecutionStatus(String jobName, String stepName) {
        // Returns the named step's exit status from the first execution of the latest instance, or
        // null when there is no instance or no such step.
        List<JobInstance> jobList = jobExplorer.findJobInstancesByJobName(jobName, 0, 1);
        if(jobList.size() > 0) {
            JobInstance jobInstance = jobList.get(jobList.size() - 1);
            List<JobExecution> jobExecutions = jobExplorer.getJobExecutions(jobInstance);
            JobExecution runningJob = jobExecutions.get(0);
            List<StepExecution> steps = (List<StepExecution>) runningJob.getStepExecutions();
            for (StepExecution step : steps) {
                if(step.getStepName().equals(stepName)) {
                    return step.getExitStatus();
                }
            }
        }

        return null;
    }
}
