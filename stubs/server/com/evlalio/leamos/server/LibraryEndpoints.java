/*
 * Stand-in: each user's library in the replacement server: favourites, the loans (the user's
 * "loans" of data/users.json, which /v1/links also lists), a new loan on request, the download of
 * a loan's e-book (the .acsm of AdeptEndpoint for a DRM book, also of a returned or expired loan, whose
 * fulfilment the operator then refuses; the EPUB of data/adept otherwise) and
 * the feedback on a loan, which records a return (return_error present: the loan leaves the
 * library) or a finished book (feedback "2"). Every path needs the user's token. Paths:
 *   GET    /v1/favorites              {favorites:[book + favourite id]}     User.loadFavourites
 *   POST   /v1/favorites              {catalogitem_id, isbn, type_id}       User.addFavourite
 *   DELETE /v1/favorites/{id}                                               User.removeFavourite
 *   GET    /v1/library                {items:[book + loan]}                 User.refreshBookFromLibrary
 *   POST   /v1/loans                  {isbn, catalogitem_id}                BookDownloadManager.request
 *   GET    /v1/download/{orderitem_id}                                      BookDownloadManager.download
 *   POST   /v1/feedback/{delivery_id or orderitem_id}  {recommend, feedback, return_error}   Feedback
 * The feedback is signed: x-message-token is the HMAC-SHA1 (hex) of its JSON, written compactly,
 * under the app's message secret (Crypt.createSHA1).
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class LibraryEndpoints {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The secret the app signs its feedback with. */
    private static final String MESSAGE_SECRET = "YOUR_MESSAGE_TOKEN_SECRET";

    private final AccountEndpoints accounts;
    private final ContentEndpoints content;
    private final CatalogueEndpoints catalogue;
    private final AdeptEndpoint adept;
    /** Each user's favourites (by user id): favourite id -> ISBN. */
    private final Map<String, Map<String, String>> favourites = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(8001);

    LibraryEndpoints(ReplacementServer server, AccountEndpoints accounts, ContentEndpoints content,
                     CatalogueEndpoints catalogue, AdeptEndpoint adept) {
        this.accounts = accounts;
        this.content = content;
        this.catalogue = catalogue;
        this.adept = adept;
        server.route("/v1/favorites", this::favorites);
        server.route("/v1/library", this::library);
        server.route("/v1/loans", this::loans);
        server.route("/v1/download/", this::download);
        server.route("/v1/feedback/", this::feedback);
    }

    /** GET the list, POST to add (the same id for a book already there), DELETE /{id}; 401, 404. */
    private void favorites(HttpExchange exchange) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) return;
        Map<String, String> mine = favourites.computeIfAbsent(user.get("id").getAsString(), k -> new ConcurrentHashMap<>());
        String path = exchange.getRequestURI().getPath();
        switch (exchange.getRequestMethod()) {
            case "GET": {
                JsonArray list = new JsonArray();
                mine.forEach((id, isbn) -> {
                    JsonObject book = catalogue.describe(content.find("books", "isbn", isbn));
                    book.addProperty("id", id);
                    list.add(book);
                });
                JsonObject out = new JsonObject();
                out.add("favorites", list);
                ReplacementServer.send(exchange, 200, ContentEndpoints.withServer(exchange, out));
                return;
            }
            case "POST": {
                JsonObject request = AccountEndpoints.post(exchange);
                if (request == null) return;
                String isbn = AccountEndpoints.has(request, "isbn") ? request.get("isbn").getAsString() : "";
                if (content.find("books", "isbn", isbn) == null) {
                    ReplacementServer.send(exchange, 404, "{\"message\":\"El libro no existe\"}");
                    return;
                }
                // A favourite's id is its book's id: the app removes a favourite it has just added by book.id
                String id = content.find("books", "isbn", isbn).get("id").getAsString();
                mine.put(id, isbn);
                ReplacementServer.send(exchange, 200, "{\"message\":\"Guardado\",\"id\":\"" + id + "\"}");
                return;
            }
            case "DELETE":
                if (!path.startsWith("/v1/favorites/") || mine.remove(path.substring("/v1/favorites/".length())) == null) {
                    ReplacementServer.send(exchange, 404, "{\"message\":\"No está en tus guardados\"}");
                    return;
                }
                ReplacementServer.send(exchange, 200, "{\"message\":\"Eliminado de tus guardados\"}");
                return;
            default:
                ReplacementServer.send(exchange, 405, "{\"message\":\"Method not allowed\"}");
        }
    }

    /** GET -> {items: the loans not returned, as books with item_upc, link, expiration, expired...}; 401. */
    private void library(HttpExchange exchange) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) return;
        JsonArray items = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("loans")) {
            JsonObject loan = e.getAsJsonObject();
            JsonObject book = content.find("books", "isbn", loan.get("isbn").getAsString());
            if (book == null || loan.has("returned")) continue;
            boolean audio = book.get("type").getAsString().equals("audio");
            JsonObject item = catalogue.describe(book);
            item.add("item_upc", book.get("isbn"));
            item.addProperty("type", audio ? "audio" : "loan");
            item.add("orderitem_id", loan.get("orderitem_id"));
            if (loan.has("delivery_id")) item.add("delivery_id", loan.get("delivery_id"));
            item.add("loanId", loan.get("loanId"));
            item.addProperty("link", "{server}v1/" + (audio ? "audio-session/" : "download/") + loan.get("orderitem_id").getAsString());
            item.add("expiration", loan.get("expiration"));
            item.addProperty("expired", expired(loan) ? "1" : "0");
            item.addProperty("returnable", "1");
            item.addProperty("status", "fulfilled");
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        ReplacementServer.send(exchange, 200, ContentEndpoints.withServer(exchange, out));
    }

    /** POST {isbn} -> 201 {job_id, status, delivery_id, orderitem_id} of a new loan (200: the active one); 401, 404. */
    private void loans(HttpExchange exchange) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) return;
        JsonObject request = AccountEndpoints.post(exchange);
        if (request == null) return;
        String isbn = AccountEndpoints.has(request, "isbn") ? request.get("isbn").getAsString() : "";
        if (content.find("books", "isbn", isbn) == null) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"El libro no existe\"}");
            return;
        }
        int status = 200;
        JsonObject loan = null;
        synchronized (user) {
            for (JsonElement e : user.getAsJsonArray("loans")) {
                JsonObject l = e.getAsJsonObject();
                if (l.get("isbn").getAsString().equals(isbn) && !l.has("returned") && !expired(l)) loan = l;
            }
            if (loan == null) {
                int id = ids.getAndIncrement();
                loan = new JsonObject();
                loan.addProperty("isbn", isbn);
                loan.addProperty("loanId", "L" + id);
                loan.addProperty("orderitem_id", String.valueOf(id));
                loan.addProperty("delivery_id", "D" + id);
                loan.addProperty("expiration", LocalDateTime.now().plusDays(AdeptEndpoint.LOAN_DAYS).format(DATE));
                user.getAsJsonArray("loans").add(loan);
                status = 201;
            }
        }
        JsonObject out = new JsonObject();
        out.add("job_id", loan.get("loanId"));
        out.addProperty("status", "COMPLETED");
        out.add("delivery_id", loan.has("delivery_id") ? loan.get("delivery_id") : loan.get("orderitem_id"));
        out.add("orderitem_id", loan.get("orderitem_id"));
        ReplacementServer.send(exchange, status, out.toString());
    }

    /** GET /{orderitem_id} -> the .acsm (DRM) or the EPUB of the user's loan; 401, 403 returned/expired EPUB or audio, 404. */
    private void download(HttpExchange exchange) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) return;
        JsonObject loan = loan(user, exchange.getRequestURI().getPath().substring("/v1/download/".length()));
        JsonObject book = loan == null ? null : content.find("books", "isbn", loan.get("isbn").getAsString());
        if (book == null) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"No tenés ese préstamo\"}");
            return;
        }
        boolean drm = book.get("drm").getAsString().equals("1");
        if ((loan.has("returned") || expired(loan)) && !drm || !book.get("type").getAsString().equals("text")) {
            ReplacementServer.send(exchange, 403, loan.has("returned") || expired(loan)
                    ? "{\"message\":\"El préstamo no está activo\"}" : "{\"message\":\"No es un libro para descargar\"}");
            return;
        }
        String isbn = book.get("isbn").getAsString();
        Path epub = AdeptEndpoint.BOOKS.resolve(isbn + ".epub");
        if (drm) {
            byte[] acsm = adept.acsm(isbn, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/adept", loan);
            if (acsm != null) {
                ReplacementServer.send(exchange, 200, "application/vnd.adobe.adept+xml", acsm);
                return;
            }
        } else if (Files.isRegularFile(epub)) {
            ReplacementServer.send(exchange, 200, "application/epub+zip", Files.readAllBytes(epub));
            return;
        }
        ReplacementServer.send(exchange, 404, "{\"message\":\"El libro no tiene archivo\"}");
    }

    /** POST /{id} signed feedback -> records it on the loan; 401, 403 bad signature, 404. */
    private void feedback(HttpExchange exchange) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) return;
        JsonObject request = AccountEndpoints.post(exchange);
        if (request == null) return;
        String signature = exchange.getRequestHeaders().getFirst("x-message-token");
        if (signature == null || !signature.equalsIgnoreCase(sign(request.toString()))) {
            ReplacementServer.send(exchange, 403, "{\"message\":\"Invalid message token\"}");
            return;
        }
        JsonObject loan = loan(user, exchange.getRequestURI().getPath().substring("/v1/feedback/".length()));
        if (loan == null) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"No tenés ese préstamo\"}");
            return;
        }
        String now = LocalDateTime.now().format(DATE);
        synchronized (user) {
            loan.add("feedback", request);
            if (request.has("return_error")) loan.addProperty("returned", now);
            if (request.has("feedback") && request.get("feedback").getAsString().equals("2")) loan.addProperty("finished", now);
        }
        JsonObject out = new JsonObject();
        out.addProperty("message", "ok");
        out.add("orderitem_id", loan.get("orderitem_id"));
        out.addProperty("returned", loan.has("returned"));
        ReplacementServer.send(exchange, 200, out.toString());
    }

    /** The user's loan whose orderitem_id or delivery_id is the id; null if none. */
    static JsonObject loan(JsonObject user, String id) {
        for (JsonElement e : user.getAsJsonArray("loans")) {
            JsonObject loan = e.getAsJsonObject();
            if (loan.get("orderitem_id").getAsString().equals(id)
                    || loan.has("delivery_id") && loan.get("delivery_id").getAsString().equals(id)) return loan;
        }
        return null;
    }

    static boolean expired(JsonObject loan) {
        return LocalDateTime.parse(loan.get("expiration").getAsString(), DATE).isBefore(LocalDateTime.now());
    }

    /** The user of the request's token; null after answering 401. */
    private JsonObject user(HttpExchange exchange) throws IOException {
        JsonObject user = accounts.user(exchange);
        if (user == null) ReplacementServer.send(exchange, 401, "{\"message\":\"Not authorized\"}");
        return user;
    }

    private static String sign(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(MESSAGE_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
