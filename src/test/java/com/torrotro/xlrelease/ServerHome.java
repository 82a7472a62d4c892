package com.torrotro.xlrelease;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A server home in a temporary folder, where the server runs as its start script runs it: a new JVM
 * with the home as working directory, the class path of the tests and the --add-opens options.
 */
class ServerHome {
    static final List<String> ADD_OPENS = List.of(
            "--add-opens=java.base/sun.net.www.protocol.jar=ALL-UNNAMED",
            "--add-opens=java.base/java.security=ALL-UNNAMED",
            "--add-opens=java.base/java.lang=ALL-UNNAMED",
            "--add-opens=java.base/java.util=ALL-UNNAMED",
            "--add-opens=java.base/java.util.concurrent.locks=ALL-UNNAMED",
            "--add-opens=java.base/java.util.regex=ALL-UNNAMED",
            "--add-opens=java.base/java.lang.invoke=ALL-UNNAMED",
            "--add-opens=java.base/jdk.internal.misc=ALL-UNNAMED",
            "--add-opens=java.base/java.io=ALL-UNNAMED");

    final Path home;

    ServerHome(Path home) throws IOException {
        this.home = home;
        Files.createDirectories(home.resolve("conf"));
        Files.copy(Paths.get("conf/logback-access.xml"), home.resolve("conf/logback-access.xml"));
    }

    Path path(String relative) {
        return home.resolve(relative);
    }

    /** Starts the server's main with the options, without waiting. */
    Process start(boolean withAddOpens, String... options) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        if (withAddOpens) {
            command.addAll(ADD_OPENS);
        }
        // The server's own class path: the test classes (with their Spring configurations) left out,
        // the home's ext/ (its classes and jars) added as the start script adds it.
        String classPath = Stream.concat(Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("test-classes")), Stream.of("ext", "ext/*")).collect(Collectors.joining(File.pathSeparator));
        command.addAll(List.of("-cp", classPath, XLReleaseBootstrapper.class.getName()));
        command.addAll(List.of(options));
        File output = home.resolve("server-" + System.nanoTime() + ".out").toFile();
        return new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).redirectOutput(output).start();
    }

    /** Runs the server's main with the answers on its standard input and waits for it to end. */
    Result run(String input, String... options) throws Exception {
        Process process = start(true, options);
        answer(process, input);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The server did not end: " + output());
        }
        return new Result(process.exitValue(), output());
    }

    static void answer(Process process, String input) throws IOException {
        try (var stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** All that the processes started here printed. */
    String output() throws IOException {
        StringBuilder all = new StringBuilder();
        try (var files = Files.list(home)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".out")).sorted().toList()) {
                all.append(Files.readString(file));
            }
        }
        return all.toString();
    }

    Properties config() throws IOException {
        Properties properties = new Properties();
        try (var in = Files.newInputStream(path("conf/xl-release-server.conf"))) {
            properties.load(in);
        }
        return properties;
    }

    /** Sets plain settings in conf/xl-release-server.conf, keeping the rest as setup wrote it. */
    void configure(String key, String value) throws IOException {
        Properties properties = config();
        properties.setProperty(key, value);
        try (var out = Files.newOutputStream(path("conf/xl-release-server.conf"))) {
            properties.store(out, null);
        }
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until the process prints the text, failing when it ends first or takes too long. */
    void awaitOutput(Process process, String text) throws Exception {
        long deadline = System.currentTimeMillis() + 90_000;
        while (!output().contains(text)) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                process.destroyForcibly();
                throw new AssertionError("Expected '" + text + "' in: " + output());
            }
            Thread.sleep(200);
        }
    }

    record Result(int exitCode, String output) {
    }
}
