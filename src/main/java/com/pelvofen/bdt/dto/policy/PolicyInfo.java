/*
 * Holds one user policy as Jackson builds it through the annotated constructor. It carries source
 * and destination data descriptions, both typed by T, plus the table list, the FPE mode and
 * several flags. caseSensitive is handed to AbstractInfo's constructor and also kept in a field of
 * its own. After construction only the id can change, through setId; every other value stays as
 * the JSON gave it.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.dto.policy.data.AbstractDataInfo;

import java.util.List;

/**
 * contains the policy specification provided by the user
 */
public class PolicyInfo<T extends AbstractDataInfo> extends AbstractInfo {

    private String id;
    private String name;
    private String description;
    /**
     * source and destination share the type parameter T, so one PolicyInfo declares a single
     * AbstractDataInfo type for both sides.
     */
    private T source;
    private T destination;
    private boolean createBadRecordFile;
    private FPEMode fpemode;
    private List<TableConfig> tables;
    @JsonIgnore
    private boolean encryption;
    @JsonIgnore
    private boolean tokenization;
    private boolean inPlaceUpdate;
    private boolean caseSensitive;
    private boolean trimSpaces;
    private boolean enableHexLiteral;

    /**
     * Under Jackson's default settings, a boolean flag missing from the JSON arrives here as
     * false.
     */
    @JsonCreator
    public PolicyInfo(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("description") String description,
        @JsonProperty("caseSensitive") boolean caseSensitive, @JsonProperty("trimSpaces") boolean trimSpaces, @JsonProperty("enableHexLiteral") boolean enableHexLiteral,
        @JsonProperty("source") T dataSource, @JsonProperty("destination") T dataDestination,
        @JsonProperty("fpemode") FPEMode fpemode, @JsonProperty("tables") List<TableConfig> tables, @JsonProperty("encryption") boolean encryption, @JsonProperty("tokenization") boolean tokenization, @JsonProperty("inPlaceUpdate") boolean inPlaceUpdate, @JsonProperty("createBadRecordFile") boolean createBadRecordFile) {
        // The caseSensitive field set below has no getter in this class, so callers read the case
        // rule through AbstractInfo.
        super(caseSensitive);
        this.id = id;
        this.name = name;
        this.description = description;
        this.source = dataSource;
        this.destination = dataDestination;
        this.caseSensitive = caseSensitive;
        this.tables = tables;
        this.fpemode = fpemode;
        this.encryption = encryption;
        this.tokenization = tokenization;
        this.createBadRecordFile = createBadRecordFile;
        this.inPlaceUpdate = inPlaceUpdate;
        // whether trimming of spaces is enabled at policy level
        this.trimSpaces = trimSpaces;
        this.enableHexLiteral = enableHexLiteral;
    }

    
    public boolean isenableHexLiteral() {
        return enableHexLiteral;
    }


    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public T getDataSource() {
        return this.source;
    }

    public T getDataDestination() {
        return destination;
    }
    
    public FPEMode getFpemode() {
        return this.fpemode;
    }

    public List<TableConfig> getTables() {
        return tables;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasEncryption() {
        return encryption;
    }

    public boolean hasTokenization() {
        return tokenization;
    }

    /**
     * This is the only mutator; an id assigned here replaces the one read from the JSON.
     */
    public void setId(String id) {
        this.id = id;
    }
    
    public boolean createBadRecordFile() {
        return this.createBadRecordFile;
    }
    
    public boolean isInPlaceUpdate() {
        return this.inPlaceUpdate;
    }


    /**
     * The policy-wide trim flag is returned exactly as the constructor received it.
     */
    public boolean getTrimSpaces() {
        return trimSpaces;
    }
}
