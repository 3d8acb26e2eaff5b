/*
 * Base of every action configuration read from a policy's JSON. Jackson picks the concrete
 * subclass from a type-name property, which defaults to "@type", matched against the names listed
 * below. For example, "AES_CBC_PAD" builds AesCbcPadInfo, and an unlisted name fails
 * deserialization. Only the Action is held here; subclasses pass it up through the protected
 * constructor.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.pelvofen.bdt.dto.AbstractInfo;

/**
 * This class is parent class of Encryptiion and decryption action configurations.
 *
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
	@JsonSubTypes.Type(value = AesCbcPadInfo.class, name = "AES_CBC_PAD"),
	@JsonSubTypes.Type(value = FpeInfo.class, name = "FPE"),
	@JsonSubTypes.Type(value = JceFpeInfo.class, name = "FPE_JCE"),
	@JsonSubTypes.Type(value = DESedeInfo.class, name = "DESede"),
	@JsonSubTypes.Type(value = FF1Info.class, name = "FF1"),
	@JsonSubTypes.Type(value = AesCtrInfo.class, name = "AES_CTR"),
	@JsonSubTypes.Type(value = Tokenization.class, name = "TOKENIZE"),
	@JsonSubTypes.Type(value = FpeAesInfo.class, name = "FPE_AES"),
	@JsonSubTypes.Type(value = Rekey.class, name = "REKEY")
})
public class AbstractActionConfig extends AbstractInfo
{
	protected Action action;
	
	protected AbstractActionConfig(final Action action)
	{
		this.action = action;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}	
}
