package com.pelvofen.bdt.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import javax.xml.bind.DatatypeConverter;

/**
 * Writes a byte[] (an IV or a tweak) as a hex string, the form the policy constructors read back
 * with DatatypeConverter.parseHexBinary. A null array is written as null.
 */
public class ByteArraySerializer extends JsonSerializer<byte[]> {

    @Override
    public void serialize(byte[] value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if (value == null) {
            gen.writeNull();
        } else {
            gen.writeString(DatatypeConverter.printHexBinary(value));
        }
    }
}
