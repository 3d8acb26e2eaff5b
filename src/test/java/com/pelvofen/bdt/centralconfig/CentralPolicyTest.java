/*
 * Runs bin/bdt end to end against a local HTTPS policy server. startServer makes a key pair with
 * keytool and trusts its certificate through JAVA_OPTS. It then starts standin.CentralServer on a
 * port the system picks, points a shared BdtHome at that port, and stores both passwords encrypted
 * with an -e run. The tests run bdt with -central NAME through the bdt helper, which passes the
 * same JAVA_OPTS, and read what the run wrote under out/. All tests share one home, one server
 * process and its policies folder, so a policy added by one test is served to later runs.
 */
package com.pelvofen.bdt.centralconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelvofen.bdt.BdtHome;
import com.pelvofen.bdt.dto.config.DataProtectionPasswordConfig;
import com.pelvofen.bdt.dto.policy.ColumnConfig;
import com.pelvofen.bdt.dto.policy.PolicyInfo;
import com.pelvofen.bdt.dto.policy.data.FileDataInfo;
import com.pelvofen.bdt.vts.VtsTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * -central NAME against the central server stand-in (stubs/standin/CentralServer.java), started on a
 * free port of 127.0.0.1 with a key store made by keytool; bdt trusts it through JAVA_OPTS.
 */
public class CentralPolicyTest {

    /**
     * A header and two data rows, so each successful full run of a policy over this input reports
     * Success count: 2.
     */
    static final String INPUT = "id,name,card\n1,Ann,4111111111111111\n2,Bob,5500000000000004\n";
    /**
     * The %s is the file path and the %d is the column count; the qualifier is an escaped double
     * quote inside the JSON text.
     */
    static final String FILE = "{\"type\": \"CSV_FILE\", \"filepath\": \"%s\", \"delimiter\": \",\", \"qualifier\": \"\\\"\", "
            + "\"column_count\": %d, \"has_header_row\": true}";
    /**
     * The key_name aeskey matches the key that home.keys puts into keys.p12 in startServer.
     */
    static final String AES = "\"protection_profile\": {\"algorithm\": \"AES_CBC_PAD\", \"key_name\": \"aeskey\", "
            + "\"iv\": \"000102030405060708090a0b0c0d0e0f\"}";

    @TempDir
    static Path dir;
    static Process server;
    /**
     * These trust store system properties reach every bdt run, which is what lets the TLS
     * connection to the self-signed certificate succeed.
     */
    static String javaOpts;
    static BdtHome home;

    @BeforeAll
    static void startServer() throws Exception {
        // createDirectories returns srv/policies, and getParent turns that into srv, so later code
        // resolves "policies" against srv.
        Path srv = Files.createDirectories(dir.resolve("srv/policies")).getParent();
        // The example policy is copied by a relative path, so the tests must run from the project
        // root.
        Files.copy(new File("stubs/standin/policies/example.json").toPath(), srv.resolve("policies/example.json"));
        String ks = srv.resolve("central.p12").toString();
        String trust = srv.resolve("trust.p12").toString();
        String cer = srv.resolve("central.cer").toString();
        exec("keytool", "-genkeypair", "-alias", "central", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-keystore", ks, "-storepass", "srvpass", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1");
        // The certificate is exported and imported into a separate trust store, so bdt gets the
        // certificate without the private key.
        exec("keytool", "-exportcert", "-alias", "central", "-keystore", ks, "-storepass", "srvpass", "-file", cer);
        exec("keytool", "-importcert", "-noprompt", "-alias", "central", "-file", cer, "-keystore", trust,
                "-storetype", "PKCS12", "-storepass", "trustpw");
        javaOpts = "-Djavax.net.ssl.trustStore=" + trust + " -Djavax.net.ssl.trustStorePassword=trustpw";

        // Port 0 lets the system choose a free port, and the real port comes from the server's
        // first output line. The classpath needs target/classes and target/lib, so a packaged
        // build must exist. dpuser:dppass is the login that the data-protection section and the -e
        // answers use.
        server = new ProcessBuilder("java", "-cp", "target/classes" + File.pathSeparator + "target/lib/*",
                "standin.CentralServer", "0", ks, "srvpass", srv.resolve("policies").toString(), "dpuser:dppass")
                .redirectErrorStream(true).start();
        // This blocks until the server prints its first line, and error output arrives here too,
        // so a start failure shows up in the assertion message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(line != null && line.contains("https://127.0.0.1:"), line);
        String port = line.replaceAll(".*https://127\\.0\\.0\\.1:(\\d+).*", "$1");

        home = new BdtHome(Files.createDirectories(dir.resolve("home")));
        // The host is localhost rather than the printed IP, which the SAN entry covers.
        home.write("conf/bdt.properties", "NAE_IP.1=localhost:" + port + "\nKeyStore_Path=keys.p12\n");
        home.keys("keys.p12", "changeit", "AES", 256, "aeskey");
        // Both passwords are left blank here; the -e run below fills them in encrypted.
        home.config("\"crypto\": {\"@type\": \"JCE\", \"username\": \"bdt\", \"password\": \"\"}, "
                + "\"dataProtectionConfig\": {\"@type\": \"password\", \"username\": \"dpuser\", \"password\": \"\"}");
        home.write("in/input.csv", INPUT);
        // The terminal input answers the key-store password with changeit and the data-protection
        // password with dppass. If this run fails, every test in the class fails with it.
        BdtHome.Result e = home.runOnTerminal("changeit\ndppass\n\n\n\n\n", "-e", "-c", "../conf/bdt.config");
        assertEquals(0, e.exit, e.out);
    }

