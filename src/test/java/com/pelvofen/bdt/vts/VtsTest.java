/*
 * Runs bdt end to end against an in-process VTS HTTP server started by VtsServer.start, and also
 * calls VtsClient and VtsHttpClient directly. Each bdt test builds a BdtHome, writes a config
 * whose vts URLs point at a server port, stores the password with -e, then runs -v or -t using CSV
 * policies built by the string helpers at the bottom. Every HttpServer that gets started is added
 * to servers, and stopServers stops them after each test. countingProxy sits between bdt and the
 * server to record each post, and closeEndsPooledConnection uses a raw socket to see whether
 * closing a client ends its kept-alive connection.
 */
package com.pelvofen.bdt.vts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelvofen.bdt.BdtHome;
import com.pelvofen.bdt.BdtHome.Result;
import com.pelvofen.bdt.dto.config.ClientSslConfig;
import com.pelvofen.bdt.dto.config.ServerSslConfig;
import com.pelvofen.bdt.dto.config.SslMode;
import com.pelvofen.bdt.dto.config.VtsConfig;
import com.pelvofen.bdt.dto.config.VtsSslConfig;
import com.pelvofen.bdt.dto.policy.Tokenization;
import com.pelvofen.bdt.util.VbtException;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VtsServer;

/** Tokenization through the VTS stand-in, run through bin/bdt. */
public class VtsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Uses DEFAULT SSL modes on both sides with no other settings. It is shared by the tests that
     * build a VtsClient or HTTP client without a config file.
     */
    static final VtsSslConfig SSL = new VtsSslConfig(new ServerSslConfig(SslMode.DEFAULT, null, null, false),
            new ClientSslConfig(SslMode.DEFAULT, null, null, null));

    @TempDir
    Path dir;

    /**
     * Filled by start, countingProxy and validation. It belongs to the test instance, so each test
     * stops only the servers it started.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    @AfterEach
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** -v posts to the server: success, the server's reason for a wrong password, a missing ssl section, no server. */
    @Test
    public void validation() throws Exception {
        BdtHome h = new BdtHome(dir);
        h.write("in/a.csv", "id,name,card\n1,A,4111111111111111\n");
        h.write("tok.json", policy("a.csv", "b.csv", column("TOKENIZE", tokenization(null, "cards", "pan"))));
        // start() registers bdt:secret, so the stored password matches and -v succeeds.
        storePassword(h, start(), "secret");
        Result ok = h.run("-p", "../tok.json", "-v");
        assertEquals(0, ok.exit, ok.out);
        assertTrue(ok.out.contains("VTS tokenize request successful") && ok.out.contains("Validation successful"), ok.out);

        // the same stored password against a server that knows another one
        HttpServer other = VtsServer.start(0, Collections.singletonList("bdt:other"));
        servers.add(other);
        // The config is reread after -e has run, so the copy carries the stored password; only the
        // URLs are pointed at the other server.
        ObjectNode config = (ObjectNode) MAPPER.readTree(h.read("conf/bdt.config"));
        setUrls(config, other.getAddress().getPort());
        h.write("conf/wrong.config", config.toString());
        Result wrong = h.run("-c", "../conf/wrong.config", "-p", "../tok.json", "-v");
        assertEquals(1, wrong.exit, wrong.out);
        assertTrue(wrong.out.contains("VTS connection error: User name and/or password mismatch."), wrong.out);

        ((ObjectNode) config.get("vts")).remove("sslConfig");
        // Written to its own file so that wrong.config stays intact for the last run against the
        // stopped server.
        h.write("conf/nossl.config", config.toString());
        Result noSsl = h.run("-c", "../conf/nossl.config", "-p", "../tok.json", "-v");
        assertEquals(1, noSsl.exit, noSsl.out);
        assertTrue(noSsl.out.contains("VTS SSL configuration is missing."), noSsl.out);

        // wrong.config still names this port, which now has no listener, so the run cannot
        // connect.
        other.stop(0);
        Result stopped = h.run("-c", "../conf/wrong.config", "-p", "../tok.json", "-v");
        assertEquals(1, stopped.exit, stopped.out);
        assertTrue(stopped.out.contains("Failed to connect to VTS."), stopped.out);
    }

    /**
     * 250 rows are tokenized in posts of 200 and 50, re-tokenized under another group (REKEY, where
     * one unknown token fails its record) and detokenized back to the original file.
     */
    @Test
    public void tokenizeRekeyDetokenize() throws Exception {
        BdtHome h = new BdtHome(dir);
        StringBuilder input = new StringBuilder("id,name,card\n");
        for (int i = 1; i <= 250; i++) {
            // Each card is 4000000000000000 + i*7919, giving 16 distinct digits per row: row 1
            // gets 4000000000007919 and row 250 gets 4000000001979750.
            input.append(i).append(",Name ").append(i).append(',').append(4000000000000000L + i * 7919L).append('\n');
        }
        h.write("in/cards.csv", input.toString());
        h.write("tok.json", policy("cards.csv", "tok.csv",
                column("TOKENIZE", tokenization(null, "cards", "pan")) + "," + column("TOKENIZE", tokenization(null, "people", "name"))));
        h.write("rekey.json", policy("tok.csv", "rekey.csv", column("REKEY",
                tokenization("DETOKENIZE", "cards", "pan") + "," + tokenization("TOKENIZE", "cards2", "pan2"))));
        h.write("detok.json", policy("rekey.csv", "detok.csv",
                column("DETOKENIZE", tokenization(null, "cards2", "pan2")) + "," + column("DETOKENIZE", tokenization(null, "people", "name"))));

        // The list is synchronized because the proxy's handler thread adds entries while the test
        // thread reads them.
        List<String> posts = Collections.synchronizedList(new ArrayList<>());
        storePassword(h, countingProxy(start(), posts), "secret");
        ObjectNode config = (ObjectNode) MAPPER.readTree(h.read("conf/bdt.config"));
        // batchSize goes from 10 to 300. The expected posts below still split each column's 250
        // values into arrays of 200 and 50.
        config.put("batchSize", 300);
        h.write("conf/bdt.config", config.toString());

        Result tok = h.run("-p", "../tok.json", "-t");
        assertEquals(0, tok.exit, tok.out);
        assertTrue(tok.out.contains("Success count: 250"), tok.out);
        // The expected list starts with one post whose body is not an array. It is followed by two
        // runs of 200 and 50, one run for each tokenized column.
        assertEquals(Arrays.asList("tokenize {}", "tokenize 200", "tokenize 50", "tokenize 200", "tokenize 50"), posts);
        String tokens = output(h, "tok");
        assertNotEquals(input.toString(), tokens);
        // The output has 251 lines: the header plus one line per input row, starting with id 1.
        assertTrue(tokens.startsWith("id,name,card\n1,") && tokens.split("\n").length == 251, tokens);

        // Row 251's card was never tokenized, so detokenizing it during the REKEY fails that one
        // record while the other 250 succeed.
        h.write("in/tok.csv", tokens + "251,Name 251,1234567890123456\n");
        Result rekey = h.run("-p", "../rekey.json", "-t");
        assertEquals(0, rekey.exit, rekey.out);
        assertTrue(rekey.out.contains("Success count: 250") && rekey.out.contains("Error count: 1"), rekey.out);
        String rekeyed = output(h, "rekey");
        assertNotEquals(tokens, rekeyed);

        // The failed row is absent from rekeyed, because detok's output must equal the 250-row
        // input exactly.
        h.write("in/rekey.csv", rekeyed);
        Result detok = h.run("-p", "../detok.json", "-t");
        assertEquals(0, detok.exit, detok.out);
        assertEquals(input.toString(), output(h, "detok"));
    }

    /** A null value or token goes to the server as JSON null, which it refuses, not as the text "null". */
    @Test
    public void nullIsNotSentAsText() throws Exception {
        String base = "http://127.0.0.1:" + start().getAddress().getPort() + "/vts/rest/v2.0/";
        // The client is built directly rather than through bdt. The Basic auth header is then set
        // by hand with the bdt:secret pair that start() registers.
        VtsClient client = VtsClient.getVtsClient(new VtsConfig(null, "bdt", null, base + "tokenize", base + "detokenize", SSL), 1);
        client.setAuthHeader("Basic " + Base64.getEncoder().encodeToString("bdt:secret".getBytes(StandardCharsets.UTF_8)));
        Tokenization config = new Tokenization("cards", "pan", null);
        assertTrue(assertThrows(VbtException.class, () -> client.tokenize(null, config)).getMessage().contains("Missing data."));
        assertTrue(assertThrows(VbtException.class, () -> client.detokenize(null, config)).getMessage().contains("Missing token."));
    }

    /** Closing a client made by VtsHttpClient shuts its pool down, with the connection kept there. */
    @Test
    public void closeConnectionClosesPooledSocket() throws Exception {
        // closeConnection is passed in as the close action under test.
        assertTrue(closeEndsPooledConnection(VtsHttpClient.createHttpClient(SSL, 1), VtsHttpClient::closeConnection));
    }

    /** Makes one keep-alive request through the client to a plain socket; true when closing the client then closes that socket. */
    public static boolean closeEndsPooledConnection(CloseableHttpClient client, Consumer<CloseableHttpClient> close) throws Exception {
        // Port 0 picks a free loopback port, and a backlog of 1 covers the single connection the
        // client makes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The request runs on another thread because this thread has to accept the connection
            // and write the reply. get.get() waits for it later.
            FutureTask<Void> get = new FutureTask<>(() -> {
                try (CloseableHttpResponse r = client.execute(new HttpGet("http://127.0.0.1:" + server.getLocalPort() + "/"))) {
                    EntityUtils.consume(r.getEntity());
                }
                return null;
            });
            new Thread(get).start();
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                // Reads up to the blank line that ends the request headers; a GET sent here
                // carries no body.
                while (!in.readLine().isEmpty()) {
                    // request headers
                }
                // Content-Length 0 completes the response without closing the socket, so the
                // client can keep the connection alive in its pool.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Waits until the response has been consumed and the connection released. This way
                // the close acts on an idle pooled connection rather than on one still in use.
                get.get();
                close.accept(client);
                // Gives the client three seconds to close its side after the close action.
                socket.setSoTimeout(3000);
                try {
                    // A return of -1 is end of stream, meaning the client closed the socket. A
                    // timeout means the socket stayed open, and the method returns false.
                    return in.read() == -1;
                } catch (SocketTimeoutException e) {
                    return false;
                }
            }
        }
    }

    /**
     * Binds a free port. The credential list holds the only user and password pair that the server
     * accepts.
     */
    private HttpServer start() throws IOException {
        HttpServer server = VtsServer.start(0, Collections.singletonList("bdt:secret"));
        servers.add(server);
        return server;
    }

    /** Writes a config naming the server and stores the VTS password with -e. */
    private void storePassword(BdtHome h, HttpServer server, String password) throws Exception {
        // The empty password is filled in by the -e run below. tokenizeRekeyDetokenize later
        // raises batchSize.
        ObjectNode config = (ObjectNode) MAPPER.readTree("{\"inputDirectory\": \"../in\", \"outputDirectory\": \"../out\", "
                + "\"threadCount\": 2, \"batchSize\": 10, \"vts\": {\"userName\": \"bdt\", \"password\": \"\", "
                + "\"ssl\": {\"server\": {\"sslmode\": \"DEFAULT\"}, \"client\": {\"sslmode\": \"DEFAULT\"}}}}");
        setUrls(config, server.getAddress().getPort());
        h.write("conf/bdt.config", config.toString());
        // Feeds the password line, followed by empty lines, to -e's prompts on a terminal.
        Result e = h.runOnTerminal(password + "\n\n\n\n", "-e", "-c", "../conf/bdt.config");
        assertEquals(0, e.exit, e.out);
    }

    private static void setUrls(ObjectNode config, int port) {
        // Both URLs share this base and differ only in their last segment, tokenize or detokenize,
        // which countingProxy uses to label each post.
        String base = "http://127.0.0.1:" + port + "/vts/rest/v2.0/";
        ((ObjectNode) config.get("vts")).put("tokenUrl", base + "tokenize").put("detokenUrl", base + "detokenize");
    }

    /** Forwards to the server and notes each post as "<operation> <array size>" or "<operation> {}". */
    private HttpServer countingProxy(HttpServer target, List<String> posts) throws IOException {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // The whole body is read before parsing because it is then sent on unchanged to the
            // server.
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            JsonNode request = MAPPER.readTree(body);
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment is kept. A post to .../tokenize with a 200-element array
            // is recorded as "tokenize 200", and an object body as "tokenize {}".
            posts.add(path.substring(path.lastIndexOf('/') + 1) + " " + (request.isArray() ? request.size() : "{}"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + target.getAddress().getPort() + path)
                    .openConnection();
            c.setDoOutput(true);
            // Passes the caller's Authorization header on, so the server checks bdt's own
            // credentials.
            c.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            c.getOutputStream().write(body);
            byte[] reply = IOUtils.toByteArray(c.getInputStream());
            // Copies the server's status and body back, using the exact body length.
            exchange.sendResponseHeaders(c.getResponseCode(), reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        proxy.start();
        servers.add(proxy);
        return proxy;
    }

    /** The content of the one out/ file made from the destination name (bdt adds a time stamp). */
    private static String output(BdtHome h, String name) throws IOException {
        try (Stream<Path> files = Files.list(h.path("out"))) {
            // bdt names its output after the destination with a time stamp added, so the file is
            // found by the name prefix. get() fails the test when no file matches.
            Path file = files.filter(p -> p.getFileName().toString().startsWith(name + "-")).findFirst().get();
            return new String(Files.readAllBytes(file), "UTF-8");
        }
    }

    private static String policy(String in, String out, String columns) {
        String file = "\"delimiter\": \",\", \"qualifier\": \"\\\"\", \"columnCount\": 3, \"hasHeaderRow\": true}";
        // The shared file settings close each source and destination object: three columns, comma
        // delimiter, double-quote qualifier and a header row.
        return "{\"id\": \"p\", \"name\": \"p\", \"source\": {\"@type\": \"CSV_FILE\", \"filepath\": \"" + in + "\", " + file
                + ", \"destination\": {\"@type\": \"CSV_FILE\", \"filepath\": \"" + out + "\", " + file
                + ", \"tables\": [{\"columns\": [" + columns + "]}]}";
    }

    private static String column(String action, String configs) {
        // Any config that names the people group maps to the name column; every other config maps
        // to card.
        String name = configs.contains("people") ? "name" : "card";
        return "{\"name\": \"" + name + "\", \"action\": \"" + action + "\", \"config\": [" + configs + "]}";
    }

    private static String tokenization(String action, String group, String template) {
        // The action member is left out when null, as for single-step columns, while each of the
        // REKEY column's two steps names its own action.
        return "{\"@type\": \"TOKENIZE\", " + (action == null ? "" : "\"action\": \"" + action + "\", ")
                + "\"tokenGroup\": \"" + group + "\", \"tokenTemplate\": \"" + template + "\"}";
    }
}
