/*
 * Format-preserving configuration for the FPE_AES type name. It adds an IV, the IV's source and a
 * tweakAlgo string to the shared FPE fields. The parent still decodes the tweak and keeps its text
 * for getTweakFPEAES.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvofen.bdt.util.StringUtil;

public class FpeAesInfo extends AbstractFpeInfo
{
	private String iv;
	private String ivSource;
	private String tweakAlgo;

	@JsonCreator
	public FpeAesInfo(@JsonProperty("key") final String key,
				   @JsonProperty("characterSet") final String characterSet,
				   @JsonProperty("tweak") final String tweak,
				   @JsonProperty("iv") final String iv,
				   @JsonProperty("ivSource") final String ivSource,
				   @JsonProperty("action") final Action action,
				   @JsonProperty("tweakSource") final String tweakSource,
				   /* json property allowSingleCharInputs is accepted as an alias of allowSmallInputs */
				   @JsonProperty("allowSmallInputs") @JsonAlias("allowSingleCharInputs")  final boolean allowSmallInputs,
				   @JsonProperty("keepleft") final int keepleft,
				   @JsonProperty("keepright") final int keepright,
				   @JsonProperty("policyVersion") final int version,
				   @JsonProperty("tweakAlgo") final String tweakAlgo) {
		super(action, key, characterSet, tweak, tweakSource, allowSmallInputs, keepleft, keepright, version);
		// Unlike the AES and DESede configurations, the IV is kept as the unparsed string; no hex
		// decoding or length check happens here.
		this.iv = iv;
		this.ivSource = ivSource;
		this.tweakAlgo = tweakAlgo;
	}

	public String getIv() {
		return iv;
	}

	public String getIvSource() {
		// Like the other ivSource getters, this passes the stored value through
		// StringUtil.getProcessedValue.
		return StringUtil.getProcessedValue(ivSource);
	}

	public String getTweakAlgo() {
		return tweakAlgo;
	}
}
