/*
 * Runs bin/bdt over CSV and fixed-length files in one shared home set up for JCE crypto, and
 * checks the output files and the run summaries it prints. home() builds the key store and
 * conf/bdt.config once. Each test writes input under in/ and a policy built by policy(), column(),
 * fixed() or fixed22(), runs it, and finds results under out/ with output(). transform() chains
 * runs by copying each output back into in/, so the next policy reads it. One test kills a run
 * midway and restarts it into the same output file.
 */
package com.pelvofen.bdt.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvofen.bdt.BdtHome;
import com.pelvofen.bdt.BdtHome.Result;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSV and fixed-length file runs with the key-manager (JCE) crypto, run through bin/bdt in one home
 * whose key store holds AES keys k1, k2 and the DESede key des1.
 */
public class JceFileTransformTest {

    /**
     * Common CSV settings; callers wrap them in braces and add filepath and columnCount.
     */
    static final String CSV = "\"@type\": \"CSV_FILE\", \"delimiter\": \",\", \"qualifier\": \"\\\"\", \"hasHeaderRow\": true";
    /**
     * A fixed IV used both as a config iv and as the ivcol value that ivSource configs read.
     */
    static final String IV = "000102030405060708090a0b0c0d0e0f";

    @TempDir
    static Path dir;
    static BdtHome h;

    @BeforeAll
    static void home() throws Exception {
        h = new BdtHome(dir);
        // Both calls add to the same keys.p12 under one password, so it ends up holding k1, k2 and
        // des1.
        h.keys("keys.p12", "changeit", "AES", 256, "k1", "k2");
        h.keys("keys.p12", "changeit", "DESede", 168, "des1");
        // Paths are relative to bin, where the launcher runs; threadCount and batchSize apply to
        // every run in the class, and digits and alnum are the set names the FF1 and FPE configs
        // refer to.
        h.write("conf/bdt.config", "{\"inputDirectory\": \"../in\", \"outputDirectory\": \"../out\", \"threadCount\": 2, "
                + "\"batchSize\": 500, \"crypto\": {\"@type\": \"JCE\", \"username\": \"u\", \"password\": \"\"}, "
                + "\"characterSets\": [{\"digits\": [\"30-39\"]}, {\"alnum\": [\"30-39\", \"41-5A\", \"61-7A\"]}]}");
        // Feeds the key store password and then empty lines as terminal input; this -e step must
        // exit 0 before any test runs.
        Result e = h.runOnTerminal("changeit\n\n\n\n\n", "-e", "-c", "../conf/bdt.config");
        assertEquals(0, e.exit, e.out);
    }

