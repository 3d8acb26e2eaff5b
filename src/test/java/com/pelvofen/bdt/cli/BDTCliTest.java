/*
 * Runs bdt through BdtHome on a fresh temporary home for each test and checks exit codes and
 * printed output. It covers help, an unknown option and -f on a bare home. It then checks
 * validation of a config whose key-store password BdtHome.jce stored encrypted, using a policy
 * file written next to conf/.
 */
package com.pelvofen.bdt.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvofen.bdt.BdtHome;
import com.pelvofen.bdt.BdtHome.Result;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BDTCliTest {

    /**
     * Source and destination are both two-column CSV files with a header row, and the policy's
     * only column, card, is encrypted with key k1.
     */
    static final String POLICY = "{\"id\": \"p1\", \"name\": \"p1\", \"source\": {\"@type\": \"CSV_FILE\", \"filepath\": \"a.csv\", "
            + "\"delimiter\": \",\", \"qualifier\": \"\\\"\", \"columnCount\": 2, \"hasHeaderRow\": true}, "
            + "\"destination\": {\"@type\": \"CSV_FILE\", \"filepath\": \"b.csv\", \"delimiter\": \",\", "
            + "\"columnCount\": 2, \"hasHeaderRow\": true}, \"tables\": [{\"columns\": [{\"name\": \"card\", "
            + "\"action\": \"ENCRYPT\", \"config\": [{\"@type\": \"AES_CBC_PAD\", \"key\": \"k1\", "
            + "\"iv\": \"000102030405060708090a0b0c0d0e0f\"}]}]}]}";

    @TempDir
    Path dir;

    @Test
    public void helpParseErrorAndPropertyFile() throws Exception {
        BdtHome h = new BdtHome(dir);
        Result help = h.run("-h");
        assertEquals(0, help.exit, help.out);
        assertTrue(help.out.contains("usage: bdt"), help.out);

        // An unknown option exits 1 and still prints the usage text.
        Result bad = h.run("-x");
        assertEquals(1, bad.exit, bad.out);
        assertTrue(bad.out.contains("Unrecognized option: -x") && bad.out.contains("usage: bdt"), bad.out);

        Result f = h.run("-f");
        assertEquals(0, f.exit, f.out);
    }

    /** -e stores the key-store password encrypted; -v then decrypts it and validates config and policy. */
    @Test
    public void storedPasswordValidatesConfigAndPolicy() throws Exception {
        // The config written by jce must not hold the plain password, which the assertion below
        // checks.
        BdtHome h = BdtHome.jce(dir, "changeit");
        h.write("in/a.csv", "id,card\n1,4111111111111111\n");
        h.write("policy.json", POLICY);
        String config = h.read("conf/bdt.config");
        assertFalse(config.contains("changeit"), config);

        // The -v run has to decrypt the stored password to open the key store before it reports
        // success.
        Result v = h.run("-c", "../conf/bdt.config", "-p", "../policy.json", "-v");
        assertEquals(0, v.exit, v.out);
        assertTrue(v.out.contains("Validation successful"), v.out);

        // without -c the default ../conf/bdt.config is read
        Result byDefault = h.run("-p", "../policy.json", "-v");
        assertEquals(0, byDefault.exit, byDefault.out);

        // an input directory that does not exist is listed as an error
        h.write("conf/bdt.config", config.replace("../in", "../missing"));
        // The config now names ../missing as the input directory, so validation exits 1 and names
        // that path.
        Result missing = h.run("-p", "../policy.json", "-v");
        assertEquals(1, missing.exit, missing.out);
        assertTrue(missing.out.contains("../missing"), missing.out);
    }

    @Test
    public void wrongKeyStorePasswordFailsValidation() throws Exception {
        // The stored password "wrong" does not open the key store that jce made, so validation
        // reports errors and exits 1.
        BdtHome h = BdtHome.jce(dir, "wrong");
        h.write("in/a.csv", "id,card\n1,4111111111111111\n");
        h.write("policy.json", POLICY);

        Result v = h.run("-p", "../policy.json", "-v");
        assertEquals(1, v.exit, v.out);
        assertTrue(v.out.contains("Validation errors"), v.out);
    }
}
