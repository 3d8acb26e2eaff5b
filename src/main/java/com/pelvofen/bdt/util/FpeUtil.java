/*
 * Hashes a string into a long and packs a long into eight little-endian bytes.
 */
package com.pelvofen.bdt.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FpeUtil {

    public static long ullHash(String value) {
        long ull = 0x00010001;
        for (int i = 0; i < value.length();) {
            // Multiply-by-3 rolling hash that wraps on overflow; an empty string returns the seed
            // unchanged.
            ull = ull * 3 + value.charAt(i++);
        }

        return ull;
    }

    public static byte[] longToByteArray(long value) {

        return ByteBuffer.allocate(Long.BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(value)
                .array();
    }

}