    /** Every jce/* algorithm encrypts, REKEY moves two columns to other keys, and decryption gives the values back. */
    @Test
    public void csvEveryAlgorithmRoundTripsWithRekey() throws Exception {
        // Row 1 has a delimiter inside a qualified field, and row 2 has doubled qualifiers and
        // non-ASCII text, so the CSV reader and writer are tested along with the ciphers.
        h.write("in/acc.csv", "id,name,card,ssn,acct,tw,ivcol,c1,c2,c3,c4,c5\n"
                + "1,\"Smith, Ann\",4111111111111111,123-45-6789,9876543210,0102030405060708," + IV + ",alpha,beta,gamma,delta,eps\n"
                + "2,\"Lee \"\"Jo\"\"\",5500000000000004,987-65-4321,1234567890,a1a2a3a4a5a6a7a8,plainiv,ümlaut ä,x y,Ωmega,b,c\n");
        // Pairs of column name and encrypt config; a column's place in the header fixes its index
        // in the split rows below.
        String[][] cols = {
            {"name", "{\"@type\": \"AES_CBC_PAD\", \"key\": \"k1\", \"iv\": \"" + IV + "\", \"outputEncoding\": \"BASE16\"}"},
            {"card", "{\"@type\": \"FF1\", \"key\": \"k1\", \"characterSet\": \"digits\", \"tweak\": \"0011223344556677\", \"keepleft\": 4, \"keepright\": 4}"},
            {"ssn", "{\"@type\": \"FPE\", \"key\": \"k2\", \"characterSet\": \"digits\", \"tweakSource\": \"tw\"}"},
            {"acct", "{\"@type\": \"FPE_AES\", \"key\": \"k1\", \"characterSet\": \"digits\", \"tweak\": \"abcd\", \"tweakAlgo\": \"SHA1\", \"iv\": \"" + IV + "\"}"},
            {"c1", "{\"@type\": \"AES_CTR\", \"key\": \"k2\", \"ivSource\": \"ivcol\"}"},
            {"c2", "{\"@type\": \"AES_CTR\", \"key\": \"k1\", \"iv\": \"" + IV + "\", \"outputEncoding\": \"BASE16\"}"},
            {"c3", "{\"@type\": \"AES_CBC_PAD\", \"key\": \"k2\", \"ivSource\": \"ivcol\", \"iv\": \"" + IV + "\"}"},
            {"c4", "{\"@type\": \"DESede\", \"key\": \"des1\", \"mode\": \"CBC\", \"padding\": \"PKCS5Padding\", \"iv\": \"0001020304050607\"}"},
            {"c5", "{\"@type\": \"DESede\", \"key\": \"des1\", \"mode\": \"ECB\", \"padding\": \"PKCS5Padding\"}"}};
        StringBuilder enc = new StringBuilder();
        StringBuilder dec = new StringBuilder();
        for (String[] c : cols) {
            enc.append(column(c[0], "ENCRYPT", c[1]));
            // Decrypting reads what encrypting wrote, so outputEncoding becomes inputEncoding;
            // name's BASE16 text is decoded before it is decrypted.
            String d = c[1].replace("outputEncoding", "inputEncoding");
            if (c[0].equals("name")) {
                // REKEY takes a DECRYPT config, made by putting the action after the config's one
                // opening brace, followed by an ENCRYPT config under k2 with another IV.
                dec.append(column("name", "REKEY", d.replace("{", "{\"action\": \"DECRYPT\", ") + ", {\"action\": \"ENCRYPT\", "
                        + "\"@type\": \"AES_CBC_PAD\", \"key\": \"k2\", \"iv\": \"0f0e0d0c0b0a09080706050403020100\"}"));
            } else if (c[0].equals("card")) {
                // card is rekeyed to FF1 under k2 without keepleft or keepright, so any of its 16
                // digits may change.
                dec.append(column("card", "REKEY", d.replace("{", "{\"action\": \"DECRYPT\", ") + ", {\"action\": \"ENCRYPT\", "
                        + "\"@type\": \"FF1\", \"key\": \"k2\", \"characterSet\": \"digits\"}"));
            } else {
                dec.append(column(c[0], "DECRYPT", d));
            }
        }
        // The output keeps its header, so index 1 is data row 1.
        List<String> encrypted = transform("enc", "acc.csv", 12, enc);
        String[] row1 = encrypted.get(1).split(",");
        assertEquals("1", row1[0]);
        // Smith, Ann is 10 bytes, padded by CBC to one 16-byte block; BASE16 writes two hex digits
        // per byte, so 32.
        assertTrue(row1[1].matches("[0-9A-F]{32}"), row1[1]);
        // keepleft and keepright of 4 keep 4111 and 1111, so only the 8 middle digits are
        // encrypted and must change.
        assertTrue(row1[2].matches("4111\\d{8}1111") && !row1[2].equals("4111111111111111"), row1[2]);
        // FPE over the digits set changes only digits, so the dashes stay in place.
        assertTrue(row1[3].matches("\\d{3}-\\d{2}-\\d{4}") && !row1[3].equals("123-45-6789"), row1[3]);
        assertTrue(row1[4].matches("\\d{10}") && !row1[4].equals("9876543210"), row1[4]);
        // Index 8 is c2: AES_CTR adds no padding, so the 4 bytes of beta become 8 hex digits.
        assertTrue(row1[8].matches("[0-9A-F]{8}"), row1[8]);
        assertEquals(encrypted.get(2).split(",")[2].length(), 16);

        // enc.csv was copied into in/ by the first transform; this run rekeys name and card and
        // decrypts every other column.
        List<String> rekeyed = transform("rekey", "enc.csv", 12, dec);
        String[] r1 = rekeyed.get(1).split(",");
        // The same plain name under k2 and another IV must give a cipher text that differs from
        // the one under k1.
        assertNotEquals(row1[1], r1[1]);
        assertTrue(r1[2].matches("\\d{16}") && !r1[2].equals(row1[2]) && !r1[2].equals("4111111111111111"), r1[2]);
        // Putting 1,*,*, before everything after the third field compares ssn through c5 with the
        // input, so all of them decrypted back, while name and card are masked out.
        assertEquals("1,*,*,123-45-6789,9876543210,0102030405060708," + IV + ",alpha,beta,gamma,delta,eps",
                "1,*,*," + rekeyed.get(1).split(",", 4)[3]);

        // Only name and card are still encrypted, now under k2, so decrypting those two gives
        // plain text.
        List<String> plain = transform("plain", "rekey.csv", 12,
                new StringBuilder(column("name", "DECRYPT", "{\"@type\": \"AES_CBC_PAD\", \"key\": \"k2\", \"iv\": \"0f0e0d0c0b0a09080706050403020100\"}"))
                        .append(column("card", "DECRYPT", "{\"@type\": \"FF1\", \"key\": \"k2\", \"characterSet\": \"digits\"}")));
        // The writer never qualifies a field; it escapes backslash, delimiter and qualifier with a
        // backslash. The qualified reader keeps a doubled qualifier as two characters, so the value
        // read from "Lee ""Jo""" is Lee ""Jo"", and that comes back.
        assertEquals(Arrays.asList("id,name,card,ssn,acct,tw,ivcol,c1,c2,c3,c4,c5",
                "1,Smith\\, Ann,4111111111111111,123-45-6789,9876543210,0102030405060708," + IV + ",alpha,beta,gamma,delta,eps",
                "2,Lee \\\"\\\"Jo\\\"\\\",5500000000000004,987-65-4321,1234567890,a1a2a3a4a5a6a7a8,plainiv,ümlaut ä,x y,Ωmega,b,c"),
                plain);
    }

