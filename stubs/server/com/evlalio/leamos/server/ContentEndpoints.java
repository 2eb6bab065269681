/*
 * Stand-in: the app's content server and user library in the replacement server. The home pages
 * and collections (/metadata/leamos/...json) are made from data/content.json: its books and videos,
 * its collections (lists of ISBNs, or of the videos' JWtokens for type "video") and its pages (the
 * rows of each home tab). Each user's library (/v1/links) comes from the user's loans
 * (data/users.json), none of them a sample: the app takes a link with a parent_id for a sample
 * (Book.isSample). Covers and banners are images made here (/images/...png). Paths:
 *   GET /metadata/leamos/{leamos-texto|leamos-audiolibros|leamos-articulos|kids}.json   (HomeDeserializer)
 *   GET /metadata/leamos/collection-{id}.json                                         (CollectionListDeserializer)
 *   GET /v1/links?app=leamos&stock_release=0   with the user's token (MyBooksResponse)
 *   GET /images/{name}.png
 * The links point at GET /v1/download/{orderitem_id} (e-books) and /v1/audio-session/{orderitem_id}
 * (audiobooks), served by LibraryEndpoints and AudiobookEndpoints.
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import javax.imageio.ImageIO;

final class ContentEndpoints {
    private static final DateTimeFormatter EXPIRATION = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AccountEndpoints accounts;
    final JsonObject content;

    ContentEndpoints(ReplacementServer server, AccountEndpoints accounts) throws IOException {
        this.accounts = accounts;
        content = ReplacementServer.readData("content.json").getAsJsonObject();
        server.route("/metadata/leamos/", this::metadata);
        server.route("/v1/links", this::links);
        server.route("/images/", this::image);
    }

    /** GET a home page or a collection; 404. */
    private void metadata(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/metadata/leamos/".length()).replace(".json", "");
        JsonObject out = null;
        if (name.startsWith("collection-")) {
            JsonObject collection = find("collections", "id", name.substring("collection-".length()));
            if (collection != null) out = collection(collection, true);
        } else if (content.getAsJsonObject("pages").has(name)) {
            out = page(content.getAsJsonObject("pages").getAsJsonObject(name));
        }
        if (out == null) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"Not found\"}");
            return;
        }
        ReplacementServer.send(exchange, 200, withServer(exchange, out));
    }

    /** GET with a token -> {items: the user's loans}; 401. */
    private void links(HttpExchange exchange) throws IOException {
        JsonObject user = accounts.user(exchange);
        if (user == null) {
            ReplacementServer.send(exchange, 401, "{\"message\":\"Not authorized\"}");
            return;
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : user.getAsJsonArray("loans")) {
            JsonObject loan = e.getAsJsonObject();
            JsonObject book = find("books", "isbn", loan.get("isbn").getAsString());
            if (book == null || loan.has("returned")) continue;
            boolean audio = book.get("type").getAsString().equals("audio");
            JsonObject item = new JsonObject();
            item.add("id", book.get("id"));
            item.add("title", book.get("title"));
            item.addProperty("link", "{server}v1/" + (audio ? "audio-session/" : "download/") + loan.get("orderitem_id").getAsString());
            item.add("format", book.get("format"));
            item.add("author", book.get("author"));
            item.add("kids", book.get("kids"));
            item.add("loanId", loan.get("loanId"));
            item.addProperty("active", "1");
            item.add("expiration", loan.get("expiration"));
            item.addProperty("expired", LocalDateTime.parse(loan.get("expiration").getAsString(), EXPIRATION)
                    .isBefore(LocalDateTime.now()) ? "1" : "0");
            item.addProperty("sample", 0);
            item.add("frontuser_id", user.get("id"));
            item.add("orderitem_id", loan.get("orderitem_id"));
            item.add("catalogitem_id", book.get("catalogitem_id"));
            item.addProperty("image_url", "{server}images/" + book.get("isbn").getAsString() + ".png");
            item.add("item_upc", book.get("isbn"));
            item.add("drm", book.get("drm"));
            items.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        ReplacementServer.send(exchange, 200, withServer(exchange, out));
    }

    /** GET a plain-coloured PNG cover, its colour taken from its name. */
    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 60; x++) for (int y = 0; y < 90; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ReplacementServer.send(exchange, 200, "image/png", png.toByteArray());
    }

    /** A page: its map as given, its banners with their collections, and the collections its map names. */
    private JsonObject page(JsonObject page) {
        JsonArray listImages = new JsonArray();
        for (JsonElement e : page.getAsJsonArray("listImages")) {
            JsonObject banner = e.getAsJsonObject().deepCopy();
            banner.addProperty("image", "{server}images/banner-" + banner.get("id").getAsString() + ".png");
            JsonArray collections = new JsonArray();
            for (JsonElement id : banner.getAsJsonArray("collections")) {
                JsonObject summary = collection(find("collections", "id", id.getAsString()), false);
                summary.add("type", find("collections", "id", id.getAsString()).get("type"));
                collections.add(summary);
            }
            banner.add("collections", collections);
            listImages.add(banner);
        }
        JsonArray collections = new JsonArray();
        for (JsonElement e : page.getAsJsonArray("map")) {
            String object = e.getAsJsonObject().get("object").getAsString();
            JsonObject collection = find("collections", "id", e.getAsJsonObject().get("id").getAsString());
            if (!object.equals("book") && !object.equals("listImages") && collection != null) {
                collections.add(collection(collection, true));
            }
        }
        JsonObject out = new JsonObject();
        out.add("listImages", listImages);
        out.add("map", page.get("map"));
        out.add("collections", collections);
        return out;
    }

    /** A collection as the deserializers read it; with items, each ISBN (JWtoken) becomes its home item. */
    private JsonObject collection(JsonObject collection, boolean withItems) {
        JsonObject out = new JsonObject();
        for (String field : new String[]{"id", "title", "description", "background", "fontcolor"}) {
            out.add(field, collection.get(field));
        }
        out.addProperty("image", "{server}images/collection-" + collection.get("id").getAsString() + ".png");
        out.addProperty("headerImage", "{server}images/header-" + collection.get("id").getAsString() + ".png");
        if (!withItems) return out;
        JsonArray items = new JsonArray();
        for (JsonElement isbn : collection.getAsJsonArray("items")) {
            if (collection.get("type").getAsString().equals("video")) {
                JsonObject item = find("videos", "JWtoken", isbn.getAsString()).deepCopy();
                item.remove("file");
                item.addProperty("cover", "{server}images/" + isbn.getAsString() + ".png");
                item.addProperty("type", "video");
                items.add(item);
                continue;
            }
            JsonObject book = find("books", "isbn", isbn.getAsString());
            JsonObject item = new JsonObject();
            // The id as text: the app's items keep the id as Gson reads it, and favourites are removed by id.toString()
            item.addProperty("id", book.get("id").getAsString());
            for (String field : new String[]{"isbn", "title", "author", "description", "type"}) {
                item.add(field, book.get(field));
            }
            item.addProperty("image", "{server}images/" + isbn.getAsString() + ".png");
            items.add(item);
        }
        out.add("items", items);
        return out;
    }

    /** The entry of data/content.json's list whose field has the value; null if none. */
    JsonObject find(String list, String field, String value) {
        for (JsonElement e : content.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The JSON with {server} made the server's own base URL, as the request reached it. */
    static String withServer(HttpExchange exchange, JsonObject json) {
        return json.toString().replace("{server}", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
    }
}
