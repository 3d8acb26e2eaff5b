/*
 * Checks the utility code that the jobs depend on. A JSON policy is parsed into PolicyInfo and
 * scanned for crypto steps, JsonUtil writes pretty-printed JSON with an optional header,
 * StringUtil escaping round-trips, and StringUtil's BASE2 byte conversions keep binary values by
 * identity. The one piece of shared state is the static StringUtil.enableHexLiteral flag, which a
 * test turns on and resets in a finally block.
 */
package com.pelvofen.bdt.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvofen.bdt.dto.policy.ByteEncoding;
import com.pelvofen.bdt.dto.policy.PolicyInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Policy, JSON and string helpers that the jobs rest on. */
public class UtilTest {

    @TempDir
    Path dir;

    /** A rekey that detokenizes and then encrypts needs the crypto service. */
    @Test
    public void rekeyWithEncryptionSecondNeedsCrypto() {
        PolicyInfo<?> policy = JsonUtil.fromJson("{\"tables\": [{\"columns\": [{\"name\": \"card\", \"action\": \"REKEY\", "
                + "\"config\": [{\"@type\": \"TOKENIZE\", \"action\": \"DETOKENIZE\", \"tokenGroup\": \"g\", \"tokenTemplate\": \"t\"}, "
                + "{\"@type\": \"AES_CBC_PAD\", \"action\": \"ENCRYPT\", \"key\": \"k\"}]}]}]}", PolicyInfo.class);
        // The crypto step is the second entry in the REKEY config list, after a DETOKENIZE
        // tokenization step, so the check has to look past the first step.
        assertTrue(PolicyUtil.hasCryptoOp(policy));
    }

    /** Both overloads write a file that does not exist yet. */
    @Test
    public void toJsonFileWritesNewFiles() throws Exception {
        JsonUtil.toJsonFile(dir.resolve("a.json").toString(), Arrays.asList("x"), "/*c*/");
        JsonUtil.toJsonFile(new File(dir.toFile(), "b.json"), Arrays.asList("y"), null);
        // The header comes first, then a newline, then the pretty-printed list. With a null
        // header, as for b.json, the file holds only the JSON.
        assertEquals("/*c*/\n[ \"x\" ]", new String(Files.readAllBytes(dir.resolve("a.json")), "UTF-8"));
        assertEquals("[ \"y\" ]", new String(Files.readAllBytes(dir.resolve("b.json")), "UTF-8"));
    }

    @Test
    public void unEscapeStringReversesEscapeString() {
        assertEquals("a,b$1,c", StringUtil.unEscapeString(StringUtil.escapeString("a,b$1,c", ","), ","));
    }

    /** BASE2 cipher text stays bytes, and a binary field to decrypt with hex literals on keeps its bytes. */
    @Test
    public void binaryValuesKeepTheirBytes() {
        byte[] bytes = {1, 2, 3};
        // This is assertSame rather than an equals check, because BASE2 cipher text is handed back
        // as the very array that was passed in.
        assertSame(bytes, StringUtil.convertToList(new byte[][] {bytes}, ByteEncoding.BASE2, Cipher.ENCRYPT_MODE).get(0));
        List<Object> fields = new ArrayList<>(Arrays.asList(bytes, "x'0A0B'"));
        StringUtil.enableHexLiteral = true;
        try {
            byte[][] result = StringUtil.convertToByteArrayFromObject(fields, ByteEncoding.BASE2, Cipher.DECRYPT_MODE);
            assertSame(bytes, fields.get(0));
            assertArrayEquals(bytes, result[0]);
            // With hex literals on, the x'...' entry is rewritten in place in the list to its bare
            // hex digits.
            assertEquals("0A0B", fields.get(1));
        } finally {
            StringUtil.enableHexLiteral = false;
        }
    }
}
