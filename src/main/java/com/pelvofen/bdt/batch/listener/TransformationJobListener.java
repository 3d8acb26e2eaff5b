/*
 * Before the job runs, stores the job type as text in the job execution context under
 * BatchUtil.KEY_JOB_EXECUTION_TYPE. A null constructor argument keeps the default NEW.
 */
package com.pelvofen.bdt.batch.listener;

import com.pelvofen.bdt.batch.BatchUtil;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;

public class TransformationJobListener implements JobExecutionListener {

	private BatchUtil.JobType jobType = BatchUtil.JobType.NEW;

	public TransformationJobListener(BatchUtil.JobType jobType) {
		if (jobType != null)
			this.jobType = jobType;
	}

	@Override
	public void beforeJob(JobExecution jobExecution) {
		jobExecution.getExecutionContext().put(BatchUtil.KEY_JOB_EXECUTION_TYPE, this.jobType.toString());
	}

	@Override
	public void afterJob(JobExecution jobExecution) {

	}

}
