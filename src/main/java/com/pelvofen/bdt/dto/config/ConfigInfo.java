/*
 * Top-level configuration, read by Jackson through the annotated constructor: input and output
 * directories, thread count, batch size, the nested VTS, VAE, crypto and data-protection settings,
 * and character sets. Its getters are tagged with the two view interfaces nested at the end.
 * Nested classes tag their secrets with WithPasswordView and everything else with
 * WithoutPasswordView. Serializing with WithoutPasswordView therefore leaves passwords, pins and
 * keys out at every depth, while WithPasswordView writes them too.
 */
package com.pelvofen.bdt.dto.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.pelvofen.bdt.dto.AbstractInfo;

import java.util.List;
import java.util.Map;

public class ConfigInfo extends AbstractInfo {

    private String inputDirectory;
    private String outputDirectory;
    /**
     * Primitive ints, so when threadCount or batchSize is missing from the JSON, Jackson's default
     * leaves it at 0.
     */
    private int threadCount;
    private int batchSize;
    private VtsConfig vts;
    private VaeConfig vae;
    /**
     * Declared as the abstract type, so the type property in the JSON decides the subclass; vae
     * above is typed concretely and needs none.
     */
    private AbstractCryptoInfo crypto;
    private DataProtectionConfig dataProtectionConfig;
    /**
     * A list of maps from names to raw lists, stored as read.
     */
    private List<Map<String, List>> characterSets;

    /**
     * Every argument is bound by its exact JSON name, and no aliases are declared here.
     */
    @JsonCreator
    public ConfigInfo(@JsonProperty("inputDirectory") String inputDirectory, @JsonProperty("outputDirectory") String outputDirectory, @JsonProperty("threadCount") int threadCount, @JsonProperty("batchSize")  int batchSize, @JsonProperty("vts") VtsConfig vts, @JsonProperty("vae") VaeConfig vae, @JsonProperty("crypto") AbstractCryptoInfo crypto, @JsonProperty("dataProtectionConfig") DataProtectionConfig dataProtectionConfig, @JsonProperty("characterSets") List<Map<String, List>> characterSets) {
        this.inputDirectory = inputDirectory;
        this.outputDirectory = outputDirectory;
        this.threadCount = threadCount;
        this.batchSize = batchSize;
        this.vts = vts;
        this.vae = vae;
        this.crypto = crypto;
        this.dataProtectionConfig = dataProtectionConfig;
        this.characterSets = characterSets;
    }

    @JsonView(WithoutPasswordView.class)
    public String getInputDirectory() {
        return inputDirectory;
    }

    @JsonView(WithoutPasswordView.class)
    public String getOutputDirectory() {
        return outputDirectory;
    }

    @JsonView(WithoutPasswordView.class)
    public int getThreadCount() {
        return threadCount;
    }

    @JsonView(WithoutPasswordView.class)
    public int getBatchSize() {
        return batchSize;
    }

    @JsonView(WithoutPasswordView.class)
    public VtsConfig getVts() {
        return vts;
    }

    @JsonView(WithoutPasswordView.class)
    public VaeConfig getVae() {
        return vae;
    }


    @JsonView(WithoutPasswordView.class)
    public AbstractCryptoInfo getCrypto() {
        return crypto;
    }

    @JsonView(WithoutPasswordView.class)
    public DataProtectionConfig getDataProtectionConfig() {
        return dataProtectionConfig;
    }

    public void setDataProtectionConfig(DataProtectionConfig mastermindConfig) {
        this.dataProtectionConfig = mastermindConfig;
    }

    public void setCrypto(AbstractCryptoInfo crypto) {
        this.crypto = crypto;
    }

    public void setInputDirectory(String inputDirectory) {
        this.inputDirectory = inputDirectory;
    }

    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setVts(VtsConfig vts) {
        this.vts = vts;
    }

    public void setVae(VaeConfig vae) {
        this.vae = vae;
    }

    /**
     * Has no JsonView, so under Jackson's default view inclusion it is written in every view.
     */
    public List<Map<String, List>> getCharacterSets() {
        return characterSets;
    }

    public void setCharacterSets(List<Map<String, List>> characterSets) {
        this.characterSets = characterSets;
    }

    /**
     * Marker interfaces for Jackson views; because WithPasswordView extends WithoutPasswordView,
     * members tagged with either are written under WithPasswordView.
     */
    public interface WithoutPasswordView {}
    public interface WithPasswordView extends WithoutPasswordView {}
}
