/*
 * Stand-in: the audiobook licence server and the audiobook metadata API in the replacement server.
 * The link of an audiobook loan (/v1/links, /v1/library) opens a licence session: the licence of
 * the book's audio engine content (data/audioengine.json, named by the book's "audioengine" in
 * data/content.json), a session key, and the user's account. The metadata of the audiobook, with
 * its chapters, is given only under a session key issued for that account and audiobook. Paths:
 *   GET /v1/audio-session/{orderitem_id}                 AudioActivity (SessionResult)
 *   GET /v4/accounts/{account}/audiobooks/{id}           AudiobookService (FindAwayResult), header Session-Key
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AudiobookEndpoints {
    private final AccountEndpoints accounts;
    private final ContentEndpoints content;
    /** The sessions issued: session key -> the account and the audiobook. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

    AudiobookEndpoints(ReplacementServer server, AccountEndpoints accounts, ContentEndpoints content) {
        this.accounts = accounts;
        this.content = content;
        server.route("/v1/audio-session/", this::session);
        server.route("/v4/accounts/", this::audiobook);
    }

    /** GET -> {license_id, session_key, audiobook_id, account_id, product_id, delivery_id}; 404, 403 not an active audiobook loan. */
    private void session(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/v1/audio-session/".length());
        for (JsonObject user : accounts.users.values()) {
            JsonObject loan = LibraryEndpoints.loan(user, id);
            if (loan == null) continue;
            JsonObject book = content.find("books", "isbn", loan.get("isbn").getAsString());
            JsonObject audio = book == null || !book.has("audioengine") ? null : audiobook(book.get("audioengine").getAsString());
            if (audio == null || loan.has("returned") || LibraryEndpoints.expired(loan)) {
                ReplacementServer.send(exchange, 403, "{\"message\":\"No hay una licencia activa para este audiolibro\"}");
                return;
            }
            String key = UUID.randomUUID().toString();
            sessions.put(key, new String[]{user.get("id").getAsString(), audio.get("id").getAsString()});
            JsonObject out = new JsonObject();
            out.add("license_id", audio.getAsJsonArray("licenses").get(0));
            out.addProperty("session_key", key);
            out.add("audiobook_id", audio.get("id"));
            out.add("account_id", user.get("id"));
            out.add("product_id", book.get("isbn"));
            out.add("delivery_id", loan.has("delivery_id") ? loan.get("delivery_id") : loan.get("orderitem_id"));
            ReplacementServer.send(exchange, 200, out.toString());
            return;
        }
        ReplacementServer.send(exchange, 404, "{\"message\":\"Licencia no encontrada\"}");
    }

    /** GET -> {licenses:[{id, content_id}], audiobook:{id, title, chapters:[{chapter_number, part_number, duration}]}}; 401, 403, 404. */
    private void audiobook(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v4/accounts/".length()).split("/");
        String[] session = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("Session-Key")));
        if (session == null) {
            ReplacementServer.send(exchange, 401, "{\"message\":\"No session\"}");
            return;
        }
        if (path.length != 3 || !path[1].equals("audiobooks")) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"Not found\"}");
            return;
        }
        if (!session[0].equals(path[0]) || !session[1].equals(path[2])) {
            ReplacementServer.send(exchange, 403, "{\"message\":\"The session is for another account or audiobook\"}");
            return;
        }
        JsonObject audio = audiobook(path[2]);
        JsonArray licenses = new JsonArray();
        for (JsonElement license : audio.getAsJsonArray("licenses")) {
            JsonObject l = new JsonObject();
            l.add("id", license);
            l.add("content_id", audio.get("id"));
            licenses.add(l);
        }
        JsonArray chapters = new JsonArray();
        for (JsonElement e : audio.getAsJsonArray("chapters")) {
            JsonObject c = new JsonObject();
            c.add("chapter_number", e.getAsJsonObject().get("chapter"));
            c.add("part_number", e.getAsJsonObject().get("part"));
            c.addProperty("duration", e.getAsJsonObject().get("seconds").getAsLong() * 1000);
            chapters.add(c);
        }
        JsonObject book = new JsonObject();
        book.add("id", audio.get("id"));
        book.add("title", audio.get("title"));
        book.add("chapters", chapters);
        JsonObject out = new JsonObject();
        out.add("licenses", licenses);
        out.add("audiobook", book);
        ReplacementServer.send(exchange, 200, out.toString());
    }

    private static JsonObject audiobook(String id) throws IOException {
        for (JsonElement e : ReplacementServer.readData("audioengine.json").getAsJsonObject().getAsJsonArray("contents")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }
}
