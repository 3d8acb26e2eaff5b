/*
 * Runs MYSQL jobs end to end through the bdt launcher against a MariaDB server at the fixed URL,
 * each test with a fresh home in its own temp directory. Tests create tables and users as root
 * through sql, run the tool, then read results back through rows. Encrypted cards are checked by
 * decrypting them with the home's key store, so policy and decrypt must agree on key, IV and
 * encoding. Each test drops what it created in a finally block, including MY_OTHER. That database
 * holds a table the tool must not mistake for one in the test database.
 */
package com.pelvofen.bdt.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvofen.bdt.BdtHome;
import com.pelvofen.bdt.BdtHome.Result;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MYSQL sources and destinations on the local MariaDB (database test), run through bin/bdt: listing,
 * table to CSV with a subset, CSV to an existing and to a new table, table to table with a created
 * destination, and passwords stored by -e.
 */
public class MySqlJobsTest {

    /**
     * Points at database test on the local server. sql and rows connect to it as root, and the
     * subset test in this package reuses both.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/test";
    /**
     * Hex text of the 16-byte IV, written into each policy and parsed byte by byte in decrypt.
     */
    static final String IV = "000102030405060708090a0b0c0d0e0f";
    /**
     * Entry i holds ID i+1; the card texts run from 13 to 16 digits.
     */
    static final String[][] CARDS = {{"1", "ann", "4111111111111111"}, {"2", "bob", "5500000000000004"},
        {"3", "cyd", "340000000000009"}, {"4", "dan", "30000000000004"}, {"5", "eve", "6011000000000004"},
        {"6", "fay", "4222222222222"}, {"7", "gus", "4012888888881881"}, {"8", "hal", "5105105105105100"}};

    /**
     * The field is not static, so each test gets a fresh directory and home.
     */
    @TempDir
    Path dir;

    @Test
    public void listsTablesAndColumnsOfTheConnectedDatabase() throws Exception {
        // MY_OTHER.MY_ELSEWHERE lives in another database on the same server, so the listing
        // checks can tell whether the tool keeps to the connected database.
        sql("DROP TABLE IF EXISTS MY_LIST", "CREATE TABLE MY_LIST (ID INT PRIMARY KEY, CARD VARCHAR(40))",
                "CREATE DATABASE IF NOT EXISTS MY_OTHER", "CREATE TABLE IF NOT EXISTS MY_OTHER.MY_ELSEWHERE (X INT)");
        try {
            BdtHome h = new BdtHome(dir);
            h.config("");
            // Source and destination both point at the test database. The ENCRYPT column config is
            // present, but listing never applies it.
            h.write("p.json", policy("my-list", mysql("root", ""), mysql("root", ""), "\"source\": \"MY_LIST\"", "ENCRYPT"));

            Result tables = h.run("-p", "../p.json", "-ls", "tables");
            assertEquals(0, tables.exit, tables.out);
            // tables of other databases on the server are not the source database's
            assertTrue(tables.out.contains("\nMY_LIST\n") && !tables.out.contains("MY_ELSEWHERE"), tables.out);

            // -ld columns with -table prints MY_LIST's columns in table order under a Column list
            // heading.
            Result columns = h.run("-p", "../p.json", "-ld", "columns", "-table", "MY_LIST");
            assertEquals(0, columns.exit, columns.out);
            assertTrue(columns.out.contains("Column list: \n----") && columns.out.contains("\nID\nCARD\n"), columns.out);

            // Without -table the tool exits with 1 and its own message, not a generic error.
            Result noTable = h.run("-p", "../p.json", "-ls", "columns");
            assertEquals(1, noTable.exit, noTable.out);
            assertTrue(noTable.out.contains("Empty tablename specified.") && !noTable.out.contains("Error occured"),
                    noTable.out);

            // foo is neither tables nor columns, so the option value is rejected.
            Result invalid = h.run("-p", "../p.json", "-ls", "foo");
            assertEquals(1, invalid.exit, invalid.out);
            assertTrue(invalid.out.contains("Invalid value for -ls option"), invalid.out);
        } finally {
            sql("DROP TABLE IF EXISTS MY_LIST", "DROP DATABASE IF EXISTS MY_OTHER");
        }
    }

