package com.pelvofen.bdt.vae;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.util.Collections.singletonList;

import com.pelvofen.bdt.BdtHome;
import com.pelvofen.bdt.BdtHome.Result;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * VAE crypto through bin/bdt, with the PKCS#11 stand-in: libPath names a PKCS12 key store and the
 * PIN (stored with -e) is its password.
 */
public class VaeCliTest {

    static final String IV = "000102030405060708090a0b0c0d0e0f";

    /** Column name and config: one column per algorithm and option. */
    static final String[][] COLUMNS = {
        {"card", "{\"@type\": \"AES_CBC_PAD\", \"key\": \"vk1\", \"iv\": \"" + IV + "\"}"},
        {"name", "{\"@type\": \"AES_CBC_PAD\", \"key\": \"vk1\", \"ivSource\": \"ivcol\", \"header\": \"V1_5\"}"},
        {"mail", "{\"@type\": \"AES_CBC_PAD\", \"key\": \"vk2\", \"iv\": \"" + IV + "\", \"header\": \"V1_5_Base64\"}"},
        {"city", "{\"@type\": \"AES_CTR\", \"key\": \"vk2\", \"ivSource\": \"ivcol\", \"header\": \"ALL\"}"},
        {"town", "{\"@type\": \"AES_CTR\", \"key\": \"vk2\", \"iv\": \"" + IV + "\"}"},
        {"phone", "{\"@type\": \"FF1\", \"key\": \"vk1\", \"tweak\": \"a1b2c3d4e5f6\", \"characterSet\": \"digits\"}"},
        {"fax", "{\"@type\": \"FF1\", \"key\": \"vk1\", \"tweakSource\": \"tw\", \"characterSet\": \"0123456789\"}"},
        {"acct", "{\"@type\": \"FPE\", \"key\": \"vk2\", \"tweak\": \"0102030405060708\", \"characterSet\": \"digits\", "
                + "\"keepleft\": 2, \"keepright\": 2}"},
    };

    /**
     * Column r: FPE with the tweak from a column, rekeyed from vk1 to vk2. It and column fax name
     * their character set by its characters, which the config does not define.
     */
    static final String R = "{\"@type\": \"FPE\", \"key\": \"%s\", \"tweakSource\": \"tw\", \"characterSet\": \"0123456789\"}";

    static final String INPUT = "id,card,name,mail,city,town,phone,fax,acct,r,ivcol,tw\n"
            + "1,4111111111111111,Alice Smith,alice@example.com,Zürich,Köln,+1 (555) 123-4567,0201234567,"
            + "00012345678,4111-1111-1111-1111,00112233445566778899aabbccddeeff,0a0b0c0d\n"
            + "2,5500000000000004,Bob Jones,bob@example.com,Paris,Lyon,555-987-6543,987654,"
            + "98765432101,5500 0000 0000 0004,ffeeddccbbaa99887766554433221100,plaintweak\n";

    @TempDir
    Path dir;

    /**
     * "crypto": {"@type": "VAE"}: -v finds the keys, reports a missing one (VAL-1014) and a wrong
     * PIN (VAL-1013); every algorithm round-trips through ENCRYPT and DECRYPT (fpemode ASCII), and
     * REKEY moves column r from vk1 to vk2.
     */
    @Test
    public void cryptoSectionValidatesRoundTripsAndRekeys() throws Exception {
        BdtHome h = vaeHome("crypto");
        h.write("in/data.csv", INPUT);
        List<String> enc = columns("ENCRYPT");
        enc.add(column("r", "ENCRYPT", String.format(R, "vk1")));
        h.write("enc.json", policy("enc", "data.csv", "enc.csv", "ASCII", 12, enc));
        h.write("nokey.json", policy("nokey", "data.csv", "enc.csv", "ASCII", 12,
                singletonList(column("r", "ENCRYPT", String.format(R, "nokey")))));
        storePin(h, "secret12");

        Result ok = h.run("-p", "../enc.json", "-v");
        assertEquals(0, ok.exit, ok.out);
        assertTrue(ok.out.contains("Validation successful"), ok.out);

        Result missing = h.run("-p", "../nokey.json", "-v");
        assertEquals(1, missing.exit, missing.out);
        assertTrue(missing.out.contains("Key nokey not found."), missing.out);

        String[] plain = INPUT.split("\n")[1].split(",");
        String[] encrypted = transform(h, "enc.json", "enc").split("\n")[1].split(",");
        for (int i = 1; i <= 9; i++) {
            assertNotEquals(plain[i], encrypted[i]);
        }
        assertTrue(encrypted[2].startsWith("UFZI"), "V1_5 header ('PVH') in front: " + encrypted[2]);
        assertTrue(encrypted[6].matches("\\+\\d \\(\\d{3}\\) \\d{3}-\\d{4}"), "FF1 keeps the format: " + encrypted[6]);
        assertTrue(encrypted[8].matches("00\\d{7}78"), "keepleft/keepright: " + encrypted[8]);

        // every column decrypted but r, which is rekeyed from vk1 to vk2
        List<String> dec = columns("DECRYPT");
        dec.add("{\"name\": \"r\", \"action\": \"REKEY\", \"config\": [" + String.format(R, "vk1")
                .replace("{", "{\"action\": \"DECRYPT\", ") + ", " + String.format(R, "vk2")
                .replace("{", "{\"action\": \"ENCRYPT\", ") + "]}");
        h.write("dec.json", policy("dec", "enc.csv", "mid.csv", "ASCII", 12, dec));
        String[] mid = transform(h, "dec.json", "mid").split("\n")[1].split(",");
        for (int i = 0; i < plain.length; i++) {
            assertEquals(i == 9, !plain[i].equals(mid[i]), "column " + i + ": " + mid[i]);
        }
        assertNotEquals(encrypted[9], mid[9]);

        h.write("dec2.json", policy("dec2", "mid.csv", "out.csv", "ASCII", 12,
                singletonList(column("r", "DECRYPT", String.format(R, "vk2")))));
        assertEquals(INPUT, transform(h, "dec2.json", "out"));

        // a wrong PIN is stored: validation fails to log in and checks no keys
        storePin(h, "wrong");
        Result wrongPin = h.run("-p", "../enc.json", "-v");
        assertEquals(1, wrongPin.exit, wrongPin.out);
        assertTrue(wrongPin.out.contains("Failed to load the VAE library or to connect to VAE: CKR_PIN_INCORRECT"),
                wrongPin.out);
        assertFalse(wrongPin.out.contains("not found."), wrongPin.out);
    }

