package com.pelvofen.bdt.dto.policy;

/**
 * This class represent various ways of encoding a byte array into string. Typically this is
 * useful for data sources where bytes cannot be readily converted into string. 
 * So these encoding schemes provide easy way to capture a byte array into string format.
 * If for example <code>base64</code> encoding is used, then data received is first base 64
 * decoding to get byte array
 *
 */
public enum ByteEncoding 
{
	/** sequence of bits i.e. strings of 0 and 1 */
	BASE2, 
	/** base 16 specifies byte array has hex format based encoding */
	BASE16, 
	/** base 64 encoding of bytes, e.g. aGVsbG8= */
	BASE64, 
	
	/**
	 * These entries name character encodings, and the BE/LE suffix states the byte order.
	 */
	UTF8, 
	UTF16BE, 
	UTF16LE, 
	UTF32BE,
	UTF32LE;
}