    /**
     * Fixed-length records round-trip with line separators; without them the same records are read
     * and written as one stream. The destination takes lineSeparator from the source.
     */
    @Test
    public void fixedLengthWithAndWithoutLineSeparator() throws Exception {
        // Every line is 30 characters (4 for id, 16 for card, 10 for name) plus a newline: 4 lines
        // of 31 give 124. Record 3's card has 15 digits and a trailing space.
        String in = "id  card            name      \n1   4111111111111111Ann Smith \n2   5500000000000004Bob Lee   \n"
                + "3   340000000000009 Cyrus Moe \n";
        h.write("in/fix.txt", in);
        // The same records as 120 characters without separators.
        h.write("in/fixns.txt", in.replace("\n", ""));
        String cols = column("card", "ENCRYPT", "{\"@type\": \"FF1\", \"key\": \"k1\", \"characterSet\": \"digits\"}")
                + column("name", "ENCRYPT", "{\"@type\": \"FPE\", \"key\": \"k2\", \"characterSet\": \"alnum\", \"tweak\": \"1122334455667788\"}");
        h.write("fe.json", policy("fe", fixed("fix.txt", true), fixed("fe.txt", true), cols, ""));
        Result e = h.run("-p", "../fe.json", "-t");
        assertEquals(0, e.exit, e.out);
        String encrypted = read(output("fe"));
        // FF1 and FPE keep each value's length, so the file stays 124 characters.
        assertEquals(124, encrypted.length(), encrypted);
        // The header and the id column pass through unchanged.
        assertTrue(encrypted.startsWith("id  card            name      \n1   "), encrypted);
        assertFalse(encrypted.contains("4111111111111111") || encrypted.contains("Ann Smith"), encrypted);

        // Files.copy fails if the target exists, so input names must not repeat within the shared
        // home.
        Files.copy(output("fe").toPath(), h.path("in/fe.txt"));
        h.write("fd.json", policy("fd", fixed("fe.txt", true), fixed("fd.txt", true), cols.replace("ENCRYPT", "DECRYPT"), ""));
        Result d = h.run("-p", "../fd.json", "-t");
        assertEquals(0, d.exit, d.out);
        // Decrypting with the same configs gives back the input exactly.
        assertEquals(in, read(output("fd")));

        // The source has no separators, while the destination is built with lineSeparator true.
        h.write("fn.json", policy("fn", fixed("fixns.txt", false), fixed("fn.txt", true), cols, ""));
        Result n = h.run("-p", "../fn.json", "-t");
        assertEquals(0, n.exit, n.out);
        // Equal to the first encrypted output minus its 4 newlines, 124 - 4 = 120 characters,
        // because these configs give the same values for the same input.
        assertEquals(encrypted.replace("\n", ""), read(output("fn")));
    }

