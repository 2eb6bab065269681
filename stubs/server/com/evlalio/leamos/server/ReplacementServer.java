/*
 * Stand-in: the replacement for the app's backend servers (accounts, content, catalogue and search,
 * library, DRM, audiobooks, audio engine, subscriptions and video, profile and reports), run on this
 * machine with the JDK's HTTP server. Each area registers its endpoints from its own class in this
 * package and keeps its data in stubs/server/data. The app reaches it through the one setting
 * server_url (src/main/res/values/settings.xml), which names this port.
 */
package com.evlalio.leamos.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public final class ReplacementServer {
    /** The port of server_url. */
    public static final int PORT = 8089;
    /** stubs/server/data, found from the working directory (the repository root or the app module). */
    public static final Path DATA = Files.isDirectory(Path.of("stubs/server/data"))
            ? Path.of("stubs/server/data") : Path.of("../stubs/server/data");
    public static final Gson GSON = new Gson();

    private static ReplacementServer running;
    private final HttpServer http;

    private ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        }));
        // each area of the backend registers its endpoints here
        new AudioEngineEndpoints(this);
        AdeptEndpoint adept = new AdeptEndpoint(this);
        AccountEndpoints accounts = new AccountEndpoints(this);
        ContentEndpoints content = new ContentEndpoints(this, accounts);
        CatalogueEndpoints catalogue = new CatalogueEndpoints(this, content);
        new LibraryEndpoints(this, accounts, content, catalogue, adept);
        new AudiobookEndpoints(this, accounts, content);
        new SubscriptionEndpoints(this, accounts, content);
        new ProfileEndpoints(this, accounts);
        new CognitoEndpoints(this, accounts);
        http.start();
    }

    /**
     * Starts the server once per process (tests and the start command share it). Robolectric loads this
     * class again in each of its sandboxes: the process-wide property tells that one of them started it
     * (then this answers null).
     */
    public static synchronized ReplacementServer ensureStarted() throws IOException {
        if (running == null && System.getProperty("replacement.server.port") == null) {
            running = new ReplacementServer(PORT);
            System.setProperty("replacement.server.port", String.valueOf(PORT));
        }
        return running;
    }

    public void route(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "{\"message\":\"" + e + "\"}");
            } finally {
                exchange.close();
            }
        });
    }

    public static JsonElement readData(String file) throws IOException {
        try (Reader r = Files.newBufferedReader(DATA.resolve(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        System.out.println("replacement server on http://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