    @AfterAll
    static void stopServer() {
        // The null check covers a startServer that failed before the process started.
        if (server != null) {
            server.destroy();
        }
    }

    /** -e stores the data-protection password encrypted; -central -v logs in with it, fetches and validates. */
    @Test
    public void validateWithStoredLogin() throws Exception {
        String config = home.read("conf/bdt.config");
        assertFalse(config.contains("dppass"), config);
        // The check expects Jackson's pretty-printed " : " form, and requires the stored password
        // to be non-empty without being the plain text.
        assertTrue(config.matches("(?s).*\"dataProtectionConfig\".*\"password\" : \"[^\"]+\".*"), config);

        String v = bdt("-c", "../conf/bdt.config", "-central", "example", "-v");
        assertTrue(v.startsWith("exit 0") && v.contains("Successful connection to Data Protection Service")
                && v.contains("Validation successful"), v);
    }

    /** The example central policy encrypts card; a second one, without unescape_input, decrypts it back. */
    @Test
    public void encryptThenDecrypt() throws Exception {
        // The -t flag runs the transformation, and the example policy reads in/input.csv.
        String t = bdt("-c", "../conf/bdt.config", "-central", "example", "-t");
        assertTrue(t.startsWith("exit 0") && t.contains("Success count: 2"), t);
        // outFile fails if any run in the shared home has already written a second file with this
        // prefix.
        String encrypted = home.read("out/" + outFile("output-"));
        assertFalse(encrypted.contains("4111111111111111"), encrypted);
        // The header and the first two fields are unchanged; only the card value differs.
        assertTrue(encrypted.startsWith("id,name,card\n1,Ann,"), encrypted);
        // The encrypted output becomes the input of the second policy.
        home.write("in/enc.csv", encrypted);

        // The decrypt policy is added to the server's folder while the server runs. It reads card
        // as Base64 from enc.csv and writes the result to plain.csv, with 3 columns on both sides.
        policy("decrypt", String.format(FILE, "enc.csv", 3), String.format(FILE, "plain.csv", 3),
                "{\"name\": \"card\", \"action\": \"DECRYPT\", \"config\": [{\"input_encoding\": \"BASE64\", " + AES + "}]}");
        String d = bdt("-c", "../conf/bdt.config", "-central", "decrypt", "-t");
        assertTrue(d.startsWith("exit 0") && d.contains("Success count: 2"), d);
        // Both sides are trimmed so that a difference only in the trailing line break does not
        // fail the comparison.
        assertEquals(INPUT.trim(), home.read("out/" + outFile("plain-")).trim());
    }

    /** A wrong stored login prints the server's message; an unknown policy fails the fetch. Both exit 1. */
    @Test
    public void wrongLoginAndUnknownPolicy() throws Exception {
        // the stored (encrypted) key-store password in the data-protection slot: a wrong stored password
        ObjectNode config = (ObjectNode) new ObjectMapper().readTree(home.read("conf/bdt.config"));
        ((ObjectNode) config.get("dataProtectionConfig")).set("password", config.get("crypto").get("password"));
        // The altered config goes to bad.config so that the shared bdt.config stays valid for the
        // other tests.
        home.write("conf/bad.config", config.toString());
        String bad = bdt("-c", "../conf/bad.config", "-central", "example", "-t");
        assertTrue(bad.startsWith("exit 1") && bad.contains("Invalid user credentials")
                && bad.contains("Failed to get policy from server"), bad);

        // No nosuch.json exists in the policies folder, so the server answers Not Found.
        String unknown = bdt("-c", "../conf/bdt.config", "-central", "nosuch", "-t");
        assertTrue(unknown.startsWith("exit 1") && unknown.contains("Failed to get policy from server")
                && unknown.contains("Not Found"), unknown);
    }

