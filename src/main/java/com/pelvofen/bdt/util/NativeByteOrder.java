/*
 * Singleton that reads the JVM's native byte order once, when the enum is initialised, and keeps a
 * mode number and the matching UTF-32 charset name.
 */
package com.pelvofen.bdt.util;

import java.nio.ByteOrder;

public enum NativeByteOrder {
	
	INSTANCE;
	
	private int mode;
	private String encoding;
	
	private NativeByteOrder() {
		if(ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
			mode = 4;
			encoding ="UTF-32LE";
		} else {
			mode = 5;
			encoding ="UTF-32BE";
		}
	}
	
	public int getEncodingMode() {
		return mode;
	}
	
	public String getUTFEncoding() {
		return encoding;
	}
}
