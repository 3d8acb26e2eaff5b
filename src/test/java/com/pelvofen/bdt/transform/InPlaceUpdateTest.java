/*
 * Drives bin/bdt against a local MariaDB database named test, using in-place MYSQL policies that
 * policy() and column() build as JSON strings and write into a shared home. Each test creates its
 * tables with sql(), runs the launcher through the home, then reads the tables back with rows()
 * and columns(). It compares them with cipher texts that enc() computes on its own from the home's
 * key store. killMidway() starts a run as a separate process and stops it once a table is partly
 * transformed, so restart and rollback can be tested on that state. The listed tables are dropped
 * before the first test and after the last.
 */
package com.pelvofen.bdt.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvofen.bdt.BdtHome;
import com.pelvofen.bdt.BdtHome.Result;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In-place update of MariaDB tables (MYSQL policies) through bin/bdt: encrypt and decrypt in place,
 * target columns, the temporary id column, restart and rollback of a killed run. One home is shared,
 * so step execution ids (the key of BDT_BATCH_DETAILS) never repeat within the class.
 */
public class InPlaceUpdateTest {
    /**
     * The connection every helper uses; columns() looks tables up in schema test, so the database
     * in this URL and that schema name must stay the same.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/test";
    /**
     * One AES_CBC_PAD config with a fixed IV under key k1, given to every column; enc() rebuilds
     * the same cipher by hand, so a change here must be mirrored there or no expected value will
     * match.
     */
    static final String AES = "{\"@type\": \"AES_CBC_PAD\", \"key\": \"k1\", \"iv\": \"000102030405060708090a0b0c0d0e0f\"}";
    /**
     * Every table the tests create, plus the batch details table, so that the drops leave no state
     * for a later run; a new test table must be added here too.
     */
    static final String[] TABLES = {"IP_T_M", "IP_T_NOPK", "IP_T_R1", "IP_T_R2", "IP_T_RB", "BDT_BATCH_DETAILS"};

    /**
     * Static so that the one home is shared by all tests and by the static lifecycle methods.
     */
    @TempDir
    static Path dir;
    static BdtHome h;

    @BeforeAll
    static void home() throws Exception {
        // The same password opens conf/keys.p12 in enc(), so the two must match.
        h = BdtHome.jce(dir, "changeit");
        // Dropping first clears tables and batch details left by an aborted earlier run, so the
        // create table statements and step ids do not clash.
        dropTables();
    }

    @AfterAll
    static void dropTables() throws Exception {
        for (String t : TABLES) {
            // The if exists clause keeps the drop from failing for tables a test never created.
            sql("drop table if exists " + t);
        }
    }

