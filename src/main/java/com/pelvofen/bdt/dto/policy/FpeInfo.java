/*
 * Format-preserving configuration for the FPE type name. All state and tweak handling come from
 * AbstractFpeInfo, and the creator forwards every JSON property to it unchanged.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class FpeInfo extends AbstractFpeInfo
{
	@JsonCreator
	public FpeInfo(@JsonProperty("key") final String key, 
					@JsonProperty("characterSet") final String characterSet, 
					@JsonProperty("tweak") final String tweak,
					@JsonProperty("action") final Action action,
					@JsonProperty("tweakSource") final String tweakSource,
					/* json property allowSingleCharInputs is accepted as an alias of allowSmallInputs */
				    @JsonProperty("allowSmallInputs") @JsonAlias("allowSingleCharInputs")  final boolean allowSmallInputs,
				    @JsonProperty("keepleft") final int keepleft,
				    @JsonProperty("keepright") final int keepright,
				    @JsonProperty("policyVersion") final int version) {
		super(action, key, characterSet, tweak, tweakSource, allowSmallInputs, keepleft, keepright, version);
	}

	/**
	 * This always returns Mode.FPE. FF1Info and FpeAesInfo define no getMode.
	 */
	public Mode getMode() {
		return Mode.FPE;
	}
}
