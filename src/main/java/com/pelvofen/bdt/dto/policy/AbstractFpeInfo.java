/*
 * Shared state for the format-preserving configurations, built through the protected creator that
 * each subclass calls with its own JSON properties. The tweak text is turned into bytes once, at
 * construction. The original text is kept separately for getTweakFPEAES and left out of JSON
 * output. keepleft and keepright are stored exactly as given, with no range checks.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelvofen.bdt.util.ByteArraySerializer;
import com.pelvofen.bdt.util.FpeUtil;
import com.pelvofen.bdt.util.StringUtil;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;

public class AbstractFpeInfo extends AbstractEncryptActionConfig 
{
	private String characterSet;
	private byte[] tweak;
	@JsonIgnore
	private String tweakFPEAES;
	private String tweakSource;
	private int keepleft;
	private int keepright;
	private boolean allowSmallInputs;
	private int policyVersion;

	@JsonCreator
	protected AbstractFpeInfo(@JsonProperty("action") final Action action, 
							  @JsonProperty("key") final String key,
							  @JsonProperty("characterSet") final String characterSet, 
							  @JsonProperty("tweak") final String tweak,
							  @JsonProperty("tweakSource") final String tweakSource,
							  /* allowSingleCharInputs is accepted as an alias of allowSmallInputs */
							  @JsonProperty("allowSmallInputs") @JsonAlias("allowSingleCharInputs") final boolean allowSmallInputs, 
							  @JsonProperty("keepleft") final int keepleft,
							  @JsonProperty("keepright") final int keepright, 
							  @JsonProperty("policyVersion") final int version) {
		super(action, key);
		this.characterSet = characterSet;
		// A null or empty tweak leaves the byte tweak null. "auto", in any case, derives bytes
		// from FpeUtil.ullHash of the key. Anything else must be hex: "0a1b" gives two bytes,
		// while odd-length or non-hex text makes parseHexBinary throw IllegalArgumentException.
		if (StringUtils.isNotEmpty(tweak)) {
			if ("auto".equalsIgnoreCase(tweak)) {
				long hashKey = FpeUtil.ullHash(key);
				this.tweak = FpeUtil.longToByteArray(hashKey);
			} else {
			  this.tweak = DatatypeConverter.parseHexBinary(tweak);
			}
		}
		// Kept as the unparsed text, including "auto" or null, because the tweak field holds only
		// decoded bytes.
		this.tweakFPEAES = tweak;
		this.allowSmallInputs = allowSmallInputs;
		this.tweakSource = tweakSource;
		this.keepleft = keepleft;
		this.keepright = keepright;
		this.policyVersion = version;
	}

	public String getCharacterSet() {
		return characterSet;
	}

	@JsonSerialize(using = ByteArraySerializer.class)
	public byte[] getTweak() {
		return tweak;
	}

	public String getTweakFPEAES()
	{
		return this.tweakFPEAES;
	}

	public String getTweakSource()
	{
		return StringUtil.getProcessedValue(this.tweakSource);
	}
	
	public int getKeepleft()
	{
		return this.keepleft;
	}

	public int getKeepright()
	{
		return this.keepright;
	}

	/**
	 * Returns allowSmallInputs. Jackson names this getter's property allowSingleCharInputs, which
	 * the creator accepts as an alias.
	 */
	public boolean isAllowSingleCharInputs()
	{
		return this.allowSmallInputs;
	}

	/**
	 * Returns policyVersion, which is 0 when the JSON omits it because the creator takes a
	 * primitive int.
	 */
	public int getVersion()
	{
		return this.policyVersion;
	}
	
}