    /** Target columns with preserve/empty/remove, a table without a primary key, and back. */
    @Test
    public void encryptsInPlaceAndDecryptsBack() throws Exception {
        // IP_T_NOPK has no primary key and holds two identical bob rows that no value tells apart;
        // its policy entry sets createUniqueKey.
        sql("create table IP_T_M(ID int primary key, C1 varchar(64), C2 varchar(64), C3 varchar(64))",
                "insert into IP_T_M values (1,'4111111111111111','a1','b1'),(2,'5500000000000004','a2','b2')",
                "create table IP_T_NOPK(NAME varchar(40), CARD varchar(64))",
                "insert into IP_T_NOPK values ('ann','4111111111111111'),('bob','5500000000000004'),('bob','5500000000000004')");
        // Each C column gets its own target column and a different source action, checked against
        // the table below; IP_T_NOPK gets no target, so CARD itself is overwritten.
        h.write("enc.json", policy("ipenc", "{\"source\": \"IP_T_M\", \"columns\": ["
                + column("C1", "ENCRYPT", "\"targetColName\": \"C1_ENC\", \"srcColumnAction\": \"preserve\", ") + ", "
                + column("C2", "ENCRYPT", "\"targetColName\": \"C2_ENC\", \"srcColumnAction\": \"empty\", ") + ", "
                + column("C3", "ENCRYPT", "\"targetColName\": \"C3_ENC\", \"srcColumnAction\": \"remove\", ") + "]}, "
                + "{\"source\": \"IP_T_NOPK\", \"createUniqueKey\": true, \"columns\": [" + column("CARD", "ENCRYPT", "") + "]}"));
        // The -t run must exit 0, and its output must show the temporary key column being added.
        Result enc = h.run("-p", "../enc.json", "-t");
        assertEquals(0, enc.exit, enc.out);
        assertTrue(enc.out.contains("ADD COLUMN UNIQUE_ID_NEW"), enc.out);
        // Target columns come after the existing ones in policy order, and C3 is gone because its
        // action is remove.
        assertEquals("[ID, C1, C2, C1_ENC, C2_ENC, C3_ENC]", columns("IP_T_M").toString());
        // rows() prints SQL NULL as null, so the emptied C2 reads null while the preserved C1
        // keeps its plain value; each target holds the Base64 cipher text of its source, e.g. row
        // 1's C1_ENC equals enc("4111111111111111").
        assertEquals("[1|4111111111111111|null|" + enc("4111111111111111") + "|" + enc("a1") + "|" + enc("b1") + ", "
                + "2|5500000000000004|null|" + enc("5500000000000004") + "|" + enc("a2") + "|" + enc("b2") + "]",
                rows("select * from IP_T_M order by ID").toString());
        // The temporary key column is dropped again after the run, leaving only the original
        // columns.
        assertEquals("[NAME, CARD]", columns("IP_T_NOPK").toString());
        // With a fixed IV, equal inputs give equal cipher texts, so both bob rows must hold the
        // same value, each encrypted exactly once.
        assertEquals("[" + enc("4111111111111111") + ", " + enc("5500000000000004") + ", " + enc("5500000000000004") + "]",
                rows("select CARD from IP_T_NOPK order by NAME").toString());

        // The decrypt policy names the _ENC columns with no target, so each is decrypted in place
        // and C1 and C2 are left as they are.
        h.write("dec.json", policy("ipdec", "{\"source\": \"IP_T_M\", \"columns\": [" + column("C1_ENC", "DECRYPT", "")
                + ", " + column("C2_ENC", "DECRYPT", "") + ", " + column("C3_ENC", "DECRYPT", "") + "]}, "
                + "{\"source\": \"IP_T_NOPK\", \"createUniqueKey\": true, \"columns\": [" + column("CARD", "DECRYPT", "") + "]}"));
        Result dec = h.run("-p", "../dec.json", "-t");
        assertEquals(0, dec.exit, dec.out);
        // C3_ENC gives b1 back although C3 itself was removed, and C2 stays null.
        assertEquals("[1|4111111111111111|null|4111111111111111|a1|b1, 2|5500000000000004|null|5500000000000004|a2|b2]",
                rows("select * from IP_T_M order by ID").toString());
        assertEquals("[ann|4111111111111111, bob|5500000000000004, bob|5500000000000004]",
                rows("select * from IP_T_NOPK order by NAME").toString());
        assertEquals("[NAME, CARD]", columns("IP_T_NOPK").toString());
    }

    /**
     * A two-table run killed while the big table is half done. The restart runs only the
     * unfinished table (not the completed one), names it in its summary, and every row ends
     * encrypted exactly once.
     */
    @Test
    public void restartOfKilledRunTransformsEveryRowOnce() throws Exception {
        // seq_1_to_N is a MariaDB sequence table; lpad(seq, 8, '0') makes every card unique, e.g.
        // seq 7 gives 4222222200000007 in IP_T_R1.
        sql("create table IP_T_R1(ID int primary key, CARD varchar(64))",
                "insert into IP_T_R1 select seq, concat('42222222', lpad(seq, 8, '0')) from seq_1_to_20",
                "create table IP_T_R2(ID int primary key, CARD varchar(64))",
                "insert into IP_T_R2 select seq, concat('41111111', lpad(seq, 8, '0')) from seq_1_to_2000");
        h.write("restart.json", policy("iprestart", "{\"source\": \"IP_T_R1\", \"columns\": [" + column("CARD", "ENCRYPT", "")
                + "]}, {\"source\": \"IP_T_R2\", \"columns\": [" + column("CARD", "ENCRYPT", "") + "]}"));
        // Stops the first run once IP_T_R2 is partly encrypted; IP_T_R1 comes first in the policy
        // and is expected to be finished by then.
        killMidway("restart.json", "IP_T_R2", 2000);

        // -r restarts the stored run by its policy id.
        Result restart = h.run("-p", "../restart.json", "-r", "iprestart");
        assertEquals(0, restart.exit, restart.out);
        assertTrue(restart.out.contains("Transformation completed successfully for table IP_T_R2."), restart.out);
        // Neither the finished table nor a no-records message may appear, so the restart must
        // leave IP_T_R1 out entirely.
        assertFalse(restart.out.contains("table IP_T_R1") || restart.out.contains("No records transformed"), restart.out);
        // A row encrypted twice would not equal enc() of its plain card, so these checks catch
        // rows done again as well as rows skipped.
        assertEncryptedOnce("IP_T_R1", "42222222", 20);
        assertEncryptedOnce("IP_T_R2", "41111111", 2000);
    }