    /** Filters, offset, recurrency and limit pick rows of a file; orderBy is only checked against the columns. */
    @Test
    public void subsetOnFileSource() throws Exception {
        StringBuilder in = new StringBuilder("id,amount,cat,card\n");
        for (int i = 1; i <= 20; i++) {
            // Row i has amount i*10, cat A when i is odd, and card 41111111111 followed by
            // 10000+i; e.g. row 5 is 5,50,A,4111111111110005.
            in.append(i).append(',').append(i * 10).append(',').append(i % 2 == 1 ? "A" : "B").append(",41111111111").append(10000 + i).append('\n');
        }
        h.write("in/sub.csv", in.toString());
        // Ends with ", " because policy() inserts tableExtra straight before columns.
        String subset = "\"subset\": {\"offset\": 2, \"limit\": 3, \"recurrency\": 2, \"orderBy\": \"id\", \"order\": \"DESC\", \"filters\": ["
                + "{\"selector\": \"amount\", \"operator\": \">=\", \"expression\": \"50\"}, {\"selector\": \"cat\", \"operator\": \"=\", \"expression\": \"A\"}, "
                + "{\"selector\": \"card\", \"operator\": \"like\", \"expression\": \"4111.*\"}]}, ";
        h.write("sub.json", policy("sub", "{" + CSV + ", \"filepath\": \"sub.csv\", \"columnCount\": 4}",
                "{" + CSV + ", \"filepath\": \"subout.csv\", \"columnCount\": 4}",
                column("card", "ENCRYPT", "{\"@type\": \"FF1\", \"key\": \"k1\", \"characterSet\": \"digits\"}"), subset));
        Result r = h.run("-p", "../sub.json", "-t");
        assertEquals(0, r.exit, r.out);
        // after the offset (rows 1-2) every second row is tested: 4 fails the filters, then 5, 7, 9 pass
        List<String> out = lines(output("subout"));
        // The header plus the 3 rows the limit allows.
        assertEquals(4, out.size(), out.toString());
        // The rows come out ascending although order is DESC.
        assertTrue(out.get(1).startsWith("5,50,A,") && out.get(2).startsWith("7,70,A,") && out.get(3).startsWith("9,90,A,"), out.toString());
        assertTrue(r.out.contains("Success count: 3"), r.out);
    }

