/*
 * Runs ORACLE, SQL_SERVER, DB2 and HANA jobs end to end through the bdt launcher against H2 file
 * databases opened in each vendor's compatibility mode, and adds two direct repository checks.
 * setUp builds one shared home with a key store and a config, and seeds a CUSTOMERS table for each
 * type. It then runs -e once on a throwaway policy so that the encrypted password it writes can be
 * pasted into every later policy. The static helpers sql, query and columns open their own JDBC
 * connections to the same database files. Each test therefore prepares tables directly, runs the
 * tool, then reads the results back.
 */
package com.pelvofen.bdt.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvofen.bdt.BdtHome;
import com.pelvofen.bdt.BdtHome.Result;
import com.pelvofen.bdt.dto.policy.Action;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.TableConfig;
import com.pelvofen.bdt.exception.ValidationException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ORACLE, SQL_SERVER, DB2 and HANA jobs run through bin/bdt on H2 in the matching compatibility mode
 * (the database stand-in). One home is shared: its stored policy password is made once by -e.
 */
public class H2StandInJobsTest {

    /** type, database file, H2 mode */
    static final String[][] TYPES = {{"ORACLE", "ORA", "Oracle"}, {"SQL_SERVER", "MSS", "MSSQLServer"},
        {"DB2", "DB2", "DB2"}, {"HANA", "HANA", "Oracle"}};

    /**
     * FF1 under key aeskey over the config's digits character set; with it a 16-digit card stays
     * 16 digits, as the in-place test checks.
     */
    static final String FF1 = "{\"@type\": \"FF1\", \"key\": \"aeskey\", \"characterSet\": \"digits\"}";

    /**
     * Because the field is static, JUnit makes one directory for the whole class, so every test
     * shares the home, its database files and the stored password.
     */
    @TempDir
    static Path dir;

    /**
     * Created in setUp; the static helpers also use it to resolve the db/ and out/ paths.
     */
    static BdtHome h;

    /** the data source password as -e stored it; valid in any policy of this home */
    static String password;

    @BeforeAll
    static void setUp() throws Exception {
        h = new BdtHome(dir);
        // Key store keys.p12, opened with changeit, holding one 256-bit AES key named aeskey, the
        // key FF1 names.
        h.keys("keys.p12", "changeit", "AES", 256, "aeskey");
        // The input and output directories are relative to the home's bin directory, which is
        // where the launcher runs.
        h.write("conf/bdt.config", "{\"inputDirectory\": \"../in\", \"outputDirectory\": \"../out\", \"threadCount\": 1, "
                + "\"batchSize\": 10, \"crypto\": {\"@type\": \"JCE\", \"username\": \"u\", \"password\": \"\"}, "
                + "\"characterSets\": [{\"digits\": [\"30-39\"]}]}");
        // Each type gets a database file named by its second entry (ORA, MSS, DB2, HANA) with a
        // schema of the same name and CUSTOMERS rows 1 to 10. A row's CARD is 4000000000000000
        // plus its ID, e.g. ID 7 gives 4000000000000007.
        for (String[] t : TYPES) {
            sql(t[1], t[2], t[1], "create table CUSTOMERS(ID int primary key, NAME varchar(20), CARD varchar(64))",
                    "insert into CUSTOMERS select X, 'n' || X, CAST(4000000000000000 + X AS VARCHAR) from SYSTEM_RANGE(1, 10)");
        }
        // The HANA database also gets the one-row DUMMY table that a HANA database provides.
        sql("HANA", "Oracle", "HANA", "create table DUMMY(DUMMY varchar(1))", "insert into DUMMY values ('X')");
        // The seed policy has an ORACLE source with an empty password and a CSV destination, so
        // only one policy password is asked for. Its tables list is empty because it is never run.
        h.write("seed.json", "{\"id\": \"seed\", \"source\": " + source("ORACLE", "ORA", "Oracle", "ORA", "\"\"") + ", "
                + "\"destination\": {\"@type\": \"CSV_FILE\", \"filepath\": \"seed.csv\"}, \"tables\": []}");
        // The first line and the blank ones answer the prompts that -c brings. The final sa is the
        // data source password, the same one connect uses; -e rewrites seed.json with it
        // encrypted.
        Result e = h.runOnTerminal("changeit\n\n\n\n\nsa\n", "-e", "-c", "../conf/bdt.config", "-p", "../seed.json");
        assertEquals(0, e.exit, e.out);
        // The rewritten file puts a space before the colon, and the value must be non-empty, so
        // this pattern matches only the stored password.
        Matcher m = Pattern.compile("\"password\" : \"([^\"]+)\"").matcher(h.read("seed.json"));
        assertTrue(m.find(), h.read("seed.json"));
        // The password is kept with its quotes so it drops straight into policy JSON as a string
        // value.
        password = "\"" + m.group(1) + "\"";
    }