    /**
     * A killed AES run rolled back gives the original values; a second rollback finds the
     * rollback run completed and is refused.
     */
    @Test
    public void rollbackOfKilledRunRestoresOriginalValues() throws Exception {
        sql("create table IP_T_RB(ID int primary key, CARD varchar(64))",
                "insert into IP_T_RB select seq, concat('43333333', lpad(seq, 8, '0')) from seq_1_to_2000");
        h.write("rollback.json", policy("iprollback", "{\"source\": \"IP_T_RB\", \"columns\": ["
                + column("CARD", "ENCRYPT", "") + "]}"));
        killMidway("rollback.json", "IP_T_RB", 2000);

        // -rb rolls back the killed run; afterwards every CARD must equal its original, rebuilt in
        // SQL from ID the same way the insert built it.
        Result rb = h.run("-p", "../rollback.json", "-rb", "iprollback");
        assertEquals(0, rb.exit, rb.out);
        assertEquals("[2000]", rows("select count(*) from IP_T_RB where CARD = concat('43333333', lpad(ID, 8, '0'))").toString());

        // A second rollback of the same id must exit 1 with the message below.
        Result again = h.run("-p", "../rollback.json", "-rb", "iprollback");
        assertEquals(1, again.exit, again.out);
        assertTrue(again.out.contains("Unable to rollback transformation. Transformation iprollback already completed"), again.out);
    }

    /** The error paths of rollback and restart: rollback of a policy that is not in-place, restart of an id that never ran. */
    @Test
    public void rollbackNeedsInPlaceAndRestartNeedsEarlierRun() throws Exception {
        // A policy with CSV source and destination and no inPlaceUpdate.
        h.write("csv.json", "{\"id\": \"ipcsv\", \"name\": \"ipcsv\", \"source\": {\"@type\": \"CSV_FILE\", \"filepath\": \"a.csv\", "
                + "\"delimiter\": \",\", \"columnCount\": 2, \"hasHeaderRow\": true}, \"destination\": {\"@type\": \"CSV_FILE\", "
                + "\"filepath\": \"b.csv\", \"delimiter\": \",\", \"columnCount\": 2, \"hasHeaderRow\": true}, "
                + "\"tables\": [{\"columns\": [" + column("card", "ENCRYPT", "") + "]}]}");
        Result rb = h.run("-p", "../csv.json", "-rb", "ipcsv");
        assertEquals(1, rb.exit, rb.out);
        assertTrue(rb.out.contains("Rollback supported only for in-place transformation"), rb.out);

        // IP_T_NEVER is never created and ipnever never ran, so -r has no stored details to find.
        h.write("never.json", policy("ipnever", "{\"source\": \"IP_T_NEVER\", \"columns\": [" + column("CARD", "ENCRYPT", "") + "]}"));
        Result r = h.run("-p", "../never.json", "-r", "ipnever");
        assertEquals(1, r.exit, r.out);
        assertTrue(r.out.contains("Transformation details with id: ipnever not found"), r.out);
    }

