package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;

import java.util.List;

/**
 * This class contains the configuration of particular column of a given table in database
 * This specifies the name of the column, length (if required), type of the column,
 * actions to be taken on and config of one or more actions to perform on the column.
 *
 * @param <T> - type of column configuration
 * 
 */
public class ColumnConfig<T extends AbstractActionConfig> extends AbstractInfo 
{
    private String name;
    private String targetColName;
    private String srcColumnAction;
    private int targetColLength;
    private Action action;
    private List<T> config;

	@JsonCreator
    public ColumnConfig(@JsonProperty("name") final String name, 
    							   @JsonProperty("targetColName") final String targetColName,
    							   @JsonProperty("srcColumnAction") final String srcColumnAction,
    						      @JsonProperty("targetColLength") final int targetColLength, 
    						      @JsonProperty("action") final Action action,
    						      @JsonProperty("config") final List<T> config) {
        this.name = name;
        this.targetColName = targetColName;
        this.srcColumnAction = srcColumnAction;
        this.targetColLength = targetColLength;
        this.action = action;
        this.config = config;
        // Defaults apply only when config is non-empty. ENCRYPT/DECRYPT fills only the first
        // entry, using the column's action. REKEY needs exactly two entries and uses each entry's
        // own action. Any other size or action leaves the encodings as given.
        if (config != null && config.size() > 0) {
  		if (action == Action.ENCRYPT || action == Action.DECRYPT) {
  			// Encrypt/decrypt will have only one action (single config entry).
  			setDefaultEncodings(action, config.get(0));
  		} else if (action == Action.REKEY && config.size() == 2) { // rekey has two actions, each with its own config
  			setDefaultEncodings(config.get(0).getAction(), config.get(0));
	  		setDefaultEncodings(config.get(1).getAction(), config.get(1));
  		}
        }
    }

    /**
     * Only null encodings are filled, so values set in the JSON win. Only AesCbcPadInfo,
     * AesCtrInfo and DESedeInfo carry encodings; other config types and other actions are left
     * unchanged.
     */
    private void setDefaultEncodings(final Action action, final AbstractActionConfig act) {
      if (action == Action.ENCRYPT || action == Action.DECRYPT) {
        if (act instanceof AesCbcPadInfo) {
          AesCbcPadInfo config = (AesCbcPadInfo)act;
          if (config.getInputEncoding() == null) {
            config.setInputEncoding(MiscUtil.getDefaultInputEncoding(action));
          }
          if (config.getOutputEncoding() == null) {
            config.setOutputEncoding(MiscUtil.getDefaultOutputEncoding(action));
          }
        } else if (act instanceof AesCtrInfo) {
          AesCtrInfo config = (AesCtrInfo)act;
          if (config.getInputEncoding() == null) {
            config.setInputEncoding(MiscUtil.getDefaultInputEncoding(action));
          }
          if (config.getOutputEncoding() == null) {
            config.setOutputEncoding(MiscUtil.getDefaultOutputEncoding(action));
          }
        } else if (act instanceof DESedeInfo) {
          DESedeInfo config = (DESedeInfo)act;
          if (config.getInputEncoding() == null) {
            config.setInputEncoding(MiscUtil.getDefaultInputEncoding(action));
          }
          if (config.getOutputEncoding() == null) {
            config.setOutputEncoding(MiscUtil.getDefaultOutputEncoding(action));
          }
        }
      }
    }
    
    public String getName() {
        return StringUtil.getProcessedValue(name);
    }

    // in some cases it is necessary to preserve the case of the column name
    public String getNameInSameCase() {
        return name; 
    }
    
    // in some cases it is necessary to preserve the case of the target column name
    public String getTargetColNameInSameCase() {
    	return targetColName;
    }
    
    public String getTargetColName() {
    	return StringUtil.getProcessedValue(targetColName);
    }

    public String getSrcColumnAction() {
	// A null or empty value reads as "preserve". getActualSrcColumnAction returns the raw value,
	// null included.
	if ((this.srcColumnAction == null) || (this.srcColumnAction.isEmpty()))   {
		return "preserve";
	} else { 
		 return this.srcColumnAction;
	}
    }

    public String getActualSrcColumnAction() {
	return this.srcColumnAction;
    }

    public Action getAction() {
        return action;
    }

    public List<T> getConfig() {
        return config;
    }

	public int getTargetColLength() {
		// The check runs on read, not in the constructor, so a negative length parses and fails
		// only when this getter is called.
		if (this.targetColLength < 0){
			throw new VbtException("targetColLength of "+targetColName+" cannot be negative");
		}
		return this.targetColLength;
	}
}