    @Test
    public void transformsBetweenTablesAndCsvFiles() throws Exception {
        // Dropping the tables first lets a rerun start clean after an earlier failed run.
        sql("DROP TABLE IF EXISTS MY_SRC", "DROP TABLE IF EXISTS MY_DEST", "DROP TABLE IF EXISTS MY_NEWT",
                "CREATE TABLE MY_SRC (ID INT PRIMARY KEY, NAME VARCHAR(40), CARD VARCHAR(100))",
                "CREATE TABLE MY_DEST (ID INT PRIMARY KEY, NAME VARCHAR(40), CARD VARCHAR(100))",
                // a table of the same name in another database must not count as the new table
                "CREATE DATABASE IF NOT EXISTS MY_OTHER", "CREATE TABLE IF NOT EXISTS MY_OTHER.MY_NEWT (X INT)");
        try {
            insertCards("MY_SRC");
            // decrypt later opens this home's keys.p12 with the same changeit.
            BdtHome h = BdtHome.jce(dir, "changeit");
            // CSV settings shared by the table-to-CSV and CSV-to-table policies: a double-quote
            // qualifier, three columns and a header row.
            String csv = "{\"@type\": \"CSV_FILE\", \"filepath\": \"cards.csv\", \"delimiter\": \",\", "
                    + "\"qualifier\": \"\\\"\", \"columnCount\": 3, \"hasHeaderRow\": true}";

            // table to CSV: ID > 1 ordered by ID descending is 8..2; rows 2 to 5 of it are 7..4; every
            // second of those is 7 and 5
            h.write("tocsv.json", policy("my-tocsv", mysql("root", ""), csv, "\"source\": \"MY_SRC\", \"subset\": "
                    + "{\"filters\": [{\"selector\": \"ID\", \"operator\": \">\", \"expression\": \"1\"}], "
                    + "\"offset\": 1, \"limit\": 4, \"recurrency\": 2, \"orderBy\": \"ID\", \"order\": \"DESC\"}",
                    "ENCRYPT"));
            Result toCsv = h.run("-p", "../tocsv.json", "-t");
            assertEquals(0, toCsv.exit, toCsv.out);
            List<String> lines;
            // The output file name begins with cards, the stem of the CSV filepath; the first
            // match is read.
            try (Stream<Path> out = Files.list(h.path("out"))) {
                lines = Files.readAllLines(out.filter(p -> p.getFileName().toString().startsWith("cards")).findFirst()
                        .get());
            }
            assertEquals("ID,NAME,CARD", lines.get(0));
            // A header plus the two rows the trace above predicts.
            assertEquals(3, lines.size(), lines.toString());
            for (int i = 1; i < 3; i++) {
                // i = 1 takes CARDS[6] (ID 7) and i = 2 takes CARDS[4] (ID 5).
                String[] row = CARDS[i == 1 ? 6 : 4];
                String[] f = lines.get(i).split(",");
                assertEquals(row[0] + "," + row[1], f[0] + "," + f[1]);
                assertEquals(row[2], decrypt(h, f[2]));
            }

            // CSV to an existing table, and to a new one made from the file's header
            StringBuilder input = new StringBuilder("ID,NAME,CARD\n");
            // The first three CARDS rows, IDs 1 to 3.
            for (int i = 0; i < 3; i++) {
                input.append(String.join(",", CARDS[i])).append("\n");
            }
            h.write("in/cards.csv", input.toString());
            h.write("existing.json", policy("my-csv2tab", csv, mysql("root", ""), "\"destination\": \"MY_DEST\"", "ENCRYPT"));
            h.write("new.json", policy("my-csv2new", csv, mysql("root", ""),
                    "\"destination\": \"MY_NEWT\", \"createDestinationTable\": true", "ENCRYPT"));
            // Both runs read the same in/cards.csv, and each must report all three rows.
            for (String p : new String[] {"existing", "new"}) {
                Result r = h.run("-p", "../" + p + ".json", "-t");
                assertEquals(0, r.exit, r.out);
                assertTrue(r.out.contains("Success count: 3"), r.out);
            }
            for (String table : new String[] {"MY_DEST", "MY_NEWT"}) {
                List<String[]> rows = rows("SELECT ID, NAME, CARD FROM " + table + " ORDER BY ID");
                assertEquals(3, rows.size(), table);
                for (int i = 0; i < 3; i++) {
                    assertEquals(CARDS[i][1], rows.get(i)[1]);
                    assertEquals(CARDS[i][2], decrypt(h, rows.get(i)[2]));
                }
            }
            // The table created from the CSV header gets varchar(1000) for CARD.
            assertEquals("varchar(1000)", rows("SELECT COLUMN_TYPE FROM information_schema.COLUMNS WHERE "
                    + "TABLE_SCHEMA = 'test' AND TABLE_NAME = 'MY_NEWT' AND COLUMN_NAME = 'CARD'").get(0)[0]);
        } finally {
            // Runs even when an assertion fails, so the shared server keeps no leftovers.
            sql("DROP TABLE IF EXISTS MY_SRC", "DROP TABLE IF EXISTS MY_DEST", "DROP TABLE IF EXISTS MY_NEWT",
                    "DROP DATABASE IF EXISTS MY_OTHER");
        }
    }

