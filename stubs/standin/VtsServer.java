/*
 * Stand-in for the tokenization server (VTS) that com.pelvofen.bdt.vts.VtsClient talks to, and that
 * validator/VtsValidator checks. It reads and writes JSON with Jackson, so it runs with the built
 * classes and the dependency jars, from the repository root after `mvn -q -B package -DskipTests`:
 *
 *   java -cp "target/classes:target/lib/*" standin.VtsServer <port> <user:password[:tokenize|:detokenize]>...
 *
 * It listens on 127.0.0.1 only (port 0 picks a free one; the bound port is printed).
 * POST /vts/rest/v2.0/tokenize   {data, tokentemplate, tokengroup}   or an array of them
 * POST /vts/rest/v2.0/detokenize {token, tokentemplate, tokengroup}  or an array of them
 * Replies, always HTTP 200 and of the request's shape: {"status":"Succeed","token"|"data":...} or
 * {"status":"error","reason":...}. A user given a ":tokenize" or ":detokenize" suffix may only do
 * that; without a suffix a user may do both. Tokens live in memory per tokengroup and tokentemplate:
 * ASCII digits and letters are replaced by random ones of the same kind, other characters are kept,
 * so a token has the value's length; the same value gets the same token, and tokens are unique.
 */
package standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class VtsServer {

    public static final String TOKENIZE_PATH = "/vts/rest/v2.0/tokenize";
    public static final String DETOKENIZE_PATH = "/vts/rest/v2.0/detokenize";

    // The four reasons VtsValidator recognises as authentication failures.
    static final String USER_NOT_FOUND = "User name not found.";
    static final String PASSWORD_MISMATCH = "User name and/or password mismatch.";
    static final String NO_TOKENIZE = "This user does not have permission to tokenize.";
    static final String NO_DETOKENIZE = "This user does not have permission to detokenize.";

    private static final String DIGITS = "0123456789";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final int MAX_TRIES = 1000000;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** user -> {password, permission: "tokenize", "detokenize" or "" for both} */
    private final Map<String, String[]> users = new HashMap<>();
    /** "group\0template" -> value/token maps */
    private final Map<String, Vault> vaults = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static final class Vault {
        final Map<String, String> tokenByValue = new HashMap<>();
        final Map<String, String> valueByToken = new HashMap<>();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -cp \"target/classes:target/lib/*\" standin.VtsServer <port> <user:password[:tokenize|:detokenize]>...");
            System.exit(2);
        }
        List<String> users = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            users.add(args[i]);
        }
        HttpServer server = start(Integer.parseInt(args[0]), users);
        System.out.println("VtsServer listening on http://127.0.0.1:" + server.getAddress().getPort()
                + " (" + TOKENIZE_PATH + ", " + DETOKENIZE_PATH + ")");
    }

    /** Starts the server on 127.0.0.1; stop it with server.stop(0). */
    public static HttpServer start(int port, List<String> userSpecs) throws IOException {
        VtsServer vts = new VtsServer();
        for (String spec : userSpecs) {
            int colon = spec.indexOf(':');
            if (colon <= 0) {
                throw new IllegalArgumentException("expected user:password, got " + spec);
            }
            String password = spec.substring(colon + 1);
            String permission = "";
            for (String p : new String[] {"tokenize", "detokenize"}) {
                if (password.endsWith(":" + p)) {
                    permission = p;
                    password = password.substring(0, password.length() - p.length() - 1);
                }
            }
            vts.users.put(spec.substring(0, colon), new String[] {password, permission});
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(TOKENIZE_PATH, exchange -> vts.handle(exchange, true));
        server.createContext(DETOKENIZE_PATH, exchange -> vts.handle(exchange, false));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vts-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, boolean tokenize) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod()) || !path.equals(exchange.getHttpContext().getPath())) {
                send(exchange, "POST".equals(exchange.getRequestMethod()) ? 404 : 405, null);
                return;
            }
            JsonNode request;
            try {
                request = MAPPER.readTree(exchange.getRequestBody());
            } catch (JsonProcessingException e) {
                send(exchange, 400, error("Invalid JSON: " + e.getOriginalMessage()));
                return;
            }
            String authError = authenticate(exchange.getRequestHeaders().getFirst("Authorization"), tokenize);
            if (request != null && request.isArray()) {
                ArrayNode reply = MAPPER.createArrayNode();
                for (JsonNode item : request) {
                    reply.add(process(item, tokenize, authError));
                }
                send(exchange, 200, reply);
            } else {
                send(exchange, 200, process(request, tokenize, authError));
            }
        } finally {
            exchange.close();
        }
    }

    /** Returns null when the Basic credentials are good and allow the operation, else the reason. */
    private String authenticate(String header, boolean tokenize) {
        String user = null;
        String password = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon >= 0) {
                    user = pair.substring(0, colon);
                    password = pair.substring(colon + 1);
                }
            } catch (IllegalArgumentException e) {
                // not base64: treated as no user
            }
        }
        String[] entry = user == null ? null : users.get(user);
        if (entry == null) {
            return USER_NOT_FOUND;
        }
        if (!entry[0].equals(password)) {
            return PASSWORD_MISMATCH;
        }
        if (tokenize && "detokenize".equals(entry[1])) {
            return NO_TOKENIZE;
        }
        if (!tokenize && "tokenize".equals(entry[1])) {
            return NO_DETOKENIZE;
        }
        return null;
    }

    /** Handles one request object and returns its reply object. */
    private ObjectNode process(JsonNode item, boolean tokenize, String authError) {
        if (authError != null) {
            return error(authError);
        }
        if (item == null || !item.isObject()) {
            return error("Invalid request: expected a JSON object.");
        }
        String input = text(item, tokenize ? "data" : "token");
        String group = text(item, "tokengroup");
        String template = text(item, "tokentemplate");
        if (input == null) {
            return error(tokenize ? "Missing data." : "Missing token.");
        }
        if (group == null || group.isEmpty()) {
            return error("Missing tokengroup.");
        }
        if (template == null || template.isEmpty()) {
            return error("Missing tokentemplate.");
        }
        if (input.isEmpty()) {
            return ok(tokenize ? "token" : "data", "");
        }
        Vault vault = vaults.computeIfAbsent(group + '\0' + template, k -> new Vault());
        synchronized (vault) {
            if (!tokenize) {
                String data = vault.valueByToken.get(input);
                return data == null ? error("Token not found in tokengroup " + group + ", tokentemplate " + template + ".")
                        : ok("data", data);
            }
            String token = vault.tokenByValue.get(input);
            for (int i = 0; token == null && i < MAX_TRIES; i++) {
                String candidate = randomLike(input);
                if (!vault.valueByToken.containsKey(candidate)) {
                    token = candidate;
                    vault.tokenByValue.put(input, token);
                    vault.valueByToken.put(token, input);
                }
            }
            return token == null ? error("Unable to generate a unique token.") : ok("token", token);
        }
    }

    /** ASCII digits and letters become random ones of the same kind; other characters stay. */
    private String randomLike(String value) {
        StringBuilder token = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            String pool = c >= '0' && c <= '9' ? DIGITS : c >= 'A' && c <= 'Z' ? UPPER : c >= 'a' && c <= 'z' ? LOWER : null;
            token.append(pool == null ? c : pool.charAt(random.nextInt(pool.length())));
        }
        return token.toString();
    }

    /** The member's text (a number or boolean as written), or null when it is absent or null. */
    private static String text(JsonNode item, String name) {
        JsonNode value = item.get(name);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static ObjectNode ok(String key, String value) {
        return MAPPER.createObjectNode().put("status", "Succeed").put(key, value);
    }

    private static ObjectNode error(String reason) {
        return MAPPER.createObjectNode().put("status", "error").put("reason", reason);
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
