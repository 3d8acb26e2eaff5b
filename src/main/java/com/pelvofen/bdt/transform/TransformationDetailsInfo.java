/*
 * Carries one transformation's details (id, name, description, owner, record count, batch
 * execution details and log file path) for storage and JSON output. The two nested marker
 * interfaces are Jackson JSON views. Getters tagged with WithoutPasswordView appear under both
 * views. Owner and log file path are tagged with WithPasswordView, so they appear only when
 * serializing with that view. The log file path has no setter, so it is filled only through the
 * full constructor.
 */
package com.pelvofen.bdt.transform;

import com.fasterxml.jackson.annotation.JsonView;

public class TransformationDetailsInfo {
    public interface WithoutPasswordView {
    }

    /**
     * Extends the narrower view, so under Jackson's view rules everything tagged
     * WithoutPasswordView is also written with this one.
     */
    public interface WithPasswordView extends WithoutPasswordView {
    }

    private String id;
    private String name;
    private String description;
    private String owner;
    private long recordCount;
    private TransformJobExecutionDetails executionDetails;
    private String logfilepath;

    public TransformationDetailsInfo() {
    }

    /**
     * Arguments are positional, and the DAO row mapper passes them in exactly this order.
     */
    public TransformationDetailsInfo(String id, String name, String description, String owner,
            long recordCount, TransformJobExecutionDetails executionDetails, String logfilepath) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.recordCount = recordCount;
        this.description = description;
        this.executionDetails = executionDetails;
        this.logfilepath = logfilepath;
    }

    @JsonView(WithoutPasswordView.class)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JsonView(WithoutPasswordView.class)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonView(WithPasswordView.class)
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @JsonView(WithoutPasswordView.class)
    public long getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(long recordCount) {
        this.recordCount = recordCount;
    }

    @JsonView(WithoutPasswordView.class)
    public TransformJobExecutionDetails getExecutionDetails() {
        return executionDetails;
    }

    public void setExecutionDetails(TransformJobExecutionDetails executionDetails) {
        this.executionDetails = executionDetails;
    }

    @JsonView(WithoutPasswordView.class)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @JsonView(WithPasswordView.class)
    public String getLogfilepath() {
        return logfilepath;
    }

}
