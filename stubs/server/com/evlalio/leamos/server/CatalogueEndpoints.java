/*
 * Stand-in: the catalogue API of the replacement server, over ContentEndpoints' data/content.json
 * (its books, authors, genres): book metadata by ISBN, books by author or genre (paged),
 * recommendations by shared author and genre, the genres, and the search engine (/searchElastic),
 * which reads the app's query language: (field:value) terms, quoted for a phrase, joined by OR
 * inside a clause and by AND between clauses; fields title, review, author and media_type. Paths:
 *   GET  /v1/books?isbn=a,b                          UrlsFactory.getBookInfoUrl
 *   GET  /v1/authors?limit=&offset=                  UrlsFactory.getAuthorsUrl
 *   GET  /v1/authors/{id}/books?limit=&offset=       UrlsFactory.getBooksByAuthorIdUrl
 *   POST /v1/genres (or GET)                         UrlsFactory.getGenresUrl (NewGenreResponse)
 *   GET  /v1/genres/{id}/books?limit=&offset=        UrlsFactory.getBooksByGenreIdUrl
 *   GET  /v1/book/{isbn}                             RecommendationService
 *   POST /searchElastic {query, origin, field, paginate{size, from}}   SearchService
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CatalogueEndpoints {
    private static final Pattern TERM = Pattern.compile("\\((\\w+):(\"([^\"]*)\"|[^()]*)\\)");

    private final ContentEndpoints content;

    CatalogueEndpoints(ReplacementServer server, ContentEndpoints content) {
        this.content = content;
        server.route("/v1/books", this::books);
        server.route("/v1/authors", this::authors);
        server.route("/v1/genres", this::genres);
        server.route("/v1/book/", this::recommendations);
        server.route("/searchElastic", this::search);
    }

    /** GET ?isbn=a,b -> {books: those of the catalogue}; 400 without isbn. */
    private void books(HttpExchange exchange) throws IOException {
        String isbns = query(exchange).get("isbn");
        if (isbns == null || isbns.isEmpty()) {
            ReplacementServer.send(exchange, 400, "{\"message\":\"isbn is required\"}");
            return;
        }
        JsonArray books = new JsonArray();
        for (String isbn : isbns.split(",")) {
            JsonObject book = content.find("books", "isbn", isbn.trim());
            if (book != null) books.add(describe(book));
        }
        sendBooks(exchange, books);
    }

    /** GET the authors {contributors:[...]} or GET /{id}/books {books:[...]} (paged); 404. */
    private void authors(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v1/authors".length()).split("/");
        if (path.length <= 1) {
            JsonArray authors = new JsonArray();
            for (JsonElement e : page(exchange, all("authors", a -> true))) authors.add(contributor(e.getAsJsonObject()));
            JsonObject out = new JsonObject();
            out.add("contributors", authors);
            ReplacementServer.send(exchange, 200, out.toString());
            return;
        }
        JsonObject author = content.find("authors", "id", path[1]);
        if (author == null || path.length != 3 || !path[2].equals("books")) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"Author not found\"}");
            return;
        }
        String name = author.get("name").getAsString();
        sendBooks(exchange, page(exchange, all("books", b -> b.get("author").getAsString().equals(name))));
    }

    /** POST/GET the genres as search hits, or GET /{id}/books {books:[...]} (paged); 404. */
    private void genres(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v1/genres".length()).split("/");
        if (path.length <= 1) {
            JsonArray hits = new JsonArray();
            for (JsonElement e : content.content.getAsJsonArray("genres")) {
                String id = e.getAsJsonObject().get("id").getAsString();
                JsonObject source = new JsonObject();
                source.add("title", e.getAsJsonObject().get("title"));
                source.addProperty("hasEbooks", String.valueOf(!all("books", b -> b.get("genre").getAsString().equals(id)
                        && b.get("type").getAsString().equals("text")).isEmpty()));
                JsonObject hit = new JsonObject();
                hit.addProperty("_id", id);
                hit.add("_source", source);
                hits.add(hit);
            }
            ReplacementServer.send(exchange, 200, response(hits, hits.size(), null).toString());
            return;
        }
        if (content.find("genres", "id", path[1]) == null || path.length != 3 || !path[2].equals("books")) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"Genre not found\"}");
            return;
        }
        sendBooks(exchange, page(exchange, all("books", b -> b.get("genre").getAsString().equals(path[1]))));
    }

    /** GET /{isbn} -> {recommendations:{contributors:{books}, categories:{books}}}; 404. */
    private void recommendations(HttpExchange exchange) throws IOException {
        JsonObject book = content.find("books", "isbn", exchange.getRequestURI().getPath().substring("/v1/book/".length()));
        if (book == null) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"Book not found\"}");
            return;
        }
        String isbn = book.get("isbn").getAsString();
        JsonObject recommendations = new JsonObject();
        for (String[] by : new String[][]{{"contributors", "author"}, {"categories", "genre"}}) {
            JsonArray books = new JsonArray();
            for (JsonElement e : all("books", b -> !b.get("isbn").getAsString().equals(isbn)
                    && b.get(by[1]).equals(book.get(by[1])))) {
                books.add(describe(e.getAsJsonObject()));
            }
            JsonObject list = new JsonObject();
            list.add("books", books);
            recommendations.add(by[0], list);
        }
        JsonObject out = new JsonObject();
        out.add("recommendations", recommendations);
        ReplacementServer.send(exchange, 200, ContentEndpoints.withServer(exchange, out));
    }

    /** POST {query, paginate{size, from}} -> {response:{took, hits:{total, hits}, aggregations}}; 400, 405. */
    private void search(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            ReplacementServer.send(exchange, 405, "{\"message\":\"Method not allowed\"}");
            return;
        }
        long start = System.currentTimeMillis();
        JsonObject request;
        try {
            request = ReplacementServer.GSON.fromJson(ReplacementServer.body(exchange), JsonObject.class);
        } catch (JsonSyntaxException e) {
            request = null;
        }
        if (request == null || !request.has("query") || !request.get("query").isJsonPrimitive()) {
            ReplacementServer.send(exchange, 400, "{\"message\":\"A query is required\"}");
            return;
        }
        List<List<String[]>> clauses = new ArrayList<>();
        for (String clause : request.get("query").getAsString().split(" AND ")) {
            List<String[]> terms = new ArrayList<>();
            Matcher m = TERM.matcher(clause);
            while (m.find()) terms.add(new String[]{m.group(1), m.group(3) != null ? m.group(3) : m.group(2), m.group(3) != null ? "phrase" : "words"});
            if (!terms.isEmpty()) clauses.add(terms);
        }
        List<JsonElement> found = all("books", b -> !clauses.isEmpty()
                && clauses.stream().allMatch(terms -> terms.stream().anyMatch(t -> matches(b, t))));
        JsonObject paginate = request.has("paginate") ? request.getAsJsonObject("paginate") : new JsonObject();
        int size = paginate.has("size") ? paginate.get("size").getAsInt() : 20;
        int from = paginate.has("from") ? paginate.get("from").getAsInt() : 0;
        JsonArray hits = new JsonArray();
        Map<String, Integer> publishers = new LinkedHashMap<>();
        for (int i = 0; i < found.size(); i++) {
            JsonObject book = found.get(i).getAsJsonObject();
            publishers.merge(book.get("publisher").getAsString(), 1, Integer::sum);
            if (i < from || i >= from + size) continue;
            JsonObject hit = new JsonObject();
            hit.add("_id", book.get("isbn"));
            hit.add("_source", source(book));
            hits.add(hit);
        }
        JsonArray buckets = new JsonArray();
        publishers.forEach((key, count) -> {
            JsonObject bucket = new JsonObject();
            bucket.addProperty("key", key);
            bucket.addProperty("doc_count", count);
            buckets.add(bucket);
        });
        JsonObject publisher = new JsonObject();
        publisher.add("buckets", buckets);
        JsonObject aggregations = new JsonObject();
        aggregations.add("publisher", publisher);
        JsonObject out = response(hits, found.size(), aggregations);
        out.getAsJsonObject("response").addProperty("took", System.currentTimeMillis() - start);
        ReplacementServer.send(exchange, 200, ContentEndpoints.withServer(exchange, out));
    }

    /** Whether the book has the term: a phrase of its words, each of the words, or the exact media type. */
    private static boolean matches(JsonObject book, String[] term) {
        String field = term[0].equals("review") ? "description" : term[0].equals("media_type") ? "type" : term[0];
        if (!book.has(field)) return false;
        String value = words(book.get(field).getAsString());
        String wanted = words(term[1]);
        if (field.equals("type")) return value.equals(wanted);
        if (term[2].equals("phrase")) return !wanted.isBlank() && value.contains(wanted);
        for (String word : wanted.trim().split(" ")) {
            if (!value.contains(" " + word + " ")) return false;
        }
        return !wanted.isBlank();
    }

    /** The words, lower case without accents, each between spaces. */
    private static String words(String s) {
        String plain = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
        return " " + String.join(" ", plain.split("[^\\p{L}\\p{N}]+")).trim() + " ";
    }

    private static JsonObject response(JsonArray hits, int total, JsonObject aggregations) {
        JsonObject hitsObject = new JsonObject();
        hitsObject.addProperty("total", total);
        hitsObject.add("hits", hits);
        JsonObject response = new JsonObject();
        response.addProperty("took", 0);
        response.add("hits", hitsObject);
        if (aggregations != null) response.add("aggregations", aggregations);
        JsonObject out = new JsonObject();
        out.add("response", response);
        return out;
    }

    /** A search hit's _source (models/hits/Source). */
    private JsonObject source(JsonObject book) {
        boolean audio = book.get("type").getAsString().equals("audio");
        JsonObject extensions = new JsonObject();
        extensions.addProperty("cover", "{server}images/" + book.get("isbn").getAsString() + ".png");
        extensions.addProperty("thumbnail", "{server}images/" + book.get("isbn").getAsString() + ".png");
        extensions.addProperty("sample", "");
        JsonObject source = new JsonObject();
        source.add("catalogitem_id", book.get("catalogitem_id"));
        source.add("catalog_id", book.get("catalog_id"));
        source.add("drm", book.get("drm"));
        source.add("external_id", book.get("isbn"));
        source.add("title", book.get("title"));
        source.addProperty("hasEbooks", String.valueOf(!audio));
        source.add("media_type", book.get("type"));
        source.add("media_format", book.get("format"));
        source.addProperty("is_sample", "0");
        source.add("extensions", extensions);
        source.addProperty("duration", audio ? String.valueOf(duration(book)) : "");
        source.add("author", book.get("author"));
        source.add("review", book.get("description"));
        return source;
    }

    /** An audiobook's length in seconds, from its audio engine content. */
    private static int duration(JsonObject book) {
        int seconds = 0;
        try {
            for (JsonElement e : ReplacementServer.readData("audioengine.json").getAsJsonObject().getAsJsonArray("contents")) {
                if (!book.has("audioengine") || !e.getAsJsonObject().get("id").equals(book.get("audioengine"))) continue;
                for (JsonElement c : e.getAsJsonObject().getAsJsonArray("chapters")) seconds += c.getAsJsonObject().get("seconds").getAsInt();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return seconds;
    }

    /** The book JSON that Book.update and the list screens read. */
    JsonObject describe(JsonObject book) {
        JsonObject out = new JsonObject();
        for (String field : new String[]{"id", "isbn", "catalog_id", "catalogitem_id", "title", "description", "format", "type", "drm", "author"}) {
            out.add(field, book.get(field));
        }
        out.add("catalog_item_id", book.get("catalogitem_id"));
        out.add("media_type", book.get("type"));
        out.addProperty("sample", 0);
        out.addProperty("published", true);
        JsonObject language = new JsonObject();
        language.addProperty("code", "es");
        language.addProperty("label", "Español");
        out.add("language", language);
        JsonArray contributors = new JsonArray();
        JsonObject author = content.find("authors", "name", book.get("author").getAsString());
        if (author != null) contributors.add(contributor(author));
        out.add("contributors", contributors);
        JsonObject images = new JsonObject();
        images.addProperty("jpeg", "{server}images/" + book.get("isbn").getAsString() + ".png");
        out.add("images", images);
        out.addProperty("image_url", "{server}images/" + book.get("isbn").getAsString() + ".png");
        JsonObject genre = content.find("genres", "id", book.get("genre").getAsString());
        JsonObject category = new JsonObject();
        category.add("id", genre.get("id"));
        category.add("name", genre.get("title"));
        JsonArray categories = new JsonArray();
        categories.add(category);
        out.add("categories", categories);
        JsonObject bisac = genre.deepCopy();
        bisac.addProperty("parent_id", "0");
        JsonArray genres = new JsonArray();
        genres.add(bisac);
        out.add("bisacgenres", genres);
        JsonObject publisher = new JsonObject();
        publisher.add("id", book.get("catalog_id"));
        publisher.add("name", book.get("publisher"));
        JsonArray publishers = new JsonArray();
        publishers.add(publisher);
        out.add("publishers", publishers);
        return out;
    }

    private static JsonObject contributor(JsonObject author) {
        JsonObject out = author.deepCopy();
        out.addProperty("role", "author");
        return out;
    }

    private List<JsonElement> all(String list, Predicate<JsonObject> filter) {
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement e : content.content.getAsJsonArray(list)) {
            if (filter.test(e.getAsJsonObject())) out.add(e);
        }
        return out;
    }

    /** The part of the list that the request's limit (default 20) and offset (default 0) name. */
    private static JsonArray page(HttpExchange exchange, List<JsonElement> list) {
        Map<String, String> query = query(exchange);
        int limit = number(query.get("limit"), 20);
        int offset = number(query.get("offset"), 0);
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(list.size(), offset + limit); i++) out.add(list.get(i));
        return out;
    }

    private void sendBooks(HttpExchange exchange, JsonArray books) throws IOException {
        JsonArray described = new JsonArray();
        for (JsonElement e : books) described.add(e.getAsJsonObject().has("media_type") ? e : describe(e.getAsJsonObject()));
        JsonObject out = new JsonObject();
        out.add("books", described);
        ReplacementServer.send(exchange, 200, ContentEndpoints.withServer(exchange, out));
    }

    private static int number(String value, int otherwise) {
        return value != null && value.matches("\\d+") ? Integer.parseInt(value) : otherwise;
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return out;
        for (String pair : query.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) out.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
