package com.pelvofen.bdt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A fresh bdt home for one test (bin/, conf/bdt.properties, in/, out/), and runs of the repository's
 * bin/bdt in it as a child process, from the home's bin/ as users run it.
 */
public class BdtHome {
    public static final Path LAUNCHER = Paths.get("bin", "bdt").toAbsolutePath();

    public final Path home;

    public BdtHome(Path dir) throws IOException {
        home = dir;
        for (String d : new String[] {"bin", "conf", "in", "out"}) {
            Files.createDirectories(home.resolve(d));
        }
        write("conf/bdt.properties", "KeyStore_Path=keys.p12\n");
    }

    public Path path(String relative) {
        return home.resolve(relative);
    }

    public Path write(String relative, String content) throws IOException {
        Path p = home.resolve(relative);
        Files.createDirectories(p.getParent());
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
        return p;
    }

    public String read(String relative) throws IOException {
        return new String(Files.readAllBytes(home.resolve(relative)), StandardCharsets.UTF_8);
    }

    /** Writes conf/bdt.config with in/ and out/ and the given JSON members (e.g. a crypto section). */
    public void config(String members) throws IOException {
        write("conf/bdt.config", "{\"inputDirectory\": \"../in\", \"outputDirectory\": \"../out\", "
                + "\"threadCount\": 2, \"batchSize\": 10" + (members.isEmpty() ? "" : ", " + members) + "}");
    }

    /**
     * A home with JCE crypto over conf/keys.p12 (store password changeit, AES key k1), whose JCE
     * password is stored encrypted by -e as typed here.
     */
    public static BdtHome jce(Path dir, String typedPassword) throws Exception {
        BdtHome h = new BdtHome(dir);
        h.keys("keys.p12", "changeit", "AES", 256, "k1");
        h.config("\"crypto\": {\"@type\": \"JCE\", \"username\": \"u\", \"password\": \"\"}");
        Result e = h.runOnTerminal(typedPassword + "\n\n\n\n\n", "-e", "-c", "../conf/bdt.config");
        assertEquals(0, e.exit, e.out);
        return h;
    }

    /** Adds secret keys to a PKCS12 key store under conf/, made with keytool. */
    public void keys(String store, String password, String algorithm, int size, String... aliases) throws Exception {
        for (String alias : aliases) {
            Result r = exec(null, "keytool", "-genseckey", "-keyalg", algorithm, "-keysize", String.valueOf(size),
                    "-alias", alias, "-storetype", "PKCS12", "-keystore", path("conf/" + store).toString(),
                    "-storepass", password);
            assertEquals(0, r.exit, r.out);
        }
    }

    /** Runs bin/bdt with these arguments. */
    public Result run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(LAUNCHER.toString());
        cmd.addAll(Arrays.asList(args));
        return exec(null, cmd.toArray(new String[0]));
    }

    /** Runs bin/bdt on a terminal (script(1)), typing the given lines at its prompts. */
    public Result runOnTerminal(String input, String... args) throws Exception {
        StringBuilder cmd = new StringBuilder(LAUNCHER.toString());
        for (String a : args) {
            cmd.append(" '").append(a).append("'");
        }
        return exec(input, "script", "-qec", cmd.toString(), "/dev/null");
    }

    private Result exec(String input, String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(path("bin").toFile()).redirectErrorStream(true);
        pb.environment().put("BDT_HOME", home.toString());
        File out = path("run.out").toFile();
        pb.redirectOutput(out);
        Process p = pb.start();
        if (input != null) {
            p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        }
        p.getOutputStream().close();
        if (!p.waitFor(300, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new Result(p.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    public static class Result {
        public final int exit;
        public final String out;

        Result(int exit, String out) {
            this.exit = exit;
            this.out = out;
        }

        @Override
        public String toString() {
            return "exit " + exit + "\n" + out;
        }
    }
}
