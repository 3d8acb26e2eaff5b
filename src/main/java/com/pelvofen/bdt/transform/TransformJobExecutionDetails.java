package com.pelvofen.bdt.transform;

/**
 * State and counts of one batch job execution of a transformation. Times are epoch milliseconds,
 * 0 when not set; the counts are summed over the job's steps, and skipCount covers read, process
 * and write skips.
 */
public class TransformJobExecutionDetails {

    private long jobInstanceId;
    private long startTime;
    private long endTime;
    private String status;
    private long readCount;
    private long writeCount;
    private long skipCount;
    private String exitCode;
    private String exitMessage;

    /**
     * Only the job instance id, as stored with new transformation details.
     */
    public TransformJobExecutionDetails(long jobInstanceId) {
        this.jobInstanceId = jobInstanceId;
    }

    public TransformJobExecutionDetails(long jobInstanceId, long startTime, long endTime, String status,
            long readCount, long writeCount, long skipCount, String exitCode, String exitMessage) {
        this.jobInstanceId = jobInstanceId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.status = status;
        this.readCount = readCount;
        this.writeCount = writeCount;
        this.skipCount = skipCount;
        this.exitCode = exitCode;
        this.exitMessage = exitMessage;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getStatus() {
        return status;
    }

    public long getReadCount() {
        return readCount;
    }

    public long getWriteCount() {
        return writeCount;
    }

    public long getSkipCount() {
        return skipCount;
    }

    public String getExitCode() {
        return exitCode;
    }

    public String getExitMessage() {
        return exitMessage;
    }
}
