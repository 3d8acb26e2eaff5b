/*
 * Static helpers that store and read batch state as strings in an ExecutionContext. Record output
 * state is kept in its own text form under the writer's marker key; table details and
 * transformation state are kept as JSON through one shared Gson instance.
 */
package com.pelvofen.bdt.batch;

import com.google.gson.Gson;
import com.pelvofen.bdt.batch.listener.RecordOutputState;
import com.pelvofen.bdt.batch.writer.BatchItemListWriter;
import com.pelvofen.bdt.data.DatabaseTable;
import com.pelvofen.bdt.data.TransformationExecutionContext;

import org.springframework.batch.item.ExecutionContext;

public class BatchUtil {
    private static Gson gson = new Gson();
    public static final String STR_TABLE_DETAILS = "table.details";
    public static final String STR_TABLE_STATE = "table.state";
    public static final String KEY_JOB_EXECUTION_TYPE = "job.execution.type";

    public enum JobType {
        NEW,
        RESTART,
        ROLLBACK
    }

    /**
     * A value under the marker key that isn't a String throws ClassCastException; the text is
     * parsed by RecordOutputState.
     */
    public static RecordOutputState getRecordOutputState(ExecutionContext executionContext) {
        String recoveryState = (String) executionContext.get(BatchItemListWriter.WRITE_MARKER);
        return RecordOutputState.parseRecordOutputState(recoveryState);
    }

    /**
     * A null state leaves the context as it was, so any earlier stored value remains.
     */
    public static void updateRecordOutputState(ExecutionContext executionContext, RecordOutputState state) {
        if(state != null) {
            executionContext.putString(BatchItemListWriter.WRITE_MARKER, state.toString());
        }
    }

    /**
     * Gson returns null for a null string, so a context without this key yields null rather than
     * an exception.
     */
    public static DatabaseTable getSavedTableDetails(ExecutionContext executionContext) {
        String recoveryState = (String) executionContext.get(STR_TABLE_DETAILS);
        return gson.fromJson(recoveryState, DatabaseTable.class);
    }

    public static void updateSavedTableDetails(ExecutionContext executionContext, DatabaseTable state) {
        if(state != null) {
            executionContext.putString(STR_TABLE_DETAILS, gson.toJson(state));
        }
    }

    public static String serialize(Object object) {
        return gson.toJson(object);
    }

    public static TransformationExecutionContext getTransformationTableDetails(ExecutionContext executionContext) {
        String recoveryState = (String) executionContext.get(STR_TABLE_STATE);
        return gson.fromJson(recoveryState, TransformationExecutionContext.class);
    }
}