    /** Records that fail are counted, land in the .failed file, and the run goes on; a used id is renamed. */
    @Test
    public void badRecordsAndTransformationIds() throws Exception {
        // Rows 2 and 4 are the ones expected to fail FF1 over digits; rows 1, 3 and 5 are expected
        // to pass.
        h.write("in/bad.csv", "id,card\n1,4111111111111111\n2,abcdef\n3,5500000000000004\n4,12\n5,340000000000009\n");
        // createBadRecordFile is spliced in at the start of the policy JSON.
        h.write("bad.json", policy("bad", "{" + CSV + ", \"filepath\": \"bad.csv\", \"columnCount\": 2}",
                "{" + CSV + ", \"filepath\": \"badout.csv\", \"columnCount\": 2}",
                column("card", "ENCRYPT", "{\"@type\": \"FF1\", \"key\": \"k1\", \"characterSet\": \"digits\"}"), "")
                .replace("{\"id\"", "{\"createBadRecordFile\": true, \"id\""));
        // The word after -t names the transformation, and the summary heading uses that name.
        Result r = h.run("-p", "../bad.json", "-t", "run-a");
        assertEquals(0, r.exit, r.out);
        // The counts are read only from the text after the summary heading.
        String summary = r.out.substring(r.out.indexOf("Transformation run-a completion Summary"));
        assertTrue(summary.contains("Success count: 3") && summary.contains("Error count: 2")
                && summary.contains("Total records processed: 5") && summary.contains("Time taken: "), summary);
        // The prefix bad- picks the failed-record file, not badout; it holds the header and the
        // two failing rows in input order.
        assertEquals(Arrays.asList("id,card", "2,abcdef", "4,12"), lines(output("bad-")));
        List<String> out = lines(output("badout"));
        assertEquals(4, out.size(), out.toString());
        assertTrue(out.get(1).startsWith("1,") && out.get(2).startsWith("3,") && out.get(3).startsWith("5,"), out.toString());

        // versioned AES_CBC_PAD: a record that fails in the bulk cipher (no IV: none configured, an
        // empty IV source) is a failed record as well
        h.write("in/ver.csv", "id,card,ivcol\n1,4111111111111111," + IV + "\n2,5500000000000004,\n");
        h.write("ver.json", policy("ver", "{" + CSV + ", \"filepath\": \"ver.csv\", \"columnCount\": 3}",
                "{" + CSV + ", \"filepath\": \"verout.csv\", \"columnCount\": 3}", column("card", "ENCRYPT",
                "{\"@type\": \"AES_CBC_PAD\", \"key\": \"k1\", \"ivSource\": \"ivcol\", \"policyVersion\": 1}"), ""));
        Result v = h.run("-p", "../ver.json", "-t");
        assertTrue(v.out.contains("Success count: 1") && v.out.contains("Error count: 1"), v.out);
        // The header and the one row that succeeded.
        assertEquals(2, lines(output("verout")).size());

        // Reusing run-a must still run, under a new id: run-a, a dash and a 36-character UUID.
        Result again = h.run("-p", "../bad.json", "-t", "run-a");
        assertEquals(0, again.exit, again.out);
        assertTrue(again.out.contains("Duplicate policy id in policy. Replacing it with random UUID"), again.out);
        assertTrue(again.out.matches("(?s).*Transformation run-a-[0-9a-f-]{36} completion Summary.*"), again.out);
    }

