package com.pelvofen.bdt.transform;

import com.pelvofen.bdt.data.DataRepository;
import com.pelvofen.bdt.data.DatabaseTable;

import java.util.List;

/**
 * Repositories and in-place tables kept by TransformationService for one policy id between calls.
 */
public class TransformationProfile {

    private final String id;
    private DataRepository datasource;
    private DataRepository datadestination;
    /**
     * Tables prepared for an in-place run, in step order.
     */
    private List<DatabaseTable> tables;

    public TransformationProfile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public DataRepository getDatasource() {
        return datasource;
    }

    public void setDatasource(DataRepository datasource) {
        this.datasource = datasource;
    }

    public DataRepository getDatadestination() {
        return datadestination;
    }

    public void setDatadestination(DataRepository datadestination) {
        this.datadestination = datadestination;
    }

    public List<DatabaseTable> getTables() {
        return tables;
    }

    public void setTables(List<DatabaseTable> tables) {
        this.tables = tables;
    }
}