    /**
     * -e with -c and a policy whose source and destination are MYSQL stores all secrets encrypted;
     * -v and -t then connect with them, and a wrong stored password fails validation.
     */
    @Test
    public void storedPasswordsConnectAndAWrongOneFailsValidation() throws Exception {
        // my_bdt, with password Secret-9, has rights only on database test.
        sql("DROP TABLE IF EXISTS MY_PW_SRC", "DROP TABLE IF EXISTS MY_PW_COPY",
                "CREATE TABLE MY_PW_SRC (ID INT PRIMARY KEY, NAME VARCHAR(40), CARD VARCHAR(100))",
                "CREATE USER IF NOT EXISTS 'my_bdt'@'%' IDENTIFIED BY 'Secret-9'", "GRANT ALL ON test.* TO 'my_bdt'@'%'");
        try {
            insertCards("MY_PW_SRC");
            BdtHome h = new BdtHome(dir);
            h.keys("keys.p12", "changeit", "AES", 256, "k1");
            // The config carries a JCE crypto block, whose secret -e then stores encrypted.
            h.config("\"crypto\": {\"@type\": \"JCE\", \"username\": \"u\", \"password\": \"\"}");
            String tables = "\"source\": \"MY_PW_SRC\", \"destination\": \"MY_PW_COPY\", \"createDestinationTable\": true";
            // Both passwords are empty here; -e asks for and stores them.
            h.write("p.json", policy("my-pw", mysql("my_bdt", ""), mysql("my_bdt", ""), tables, "ENCRYPT"));

            // changeit comes first and four blank lines follow. Secret-9 then answers the data
            // source prompt and then the destination prompt.
            Result e = h.runOnTerminal("changeit\n\n\n\n\nSecret-9\nSecret-9\n", "-c", "../conf/bdt.config", "-p",
                    "../p.json", "-e");
            assertEquals(0, e.exit, e.out);
            assertTrue(e.out.contains("Enter data source password") && e.out.contains("Enter data destination password"),
                    e.out);
            String stored = h.read("p.json");
            // Neither the plaintext nor an empty password may remain in the rewritten policy.
            assertFalse(stored.contains("Secret-9") || stored.contains("\"password\" : \"\""), stored);
            assertFalse(h.read("conf/bdt.config").contains("changeit"));

            // -v connects with the stored passwords.
            Result v = h.run("-c", "../conf/bdt.config", "-p", "../p.json", "-v");
            assertEquals(0, v.exit, v.out);
            assertTrue(v.out.contains("Validation successful"), v.out);

            // table to table into a table made from the source's structure, primary key included
            Result t = h.run("-p", "../p.json", "-t");
            assertEquals(0, t.exit, t.out);
            assertTrue(t.out.contains("Success count: 8"), t.out);
            // The created copy carries the source's primary key ID.
            assertEquals("ID", rows("SELECT COLUMN_NAME FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = "
                    + "'test' AND TABLE_NAME = 'MY_PW_COPY' AND CONSTRAINT_NAME = 'PRIMARY'").get(0)[0]);
            List<String[]> rows = rows("SELECT ID, NAME, CARD FROM MY_PW_COPY ORDER BY ID");
            assertEquals(CARDS.length, rows.size());
            for (int i = 0; i < CARDS.length; i++) {
                assertEquals(CARDS[i][1], rows.get(i)[1]);
                assertEquals(CARDS[i][2], decrypt(h, rows.get(i)[2]));
            }

            // without -c the default config is kept ("n"); only the policy's passwords are asked
            h.write("bad.json", policy("my-bad", mysql("my_bdt", ""), mysql("my_bdt", ""), tables, "ENCRYPT"));
            // n keeps the default config, wrong goes to the source and Secret-9 to the
            // destination. -e still exits 0, since it only stores the passwords.
            assertEquals(0, h.runOnTerminal("n\nwrong\nSecret-9\n", "-p", "../bad.json", "-e").exit);
            Result bad = h.run("-p", "../bad.json", "-v");
            // Validation then fails on the source connection with the server's access-denied
            // message.
            assertEquals(1, bad.exit, bad.out);
            assertTrue(bad.out.contains("Validation errors") && bad.out.contains("Access denied for user 'my_bdt'"),
                    bad.out);
        } finally {
            sql("DROP TABLE IF EXISTS MY_PW_SRC", "DROP TABLE IF EXISTS MY_PW_COPY", "DROP USER IF EXISTS 'my_bdt'@'%'");
        }
    }