    /**
     * -sv runs a policy that validation rejects. A key missing from the key store is not checked by
     * validation; the run reports it and writes nothing.
     */
    @Test
    public void skipValidationAndMissingKey() throws Exception {
        // Row 2 is a two-digit card, so the run with -sv ends with one success and one error.
        h.write("in/sv.csv", "id,card\n1,4111111111111111\n2,12\n");
        String src = "{" + CSV + ", \"filepath\": \"sv.csv\", \"columnCount\": 2}";
        // FPE without a tweak or tweakSource is the config that validation rejects.
        String fpe = column("card", "ENCRYPT", "{\"@type\": \"FPE\", \"key\": \"k1\", \"characterSet\": \"digits\"}");
        h.write("sv.json", policy("sv", src, "{" + CSV + ", \"filepath\": \"svout.csv\", \"columnCount\": 2}", fpe, ""));
        Result v = h.run("-p", "../sv.json", "-t");
        assertEquals(1, v.exit, v.out);
        assertTrue(v.out.contains("Invalid tweak length"), v.out);
        // A rejected policy writes no output file.
        assertNull(output("svout"));

        Result sv = h.run("-p", "../sv.json", "-t", "-sv");
        assertEquals(0, sv.exit, sv.out);
        assertFalse(sv.out.contains("Invalid tweak length"), sv.out);
        assertTrue(sv.out.contains("Success count: 1") && sv.out.contains("Error count: 1"), sv.out);
        assertEquals(2, lines(output("svout")).size());
        // without createBadRecordFile there is no .failed file
        assertNull(output("sv-"));

        // The replacements swap in a key the store lacks and add a tweak that passes the tweak
        // check, so the key is the only fault.
        h.write("nokey.json", policy("nokey", src, "{" + CSV + ", \"filepath\": \"nokeyout.csv\", \"columnCount\": 2}",
                fpe.replace("\"k1\"", "\"nokey\"").replace("\"digits\"", "\"digits\", \"tweak\": \"0011223344556677\""), ""));
        // a key the key store lacks fails validation
        Result k = h.run("-p", "../nokey.json", "-t");
        assertEquals(1, k.exit, k.out);
        assertTrue(k.out.contains("Validation errors") && k.out.contains("Key nokey not found."), k.out);
        assertNull(output("nokeyout"));
    }

    /**
     * A fixed-length run with a header row, killed midway, is restarted with -r into the same output
     * file and ends with every record exactly once.
     */
    @Test
    public void restartOfKilledFixedLengthRun() throws Exception {
        // 20000 records make the run long enough to be killed after its first record is written
        // and before its last.
        int n = 20000;
        StringBuilder in = new StringBuilder("id    card            \n");
        for (int i = 1; i <= n; i++) {
            // Each record is 22 characters: the id left-justified in 6, then 4111 and the id
            // zero-padded to 12; e.g. 42 gives "42    4111000000000042".
            in.append(String.format("%-6d4111%012d\n", i, i));
        }
        h.write("in/big.txt", in.toString());
        h.write("big.json", policy("big", fixed22("big.txt"), fixed22("bigout.txt"),
                column("card", "ENCRYPT", "{\"@type\": \"FF1\", \"key\": \"k1\", \"characterSet\": \"digits\"}"), ""));

        ProcessBuilder pb = new ProcessBuilder(BdtHome.LAUNCHER.toString(), "-p", "../big.json", "-t", "big1")
                .directory(h.path("bin").toFile()).redirectErrorStream(true).redirectOutput(h.path("killed.out").toFile());
        pb.environment().put("BDT_HOME", h.home.toString());
        Process p = pb.start();
        // Waits until the output holds the header and at least one record, the process ends, or
        // 120 s pass.
        long deadline = System.currentTimeMillis() + 120000;
        while (p.isAlive() && System.currentTimeMillis() < deadline
                && (output("bigout") == null || lines(output("bigout")).size() < 2)) {
            Thread.sleep(50);
        }
        p.destroy();
        // The wait is not asserted; the line count below decides whether the kill left a partial
        // file.
        p.waitFor(60, TimeUnit.SECONDS);
        File out = output("bigout");
        // The header line is not a record, hence the minus one.
        int written = lines(out).size() - 1;
        assertTrue(written > 0 && written < n, "records written before the kill: " + written);

        Result r = h.run("-p", "../big.json", "-r", "big1");
        assertEquals(0, r.exit, r.out);
        // output() still finds a single file, the same one, so the restart appended to the killed
        // run's file and made no new one.
        assertEquals(out, output("bigout"));
        List<String> all = lines(out);
        assertEquals("id    card            ", all.get(0));
        Set<String> ids = new HashSet<>();
        for (String line : all.subList(1, all.size())) {
            assertEquals(22, line.length(), line);
            // Set.add returns false on a repeated id, which fails the test and shows that line.
            assertTrue(ids.add(line.substring(0, 6).trim()), "repeated: " + line);
        }
        assertEquals(n, ids.size());
        // Only the records not yet written count as successes in the restart.
        assertTrue(r.out.contains("Success count: " + (n - written)), r.out);
    }