    /** -ls and -ld list the source and destination of the policy fetched from the server. */
    @Test
    public void listsCentralPolicy() throws Exception {
        // The output lists the column name in upper case, CARD, under the table named FILE.
        String columns = bdt("-c", "../conf/bdt.config", "-central", "example", "-ls", "columns", "-table", "FILE");
        assertTrue(columns.startsWith("exit 0") && columns.contains("Column list") && columns.contains("CARD"), columns);
        String tables = bdt("-c", "../conf/bdt.config", "-central", "example", "-ld", "tables");
        assertTrue(tables.startsWith("exit 0") && tables.contains("Table list") && tables.contains("FILE"), tables);
    }

    /** Closing a client made by CentralHttpClient shuts its pool down, with the connection kept there. */
    @Test
    public void closeConnectionClosesPooledSocket() throws Exception {
        // A null password is enough, since the helper only checks that
        // CentralHttpClient::closeConnection ends the pooled connection of the client it is given.
        assertTrue(VtsTest.closeEndsPooledConnection(CentralHttpClient.createHttpClient(new DataProtectionPasswordConfig("u", null), 1),
                CentralHttpClient::closeConnection));
    }

    /** Fields left out default as in a policy file; a column's targetColName is read on a first run. */
    @Test
    public void convertsPolicyAsUsersWriteIt() throws Exception {
        // The destination has 4 columns because card_enc is added while the source card is
        // preserved: 3 + 1. The second column gives no target name.
        String json = "{\"id\": \"p\", \"source\": " + String.format(FILE, "a.csv", 3) + ", \"destination\": "
                + String.format(FILE, "b.csv", 4) + ", \"tables\": [{\"columns\": [{\"name\": \"card\", \"action\": "
                + "\"ENCRYPT\", \"targetColName\": \"card_enc\", \"srcColumnAction\": \"preserve\", "
                + "\"targetColLength\": 64, \"config\": [{" + AES + "}]}, {\"name\": \"name\", \"action\": \"ENCRYPT\", "
                + "\"config\": [{" + AES + "}]}]}]}";
        PolicyInfo<?> policy = ConvertObject.convertFunction.apply(new ObjectMapper().readTree(json));

        // The source JSON has no unescape_input, so it defaults to false.
        assertFalse(((FileDataInfo) policy.getDataSource()).isUnescapeInput());
        List<? extends ColumnConfig<?>> columns = policy.getTables().get(0).getColumns();
        assertEquals("card_enc", columns.get(0).getTargetColNameInSameCase());
        assertEquals("preserve", columns.get(0).getSrcColumnAction());
        assertEquals(64, columns.get(0).getTargetColLength());
        // A column with no targetColName keeps it null rather than copying its own name.
        assertNull(columns.get(1).getTargetColName());
    }

    private static void policy(String name, String source, String destination, String column) throws Exception {
        // The id and the name both equal the file name that -central asks for, and one table wraps
        // the single column JSON.
        Files.write(dir.resolve("srv/policies/" + name + ".json"), ("{\"id\": \"" + name + "\", \"name\": \"" + name
                + "\", \"source\": " + source + ", \"destination\": " + destination + ", \"tables\": [{\"columns\": ["
                + column + "]}]}").getBytes(StandardCharsets.UTF_8));
    }

    /** The file that a run wrote to out/ (the name gets a time stamp). */
    private static String outFile(String prefix) {
        String[] names = home.path("out").toFile().list((d, n) -> n.startsWith(prefix));
        // Exactly one match is required because the time stamp makes the full file name
        // unpredictable.
        assertEquals(1, names.length, String.join(",", names));
        return names[0];
    }

    /** Runs bin/bdt from the home's bin/ as BdtHome does, with JAVA_OPTS trusting the stand-in; "exit N\n" + output. */
    private static String bdt(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = BdtHome.LAUNCHER.toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Running from bin/ makes the ../conf paths in the arguments resolve inside the home.
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(home.path("bin").toFile()).redirectErrorStream(true);
        pb.environment().put("BDT_HOME", home.home.toString());
        pb.environment().put("JAVA_OPTS", javaOpts);
        return run(pb);
    }

    private static void exec(String... cmd) throws Exception {
        String out = run(new ProcessBuilder(cmd).redirectErrorStream(true));
        // Any keytool failure stops startServer with the tool's output as the message.
        assertTrue(out.startsWith("exit 0"), out);
    }

    private static String run(ProcessBuilder pb) throws Exception {
        // Output goes to a file rather than a pipe, so a chatty process cannot stall on a full
        // pipe buffer.
        File out = File.createTempFile("central", ".out", dir.toFile());
        Process p = pb.redirectOutput(out).start();
        // Closing stdin makes any unexpected prompt read end of stream instead of waiting for
        // input.
        p.getOutputStream().close();
        if (!p.waitFor(300, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        // The "exit N" prefix lets callers check success with startsWith.
        return "exit " + p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }
}