    /** The shipped examples copy rows 2, 4 and 6 (offset 1, limit 6, every 2nd) through each type's paging SQL. */
    @Test
    public void examplesCopyASubsetToCsvAndList() throws Exception {
        // Holds the previous example's cards. All four examples must encrypt rows 2, 4 and 6 to
        // the same text, since they share the data, key and config.
        String cards = null;
        for (String example : new String[] {"oracle-h2", "sqlserver-h2", "db2-h2", "hana-h2"}) {
            // Read from the project's examples directory, relative to the working directory of the
            // test run.
            String policy = new String(Files.readAllBytes(Paths.get("examples", example + ".json")), StandardCharsets.UTF_8);
            // The shipped examples carry an empty password; the stored one replaces it so the tool
            // can connect.
            h.write(example + ".json", policy.replace("\"password\": \"\"", "\"password\": " + password));
            Result t = h.run("-p", "../" + example + ".json", "-t");
            assertEquals(0, t.exit, t.out);
            List<String> lines = Files.readAllLines(output(example));
            // A header plus three rows.
            assertEquals(4, lines.size(), lines.toString());
            StringBuilder got = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                String[] f = lines.get(i).split(",");
                // Row i holds ID 2i, which gives 2, 4 and 6.
                assertEquals(String.valueOf(2 * i), f[0], example + ": " + lines);
                assertEquals(44, f[2].length(), example + ": " + lines);
                got.append(f[2]);
            }
            // Skipped for the first example, which only sets the reference.
            if (cards != null) {
                assertEquals(cards, got.toString(), example);
            }
            cards = got.toString();
        }

