/*
 * Configuration for AES in counter mode, selected by the type name AES_CTR. It mirrors
 * AesCbcPadInfo but has no policy version. The IV is decoded in the constructor, and missing
 * encodings are later filled in by ColumnConfig through the setters.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.pelvofen.bdt.util.ByteArraySerializer;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.vae.Header;

import javax.xml.bind.DatatypeConverter;

public class AesCtrInfo extends AbstractEncryptActionConfig 
{
	private byte[] iv;
	private String ivSource;
	private Header header;
	private ByteEncoding inputEncoding;
	private ByteEncoding outputEncoding;

	@JsonCreator
	public AesCtrInfo(@JsonProperty("key") final String key, 
															@JsonProperty("iv") final  String iv,
										     		   @JsonProperty("action") final Action action, 
										     		   @JsonProperty("ivSource") final String ivSource,
										     		   @JsonProperty("header") final Header header, 
										     		   @JsonProperty("inputEncoding") ByteEncoding inputEncoding,
										     		   @JsonProperty("outputEncoding") ByteEncoding outputEncoding) {
		super(action, key);
		// A 32-character IV is taken as hex and yields 16 bytes, such as one AES block. Shorter or
		// longer text keeps the string's own bytes, and null leaves the IV unset.
		if (iv != null) {
		  // The hard coded value 32 is hex string length of 16 bytes.
		  if (iv.length() == 32) {
		    this.iv = DatatypeConverter.parseHexBinary(iv);
		  } else {
		    this.iv = iv.getBytes();            
		  }
		}
		this.ivSource = ivSource;
		this.header = header;
		this.inputEncoding = inputEncoding;
		this.outputEncoding = outputEncoding;
	}

	public Mode getMode() {
		return Mode.AES_CTR;
	}

	@JsonSerialize(using = ByteArraySerializer.class)
	public byte[]  getIv() {
		return iv;
	}

	public String getIvSource() {
		return StringUtil.getProcessedValue(ivSource);
	}

	public Header getHeader() {
		return header;
	}

	public ByteEncoding getInputEncoding() {
		return inputEncoding;
	}

	public ByteEncoding getOutputEncoding() {
		return outputEncoding;
	}	
	
    /**
     * Setter used by ColumnConfig to apply a default encoding when the JSON gave none.
     */
    public void setInputEncoding(final ByteEncoding encoding) {
		this.inputEncoding = encoding;
	}
    
    public void setOutputEncoding(final ByteEncoding encoding) {
		this.outputEncoding = encoding;
	}
}
