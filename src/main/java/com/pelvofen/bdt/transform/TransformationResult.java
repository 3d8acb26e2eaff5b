package com.pelvofen.bdt.transform;

/**
 * Outcome counts of one batch of records: processed is success plus error.
 */
public class TransformationResult {

    private final long successCount;
    private final long errorCount;

    public TransformationResult(long successCount, long errorCount) {
        this.successCount = successCount;
        this.errorCount = errorCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public long getProcessedCount() {
        return successCount + errorCount;
    }
}