    /**
     * user and password are placed inside quotes without escaping.
     */
    private static String mysql(String user, String password) {
        return "{\"@type\": \"MYSQL\", \"connectionurl\": \"" + URL + "\", \"username\": \"" + user
                + "\", \"password\": \"" + password + "\", \"driverclass\": \"com.mysql.cj.jdbc.Driver\"}";
    }

    /** A policy that applies AES-CBC-PAD with key k1 (Base64 text) to the CARD column of one table. */
    private static String policy(String id, String source, String destination, String table, String action) {
        // table is spliced in as the leading members of the table object, e.g. source, subset or
        // createDestinationTable.
        return "{\"id\": \"" + id + "\", \"name\": \"" + id + "\", \"source\": " + source + ", \"destination\": "
                + destination + ", \"tables\": [{" + table + ", \"columns\": [{\"name\": \"CARD\", \"action\": \""
                + action + "\", \"config\": [{\"@type\": \"AES_CBC_PAD\", \"key\": \"k1\", \"iv\": \"" + IV
                + "\", \"outputEncoding\": \"BASE64\"}]}]}]}";
    }

    /** Decrypts a Base64 AES-CBC-PAD value with key k1 of the home's key store. */
    private static String decrypt(BdtHome h, String value) throws Exception {
        // Uses the PKCS12 format and changeit, as the home writes them, and key k1 as the policy
        // names it.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(h.path("conf/keys.p12").toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        Key key = ks.getKey("k1", "changeit".toCharArray());
        // Each IV byte comes from two hex characters; i = 1 reads substring(2, 4).
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            iv[i] = (byte) Integer.parseInt(IV.substring(2 * i, 2 * i + 2), 16);
        }
        // Must agree with the policy's AES_CBC_PAD and Base64 output, or doFinal fails or returns
        // other text.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return new String(c.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    private static void insertCards(String table) throws Exception {
        // Builds one multi-row INSERT, e.g. (1, 'ann', '4111111111111111'), with values quoted as
        // they stand.
        sql("INSERT INTO " + table + " VALUES " + Stream.of(CARDS)
                .map(r -> "(" + r[0] + ", '" + r[1] + "', '" + r[2] + "')").collect(Collectors.joining(", ")));
    }

    static void sql(String... statements) throws Exception {
        // Opens one root connection per call; the statements run in order, and a failure stops the
        // rest.
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    private static List<String[]> rows(String query) throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery(query)) {
            // The column count comes from the metadata so every column is kept; JDBC column
            // indexes start at 1.
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String[] row = new String[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getString(i + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