    /**
     * Builds an in-place policy: a MYSQL source at URL as root with an empty password, no
     * destination, and the given comma-separated table entries.
     */
    private static String policy(String id, String tables) {
        return "{\"id\": \"" + id + "\", \"name\": \"" + id + "\", \"inPlaceUpdate\": true, \"source\": {\"@type\": \"MYSQL\", "
                + "\"connectionurl\": \"" + URL + "\", \"username\": \"root\", \"password\": \"\", "
                + "\"driverclass\": \"com.mysql.cj.jdbc.Driver\"}, \"tables\": [" + tables + "]}";
    }

    /**
     * target is inserted verbatim before action, so it must be empty or end with ", ", as every
     * caller's text does.
     */
    private static String column(String name, String action, String target) {
        return "{\"name\": \"" + name + "\", " + target + "\"action\": \"" + action + "\", \"config\": [" + AES + "]}";
    }

    /** Starts the policy with -t, and kills the process (SIGTERM) once some rows of the table are done. */
    private static void killMidway(String policy, String table, int total) throws Exception {
        // The launcher runs in bin, so the policy path is given relative to it; all its output
        // goes to killed.out for the failure message.
        ProcessBuilder pb = new ProcessBuilder(BdtHome.LAUNCHER.toString(), "-p", "../" + policy, "-t")
                .directory(h.path("bin").toFile()).redirectErrorStream(true).redirectOutput(h.path("killed.out").toFile());
        pb.environment().put("BDT_HOME", h.home.toString());
        Process p = pb.start();
        // Counts rows whose CARD no longer starts with 4, the first digit of every plain card in
        // the killed tables.
        String done = "select count(*) from " + table + " where CARD not like '4%'";
        long end = System.currentTimeMillis() + 60000;
        // Polls every 50 ms until 100 rows are done, the process ends or 60 s pass, whichever
        // comes first.
        while (p.isAlive() && System.currentTimeMillis() < end && Integer.parseInt(rows(done).get(0)) < 100) {
            Thread.sleep(50);
        }
        // destroy() sends SIGTERM on Unix, and the process must end within 30 s.
        p.destroy();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        int transformed = Integer.parseInt(rows(done).get(0));
        // The state must be truly partial: 0 rows done means the kill came too early, total rows
        // done means the run finished first.
        assertTrue(transformed > 0 && transformed < total, transformed + " rows done\n" + h.read("killed.out"));
    }

    private static void assertEncryptedOnce(String table, String prefix, int count) throws Exception {
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // Expected values are built in ID order as the inserts built them, e.g. prefix
            // 41111111 and i 12 give enc("4111111100000012").
            expected.add(enc(prefix + String.format("%08d", i)));
        }
        assertEquals(expected, rows("select CARD from " + table + " order by ID"));
    }

    /** The cipher text the policy's AES_CBC_PAD config gives, BASE64. */
    private static String enc(String plain) throws Exception {
        // Reloads the key store on each call; k1 must be in it under the password the home was
        // made with.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(h.path("conf/keys.p12").toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        Key key = ks.getKey("k1", "changeit".toCharArray());
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // These IV bytes must be the same as the iv in AES, or no expected value would match the
        // table.
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            iv[i] = (byte) i;
        }
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // CBC with PKCS5 padding and a fixed IV is deterministic, so one plain text always gives
        // one Base64 string to compare against.
        return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private static void sql(String... statements) throws Exception {
        // Each call opens a new connection and runs the statements in order; JDBC connections
        // start in auto-commit mode, so later queries and the launcher see the changes.
        try (Connection con = DriverManager.getConnection(URL, "root", ""); Statement s = con.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /** Each row as its values joined with "|". */
    private static List<String> rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(URL, "root", ""); Statement s = con.createStatement();
                ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Values are read as strings; a null String appended to the builder becomes
                    // the text null, which is why emptied columns read null in the asserts.
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static List<String> columns(String table) throws Exception {
        // ordinal_position gives the names in table order, the order the asserts expect.
        return rows("select column_name from information_schema.columns where table_schema = 'test' and table_name = '"
                + table + "' order by ordinal_position");
    }
}