    /**
     * Top-level "vae" section (validated with its keys by -t): FPE in fpemode UTF round-trips text
     * over a non-ASCII character set.
     */
    @Test
    public void vaeSectionRoundTripsUtfFpe() throws Exception {
        BdtHome h = vaeHome("vae");
        String input = "id,acct\n1,ΑΒΓΔΕΖΗΘ\n2,ΩΨΧ-ΦΥΤΣ\n";
        h.write("in/utf.csv", input);
        String fpe = "{\"@type\": \"FPE\", \"key\": \"%s\", \"tweak\": \"1122334455667788\", \"characterSet\": \"greek\"}";
        h.write("enc.json", policy("uenc", "utf.csv", "uenc.csv", "UTF", 2,
                singletonList(column("acct", "ENCRYPT", String.format(fpe, "vk1")))));
        h.write("dec.json", policy("udec", "uenc.csv", "udec.csv", "UTF", 2,
                singletonList(column("acct", "DECRYPT", String.format(fpe, "vk1")))));
        storePin(h, "secret12");

        String encrypted = transform(h, "enc.json", "uenc");
        assertTrue(encrypted.matches("id,acct\n1,[Α-Ω]{8}\n2,[Α-Ω]{3}-[Α-Ω]{4}\n"), encrypted);
        assertNotEquals(input, encrypted);
        assertEquals(input, transform(h, "dec.json", "udec"));
    }

    /** A home whose config has a VAE section under the given member name, and keys vk1, vk2. */
    private BdtHome vaeHome(String member) throws Exception {
        BdtHome h = new BdtHome(dir);
        h.keys("vae.p12", "secret12", "AES", 256, "vk1", "vk2");
        h.config("\"" + member + "\": {\"@type\": \"VAE\", \"pin\": \"\", \"libPath\": \""
                + h.path("conf/vae.p12") + "\"}, "
                + "\"characterSets\": [{\"digits\": [\"30-39\"]}, {\"greek\": [\"391-3A1\", \"3A3-3A9\"]}]");
        return h;
    }

    /** Stores the PIN with -e: the VAE prompt (USR-1001) comes first, then four VTS prompts. */
    private static void storePin(BdtHome h, String pin) throws Exception {
        Result e = h.runOnTerminal(pin + "\n\n\n\n\n", "-e", "-c", "../conf/bdt.config");
        assertEquals(0, e.exit, e.out);
        assertTrue(e.out.contains("Enter VAE pin"), e.out);
    }

    /**
     * Runs -t, moves its output (out/NAME-timestamp.csv) to in/NAME.csv for the next policy and
     * returns it.
     */
    private static String transform(BdtHome h, String policy, String name) throws Exception {
        Result t = h.run("-p", "../" + policy, "-t");
        assertEquals(0, t.exit, t.out);
        assertTrue(t.out.contains("Error count: 0") && !t.out.contains(" ERROR "), t.out);
        try (Stream<Path> files = Files.list(h.path("out"))) {
            Path out = files.filter(p -> p.getFileName().toString().startsWith(name + "-")).findFirst()
                    .orElseThrow(() -> new IOException("no output for " + name + ": " + t.out));
            Files.move(out, h.path("in/" + name + ".csv"));
        }
        return h.read("in/" + name + ".csv");
    }

    /** The COLUMNS with the given action. */
    private static List<String> columns(String action) {
        List<String> list = new ArrayList<>();
        for (String[] c : COLUMNS) {
            list.add(column(c[0], action, c[1]));
        }
        return list;
    }

    private static String column(String name, String action, String config) {
        return "{\"name\": \"" + name + "\", \"action\": \"" + action + "\", \"config\": [" + config + "]}";
    }

    private static String policy(String id, String in, String out, String fpemode, int columnCount, List<String> columns) {
        return "{\"id\": \"" + id + "\", \"name\": \"" + id + "\", \"fpemode\": \"" + fpemode + "\", "
                + "\"source\": " + csv(in, columnCount) + ", \"destination\": " + csv(out, columnCount) + ", "
                + "\"tables\": [{\"columns\": [" + String.join(", ", columns) + "]}]}";
    }

    private static String csv(String file, int columnCount) {
        return "{\"@type\": \"CSV_FILE\", \"filepath\": \"" + file + "\", \"delimiter\": \",\", \"qualifier\": \"\\\"\", "
                + "\"columnCount\": " + columnCount + ", \"hasHeaderRow\": true}";
    }
}