    private static String column(String name, String action, String configs) {
        // Each fragment starts with a comma so fragments can simply be concatenated; policy()
        // drops the first one.
        return ",{\"name\": \"" + name + "\", \"action\": \"" + action + "\", \"config\": [" + configs + "]}";
    }

    private static String policy(String id, String source, String destination, String columns, String tableExtra) {
        // tableExtra goes before columns and must be empty or end with ", "; substring(1) strips
        // the comma column() puts first, and an empty columns string is left as it is.
        return "{\"id\": \"" + id + "\", \"name\": \"" + id + "\", \"source\": " + source + ", \"destination\": " + destination
                + ", \"tables\": [{" + tableExtra + "\"columns\": [" + columns.substring(columns.isEmpty() ? 0 : 1) + "]}]}";
    }

    private static String fixed(String file, boolean lineSeparator) {
        // Three columns at 0-4, 4-20 and 20-30, each end index being the next start index, so
        // together they fill the 30-character record.
        return "{\"@type\": \"FIXED_LENGTH_FILE\", \"filepath\": \"" + file + "\", \"columnCount\": 3, \"hasHeaderRow\": true, "
                + "\"recordLength\": 30, \"lineSeparator\": " + lineSeparator + ", \"columnPositions\": ["
                + "{\"column\": 0, \"startIndex\": 0, \"endIndex\": 4}, {\"column\": 1, \"startIndex\": 4, \"endIndex\": 20}, "
                + "{\"column\": 2, \"startIndex\": 20, \"endIndex\": 30}]}";
    }

    private static String fixed22(String file) {
        // Two columns of 6 and 16 characters for the 22-character records of the restart test.
        return "{\"@type\": \"FIXED_LENGTH_FILE\", \"filepath\": \"" + file + "\", \"columnCount\": 2, \"hasHeaderRow\": true, "
                + "\"recordLength\": 22, \"lineSeparator\": true, \"columnPositions\": ["
                + "{\"column\": 0, \"startIndex\": 0, \"endIndex\": 6}, {\"column\": 1, \"startIndex\": 6, \"endIndex\": 22}]}";
    }

    /** Runs a CSV-to-CSV policy over in/{source}, writing out/{id}-*.csv, copies that to in/{id}.csv and returns its lines. */
    private static List<String> transform(String id, String source, int columnCount, CharSequence columns) throws Exception {
        h.write(id + ".json", policy(id, "{" + CSV + ", \"filepath\": \"" + source + "\", \"columnCount\": " + columnCount + "}",
                "{" + CSV + ", \"filepath\": \"" + id + ".csv\", \"columnCount\": " + columnCount + "}", columns.toString(), ""));
        Result r = h.run("-p", "../" + id + ".json", "-t");
        assertEquals(0, r.exit, r.out);
        assertTrue(r.out.contains("Error count: 0"), r.out);
        // The trailing dash keeps the prefix from matching other out/ files that merely begin with
        // the id; output() fails on more than one match.
        File out = output(id + "-");
        // The copy becomes the next transform's source, e.g. in/enc.csv for the rekey run and
        // in/rekey.csv for the plain run.
        Files.copy(out.toPath(), h.path("in/" + id + ".csv"));
        return lines(out);
    }

    /** The output file whose name starts with the prefix (bdt adds a time stamp), or null. */
    private static File output(String prefix) {
        // Every test shares out/, so a prefix must match at most one file across the whole class
        // or the assertion fails.
        File[] files = h.path("out").toFile().listFiles((d, name) -> name.startsWith(prefix));
        assertTrue(files.length < 2, Arrays.toString(files));
        return files.length == 0 ? null : files[0];
    }

    private static String read(File f) throws Exception {
        // UTF-8 is needed because the inputs hold characters outside ASCII.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }
}
