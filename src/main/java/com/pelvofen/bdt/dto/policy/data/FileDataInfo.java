/*
 * Describes a delimited text file registered as "CSV_FILE". It adds a column delimiter and an
 * optional qualifier to the shared file settings, which AbstractFileInfo keeps: path, encoding,
 * column count, header flag and unescape flag.
 */
package com.pelvofen.bdt.dto.policy.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FileDataInfo extends AbstractFileInfo {
    // The delimiter between columns within each row
    private String delimiter;
    
    // The qualifier, if any
    private String qualifier;

    /**
     * The JSON key "filepath" binds to inputFile. Because hasHeaderRow is a Boolean, an absent
     * value stays null rather than defaulting to false.
     */
    @JsonCreator
    public FileDataInfo(@JsonProperty("filepath") String inputFile, @JsonProperty("delimiter") String delimiter,
    		@JsonProperty("qualifier") String qualifier, @JsonProperty("columnCount") int columnCount,
            @JsonProperty("hasHeaderRow") Boolean hasHeaderRow, @JsonProperty("unescapeInput") boolean unescapeInput, @JsonProperty("encoding") String encoding) {
        super(inputFile, encoding, columnCount, hasHeaderRow, unescapeInput);
        this.delimiter = delimiter;
        this.qualifier = qualifier;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getQualifier() {
		return qualifier;
	}

	public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}    
}