        // -ls lists the source database's tables.
        Result tables = h.run("-p", "../oracle-h2.json", "-ls", "tables");
        assertEquals(0, tables.exit, tables.out);
        assertTrue(tables.out.contains("CUSTOMERS"), tables.out);
        // HANA lists columns with its own lookup
        Result columns = h.run("-p", "../hana-h2.json", "-ls", "columns", "-table", "CUSTOMERS");
        assertEquals(0, columns.exit, columns.out);
        // Columns come one per line, in table order.
        assertTrue(columns.out.contains("ID\nNAME\nCARD\n"), columns.out);
    }

    @Test
    public void csvIntoAnExistingSqlServerTable() throws Exception {
        // The table must already exist, because this policy does not ask for a destination table
        // to be created.
        sql("MSS", "MSSQLServer", "MSS", "create table CARDS_IN(ID int primary key, NAME varchar(20), CARD varchar(64))");
        // Written under in/, the config's input directory, with the header row that hasHeaderRow
        // declares.
        h.write("in/cards.csv", "ID,NAME,CARD\n1,Ann,4111111111111111\n2,Bob,4222222222222222\n");
        // Only CARD is configured on CARDS_IN, so ID and NAME are copied as read, which the row
        // check below relies on.
        h.write("in.json", "{\"id\": \"in\", \"name\": \"in\", \"source\": {\"@type\": \"CSV_FILE\", \"filepath\": \"cards.csv\", \"delimiter\": \",\", "
                + "\"columnCount\": 3, \"hasHeaderRow\": true}, \"destination\": " + source("SQL_SERVER", "MSS", "MSSQLServer", "MSS", password)
                + ", \"tables\": [{\"destination\": \"CARDS_IN\", \"columns\": [{\"name\": \"CARD\", \"action\": \"ENCRYPT\", "
                + "\"config\": [" + FF1 + "]}]}]}");
        Result t = h.run("-p", "../in.json", "-t");
        assertEquals(0, t.exit, t.out);
        // H2's || joins the three columns into one string per row so each row can be matched with
        // a single pattern.
        List<String> rows = query("MSS", "MSSQLServer", "MSS", "select ID || ' ' || NAME || ' ' || CARD from CARDS_IN order by ID");
        assertEquals(2, rows.size(), rows.toString());
        // FF1 keeps the card at 16 digits, yet the first row must no longer hold its plaintext.
        assertTrue(rows.get(0).matches("1 Ann \\d{16}") && !rows.get(0).endsWith("4111111111111111"), rows.toString());

        // -ld lists the destination database's tables, which now include CARDS_IN.
        Result ld = h.run("-p", "../in.json", "-ld", "tables");
        assertEquals(0, ld.exit, ld.out);
        assertTrue(ld.out.contains("CARDS_IN"), ld.out);
    }

    /**
     * Each type looks up the primary key its own way. DB2 and HANA run in a schema not named like the
     * database, so a lookup that takes the catalog for the schema finds no key.
     */
    @Test
    public void inPlaceWithPrimaryKeyOnEachType() throws Exception {
        for (String[] t : TYPES) {
            // databases of their own: the kill tests leave theirs to H2's crash recovery
            String db = "IP" + t[1];
            // DB2 and HANA use schema APP, so the catalog (e.g. IPDB2) and the schema differ.
            // ORACLE and SQL_SERVER use a schema named like the database.
            String schema = t[0].equals("DB2") || t[0].equals("HANA") ? "APP" : db;
            sql(db, t[2], schema, "create table ACCOUNTS(ID int primary key, CARD varchar(20))",
                    "insert into ACCOUNTS select X, CAST(4000000000000000 + X AS VARCHAR) from SYSTEM_RANGE(1, 10)");
            if (t[0].equals("HANA")) {
                sql(db, t[2], schema, "create table DUMMY(DUMMY varchar(1))", "insert into DUMMY values ('X')");
            }
            // Ids such as ip-ORA keep each type's policy file apart.
            String id = "ip-" + t[1];
            // createUniqueKey is false, so the run depends on the type's own lookup finding ID as
            // the primary key.
            h.write(id + ".json", inPlace(id, source(t[0], db, t[2], schema, password), "ACCOUNTS", false));
            Result r = h.run("-p", "../" + id + ".json", "-t");
            assertEquals(0, r.exit, r.out);
            assertTrue(r.out.contains("Transformation completed successfully for table ACCOUNTS."), r.out);
            // All ten rows must differ from the plaintext computed from their ID and still be 16
            // characters long.
            assertEquals(Collections.singletonList("10"), query(db, t[2], schema,
                    "select count(*) from ACCOUNTS where CARD <> CAST(4000000000000000 + ID AS VARCHAR) and length(CARD) = 16"), t[0]);
        }
    }

    /**
     * SQL_SERVER without a primary key: createUniqueKey adds a numbered column; a rollback in a new
     * process after a kill decrypts what was done and drops the column again.
     */
    @Test
    public void sqlServerWithoutKeyRollsBackAfterKill() throws Exception {
        killAndResume("MSS", "MSSQLServer", "SQL_SERVER", "-rb", CHANGED);
    }

    /** HANA without a primary key: a restart in a new process finishes the table and drops the added column. */
    @Test
    public void hanaWithoutKeyRestartsAfterKill() throws Exception {
        killAndResume("HANA", "Oracle", "HANA", "-r", UNCHANGED);
    }

    /** ORACLE without a primary key keys its reads and updates on the ROWID pseudo-column. */
    @Test
    public void oracleWithoutKeyUsesRowid() {
        // The data source is unconfigured; only query text is produced, and nothing connects.
        OracleDataRepository oracle = new OracleDataRepository(new BasicDataSource(), DataRepositoryType.SOURCE);
        String id = oracle.setupNewIDColumn("T", Arrays.asList("CARD"));
        DatabaseTable table = new DatabaseTable("T", Arrays.asList(new DatabaseColumn("CARD", "VARCHAR", 20)),
                new ArrayList<>(), id, id);
        // Reads select ROWID as ROW_ID in ROWID order, and the update binds ROW_ID back to ROWID.
        assertEquals("select CARD, rowid as ROW_ID from T order by ROWID", oracle.generateSelectQueryForInPlaceUpdate(table));
        assertEquals("Update T set CARD=:CARD where ROWID = :ROW_ID", JdbcDataRepository.createUpdateSql(table, null));
    }

    /** In place, a column that is a foreign key of the table to another table is refused. */
    @Test
    public void inPlaceRefusesForeignKeyColumn() throws Exception {
        BasicDataSource ds = new BasicDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between pool connections, so the
        // repository sees the tables made on c.
        ds.setUrl("jdbc:h2:mem:fk;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("create table P(ID int primary key)");
            s.execute("create table C(ID int primary key, PID int references P(ID))");
            // Only PID, which references P(ID), is set to ENCRYPT.
            TableConfig table = new TableConfig("C", null, null, null, null,
                    Collections.singletonList(new ColumnConfig<>("PID", null, null, 0, Action.ENCRYPT, null)), false, false);
            SqlServerDataRepository repo = new SqlServerDataRepository(ds, DataRepositoryType.SOURCE);
            // The refusal comes from table setup, before any row is read.
            ValidationException e = assertThrows(ValidationException.class, () -> repo.setupTableForInPlaceTransformation(table));
            assertEquals("Can't transform column having foreign key constraint. column: PID.", e.getMessage());
        } finally {
            ds.close();
        }
    }

    /**
     * After -rb no row may remain changed; after -r no row may remain unchanged.
     */
    static final String CHANGED = "select count(*) from NK where CARD <> CAST(4000000000000000 + ID AS VARCHAR)";
    static final String UNCHANGED = "select count(*) from NK where CARD = CAST(4000000000000000 + ID AS VARCHAR)";
    /**
     * With this many rows the kill lands partway through, which the changed < ROWS check confirms.
     */
    static final int ROWS = 8000;

    /**
     * Starts an in-place run on table NK (no key), kills it once some rows are done, then runs the
     * option (-r or -rb) in a new process; afterwards no row counts for the query and the added
     * column is gone.
     */
    private void killAndResume(String db, String mode, String type, String option, String left) throws Exception {
        String id = "nk-" + db;
        // NK has no primary key, so createUniqueKey true makes the tool add a column to key its
        // updates.
        sql(db, mode, db, "create table NK(ID int, CARD varchar(20))",
                "insert into NK select X, CAST(4000000000000000 + X AS VARCHAR) from SYSTEM_RANGE(1, " + ROWS + ")");
        h.write(id + ".json", inPlace(id, source(type, db, mode, db, password), "NK", true));
        File out = h.path(id + ".out").toFile();
        // The launcher is started directly rather than through h.run so it can be killed mid-run;
        // its output goes to a file that is polled.
        ProcessBuilder pb = new ProcessBuilder(BdtHome.LAUNCHER.toString(), "-p", "../" + id + ".json", "-t")
                .directory(h.path("bin").toFile()).redirectErrorStream(true).redirectOutput(out);
        pb.environment().put("BDT_HOME", h.home.toString());
        Process p = pb.start();
        // With stdin closed, any prompt reads end of input instead of waiting.
        p.getOutputStream().close();
        // A Success count starting with a nonzero digit means at least one row is done.
        Pattern progress = Pattern.compile("Success count: [1-9]");
        long end = System.currentTimeMillis() + 120000;
        // Polls every 100 ms until progress appears, the process exits, or two minutes pass.
        while (p.isAlive() && System.currentTimeMillis() < end
                && !progress.matcher(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8)).find()) {
            Thread.sleep(100);
        }
        // H2 writes committed rows to its file in the background, so rows updated just before a
        // kill may be lost; a pause lets the progress already shown reach the file.
        Thread.sleep(1500);
        // A forced kill gives the tool no chance to clean up, leaving the added column and a
        // partly encrypted table.
        p.destroyForcibly();
        p.waitFor(30, TimeUnit.SECONDS);
        // Some rows, but not all of them, must be encrypted at the kill.
        int changed = Integer.parseInt(query(db, mode, db, CHANGED).get(0));
        assertTrue(changed > 0 && changed < ROWS, "changed at the kill: " + changed + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // The added column must still exist, so the resume has a column to drop.
        assertTrue(columns(db, mode, db).contains("UNIQUE_ID_NEW"), columns(db, mode, db).toString());

        // The option takes the policy id, which names the run to roll back or restart.
        Result r = h.run("-p", "../" + id + ".json", option, id);
        assertEquals(0, r.exit, r.out);
        assertEquals(Collections.singletonList("0"), query(db, mode, db, left));
        // The table is back to its two original columns, in order.
        assertEquals(Arrays.asList("ID", "CARD"), columns(db, mode, db));
    }

    /**
     * Builds connection JSON for an H2 file under ../db, relative to bin. The Java text \\\\;
     * becomes \\; in the JSON and \; once parsed, which H2 reads as a semicolon inside INIT, so
     * one INIT both creates and selects the schema. password is inserted unquoted, so callers pass
     * it with its quotes.
     */
    private static String source(String type, String db, String mode, String schema, String password) {
        return "{\"@type\": \"" + type + "\", \"connectionurl\": \"jdbc:h2:../db/" + db + ";MODE=" + mode
                + ";INIT=CREATE SCHEMA IF NOT EXISTS " + schema + "\\\\;SET SCHEMA " + schema + "\", \"username\": \"sa\", "
                + "\"password\": " + password + ", \"driverclass\": \"org.h2.Driver\"}";
    }

    /**
     * Builds an in-place policy on one source table that encrypts CARD with FF1; createUniqueKey
     * is written as a JSON boolean.
     */
    private static String inPlace(String id, String source, String table, boolean createUniqueKey) {
        return "{\"id\": \"" + id + "\", \"name\": \"" + id + "\", \"inPlaceUpdate\": true, \"source\": " + source + ", \"tables\": [{\"source\": \"" + table
                + "\", \"createUniqueKey\": " + createUniqueKey + ", \"columns\": [{\"name\": \"CARD\", \"action\": \"ENCRYPT\", "
                + "\"config\": [" + FF1 + "]}]}]}";
    }

    /**
     * Opens the same file by its absolute path under the home. Here the Java \\; gives H2 the \;
     * directly, with no JSON layer between. sa/sa matches the data source password that -e stored.
     */
    private static Connection connect(String db, String mode, String schema) throws Exception {
        return DriverManager.getConnection("jdbc:h2:" + h.path("db/" + db) + ";MODE=" + mode
                + ";INIT=CREATE SCHEMA IF NOT EXISTS " + schema + "\\;SET SCHEMA " + schema, "sa", "sa");
    }

    /**
     * Runs the statements in order on one auto-committing JDBC connection, which closes before the
     * tool runs.
     */
    private static void sql(String db, String mode, String schema, String... statements) throws Exception {
        try (Connection c = connect(db, mode, schema); Statement s = c.createStatement()) {
            for (String statement : statements) {
                s.execute(statement);
            }
        }
    }

    /**
     * Returns the first column of each row as a string, e.g. a count as "10".
     */
    private static List<String> query(String db, String mode, String schema, String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = connect(db, mode, schema); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    /**
     * Returns NK's column names in ordinal order for the given schema.
     */
    private static List<String> columns(String db, String mode, String schema) throws Exception {
        return query(db, mode, schema, "select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = '" + schema
                + "' and TABLE_NAME = 'NK' order by ORDINAL_POSITION");
    }

    /**
     * Returns the first file in out/ whose name starts with the id and a dash; get throws
     * NoSuchElementException if there is none. The try closes the directory stream that Files.list
     * opens.
     */
    private static Path output(String id) throws Exception {
        try (java.util.stream.Stream<Path> files = Files.list(h.path("out"))) {
            return files.filter(f -> f.getFileName().toString().startsWith(id + "-")).findFirst().get();
        }
    }
}
