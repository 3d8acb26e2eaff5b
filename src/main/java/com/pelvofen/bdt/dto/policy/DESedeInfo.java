/*
 * Triple-DES configuration, selected by the type name DESede. Unlike the AES configurations, the
 * mode and padding are read from JSON rather than fixed by the class. The IV is decoded at
 * construction, and the encodings can be defaulted later by ColumnConfig through the setters.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelvofen.bdt.util.ByteArraySerializer;
import com.pelvofen.bdt.util.StringUtil;

import javax.xml.bind.DatatypeConverter;

public class DESedeInfo extends AbstractEncryptActionConfig 
{
	private byte[] iv;
	private PaddingDes padding;
	private ModeDes mode;
	private ByteEncoding inputEncoding;
	private ByteEncoding outputEncoding;
	private String ivSource;

	/**
	 * Jackson matches these by exact constant name, so JSON must say "PKCS5Padding" or
	 * "NoPadding". Any other spelling fails deserialization.
	 */
	public enum PaddingDes {
	      PKCS5Padding, NoPadding
	}

	/**
	 * The JSON value for mode must be "CBC" or "ECB", spelled exactly. A missing mode leaves the
	 * field null.
	 */
	public enum ModeDes {
	      CBC, ECB
	}

	@JsonCreator
	public DESedeInfo(@JsonProperty("key") final String key, 
													@JsonProperty("iv") final String iv,
							    					@JsonProperty("action") final Action action, 
							    					@JsonProperty("ivSource") final String ivSource,
							    					@JsonProperty("mode") final ModeDes modeInfo,
		    	                                  @JsonProperty("padding") final PaddingDes paddingInfo, 
		    	                                  @JsonProperty("inputEncoding") ByteEncoding inputEncoding,
		    	                                  @JsonProperty("outputEncoding") ByteEncoding outputEncoding) {
		super(action, key);
		// Sixteen characters are read as hex and give 8 bytes, one TDES block; for example,
		// "0001020304050607" becomes the bytes 00 through 07. Other lengths keep the string's
		// bytes, and null leaves the IV null.
		if (iv != null) {
		  // TDES block size is 64 bits, 8 bytes
		  // The hard coded value 16 is hex string length of 8 bytes.
		  if (iv.length() == 16) {
		    this.iv = DatatypeConverter.parseHexBinary(iv);
		  } else {
		    this.iv = iv.getBytes();
		  }
		}
		this.ivSource = ivSource;
		this.padding = paddingInfo;
		this.mode = modeInfo;
		this.inputEncoding = inputEncoding;
		this.outputEncoding = outputEncoding;
	}


	@JsonSerialize(using = ByteArraySerializer.class)
	public byte[]  getIv() {
		return iv;
	}

	public String getIvSource() {
		return StringUtil.getProcessedValue(ivSource);
	}

	public PaddingDes getPadding() {
		return padding;
	}

	public ModeDes getMode() {
		return mode;
	}

	public ByteEncoding getInputEncoding() {
		return inputEncoding;
	}

	public ByteEncoding getOutputEncoding() {
		return outputEncoding;
	}
	
    /**
     * ColumnConfig calls this only if inputEncoding came back null from JSON.
     */
    public void setInputEncoding(final ByteEncoding encoding) {
		this.inputEncoding = encoding;
	}
    
    public void setOutputEncoding(final ByteEncoding encoding) {
		this.outputEncoding = encoding;
	}
}
