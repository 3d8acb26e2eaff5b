/*
 * Stand-in for the central policy server (the data protection service on the key manager) that
 * com.pelvofen.bdt.centralconfig.MasterMindClient calls on https://<NAE_IP.1 of conf/bdt.properties>.
 * Only what the client uses:
 *   POST /api/v1/auth/tokens/  JSON {grant_type:"password", username, password} -> 200 {jwt, token_type};
 *                              bad login -> 401, other grants (user_certificate: no client
 *                              certificate check here) -> 400, both as {errorMessage}.
 *   GET  /api/v1/data-protection/bdt-policies/<name>  with "Authorization: Bearer <jwt>" -> 200 with
 *                              the content of <policy-folder>/<name>.json as is (the client hands the
 *                              whole body to ConvertObject); bad or missing token -> 401, unknown
 *                              name -> 404, both as {errorMessage}.
 * Tokens are random (SecureRandom), kept in memory for the life of the process and do not expire
 * (the client never refreshes its token). Request bodies are read with Jackson. Start it from the
 * repository root after the build (mvn -q -B package -DskipTests):
 *   java -cp "target/classes:target/lib/*" standin.CentralServer <port> <keystore.p12> <keystore-password>
 *        <policy-folder> <user:password> [<user:password>...]
 * Listens on 127.0.0.1 only; port 0 picks a free port, the bound port is printed on start.
 * Key store: keytool -genkeypair -alias central -keyalg RSA -keysize 2048 -storetype PKCS12
 *   -keystore <file> -storepass <pw> -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650
 * bdt trusts it through a trust store holding its certificate (a PKCS12 one needs its password too):
 *   keytool -exportcert -alias central -keystore <file> -storepass <pw> -file central.cer
 *   keytool -importcert -noprompt -alias central -file central.cer -storetype PKCS12 -keystore trust.p12 -storepass <tpw>
 *   JAVA_OPTS="-Djavax.net.ssl.trustStore=<path>/trust.p12 -Djavax.net.ssl.trustStorePassword=<tpw>" ./bdt ...
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CentralServer {

    private static final String TOKEN_PATH = "/api/v1/auth/tokens/";
    private static final String POLICY_PATH = "/api/v1/data-protection/bdt-policies/";

    private final Map<String, String> users;
    private final File policyFolder;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    CentralServer(Map<String, String> users, File policyFolder) {
        this.users = users;
        this.policyFolder = policyFolder;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: standin.CentralServer <port> <keystore.p12> <keystore-password>"
                    + " <policy-folder> <user:password> [<user:password>...]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        char[] storePassword = args[2].toCharArray();
        File policyFolder = new File(args[3]).getCanonicalFile();
        if (!policyFolder.isDirectory()) {
            throw new IllegalArgumentException("not a folder: " + policyFolder);
        }
        Map<String, String> users = new HashMap<>();
        for (int i = 4; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            if (colon < 1) {
                throw new IllegalArgumentException("expected user:password, got " + args[i]);
            }
            users.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, storePassword);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, storePassword);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        CentralServer central = new CentralServer(users, policyFolder);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(TOKEN_PATH, central::handleToken);
        server.createContext(POLICY_PATH, central::handlePolicy);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("CentralServer listening on https://127.0.0.1:" + server.getAddress().getPort()
                + " policies from " + policyFolder);
    }

    /** Password grant against the users from the command line. */
    private void handleToken(HttpExchange exchange) throws IOException {
        try {
            if (!TOKEN_PATH.equals(exchange.getRequestURI().getPath())) {
                sendError(exchange, 404, "Not found");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "Method not allowed");
                return;
            }
            JsonNode body;
            try (InputStream in = exchange.getRequestBody()) {
                body = MAPPER.readTree(in);
            } catch (IOException e) {
                sendError(exchange, 400, "Malformed request body");
                return;
            }
            String grantType = body.path("grant_type").textValue();
            if (!"password".equals(grantType)) {
                sendError(exchange, 400, "Unsupported grant_type: " + grantType
                        + " (this server accepts only the password grant)");
                return;
            }
            String user = body.path("username").textValue();
            String expected = user == null ? null : users.get(user);
            String password = body.path("password").textValue();
            if (expected == null || password == null || !MessageDigest.isEqual(
                    expected.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
                sendError(exchange, 401, "Invalid user credentials");
                return;
            }
            byte[] raw = new byte[32];
            random.nextBytes(raw);
            String jwt = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
            tokens.add(jwt);
            send(exchange, 200, MAPPER.createObjectNode().put("jwt", jwt).put("token_type", "Bearer").toString());
        } finally {
            exchange.close();
        }
    }

    /** Answers a policy file for a token issued here. */
    private void handlePolicy(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "Method not allowed");
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7).trim())) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                sendError(exchange, 401, "Missing or invalid bearer token");
                return;
            }
            String name = exchange.getRequestURI().getPath().substring(POLICY_PATH.length());
            File file = new File(policyFolder, name + ".json").getCanonicalFile();
            // only plain names of files directly in the policy folder
            if (name.isEmpty() || !policyFolder.equals(file.getParentFile()) || !file.isFile()) {
                sendError(exchange, 404, "Policy not found: " + name);
                return;
            }
            send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status
                + " " + message);
        send(exchange, status, MAPPER.createObjectNode().put("errorMessage", message).toString());
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
