/*
 * Stand-in: the app's customer/auth API in the replacement server. Users (data/users.json) are kept
 * in memory, keyed by email; registration adds to them. A login issues an access token and an id
 * token, both resolved back to the user for the bearer-authenticated endpoints of every area.
 *
 * Paths (the app's UrlsFactory builds the ones it names from server_url):
 *   POST /v1/login?application=leamos      LoginService.signIn
 *   POST /v1/register?application=leamos   LoginService.signUp
 *   GET  /v1/user                          UrlsFactory.getUserInfoUrl()
 *   POST /v1/recover                       UrlsFactory.getRecoverPasswordUrl()
 *   POST /v1/newsletter                    UrlsFactory.getNewsletterUrl()
 *   GET  /tyc                              UrlsFactory.getTermsUrl() (TyCActivity): data/tyc.html
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AccountEndpoints {
    /** The fields of a user that the user-info answer leaves out. */
    private static final String[] PRIVATE = {"password", "newsletter", "loans"};

    /** The users by their email in lower case. */
    final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** The users by the tokens issued to them. */
    final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();

    AccountEndpoints(ReplacementServer server) throws IOException {
        for (JsonElement e : ReplacementServer.readData("users.json").getAsJsonObject().getAsJsonArray("users")) {
            users.put(key(e.getAsJsonObject().get("email").getAsString()), e.getAsJsonObject());
        }
        server.route("/v1/login", this::login);
        server.route("/v1/register", this::register);
        server.route("/v1/user", this::userInfo);
        server.route("/v1/recover", this::recover);
        server.route("/v1/newsletter", this::newsletter);
        server.route("/tyc", exchange -> ReplacementServer.send(exchange, 200, "text/html; charset=utf-8",
                java.nio.file.Files.readAllBytes(ReplacementServer.DATA.resolve("tyc.html"))));
    }

    /**
     * The user of the request's token: Authorization ("Bearer <token>" or the bare token) or
     * x-access-token; null without a token this server issued.
     */
    JsonObject user(HttpExchange exchange) {
        for (String header : new String[]{"Authorization", "x-access-token"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value == null) continue;
            JsonObject user = tokens.get(value.startsWith("Bearer ") ? value.substring(7) : value);
            if (user != null) return user;
        }
        return null;
    }

    /** POST {email, password} -> {access_token, id_token, message, customer, login}; 400, 401. */
    private void login(HttpExchange exchange) throws IOException {
        JsonObject request = post(exchange);
        if (request == null) return;
        if (!has(request, "email") || !has(request, "password")) {
            ReplacementServer.send(exchange, 400, "{\"message\":\"Email and password are required\"}");
            return;
        }
        JsonObject user = users.get(key(request.get("email").getAsString()));
        if (user == null || !user.get("password").getAsString().equals(request.get("password").getAsString())) {
            ReplacementServer.send(exchange, 401, "{\"message\":\"Wrong email or password\"}");
            return;
        }
        JsonObject login = issueTokens(user);
        JsonObject body = login.deepCopy();
        body.addProperty("message", "");
        body.add("customer", user.get("customer_id"));
        body.add("login", login);
        ReplacementServer.send(exchange, 200, body.toString());
    }

    /** POST {name, surname, email, password} -> {customer, login}; 400, 409 for a known email. */
    private void register(HttpExchange exchange) throws IOException {
        JsonObject request = post(exchange);
        if (request == null) return;
        if (!has(request, "email") || !has(request, "password")) {
            ReplacementServer.send(exchange, 400, "{\"message\":\"Email and password are required\"}");
            return;
        }
        String name = has(request, "name") ? request.get("name").getAsString() : "";
        String surname = has(request, "surname") ? request.get("surname").getAsString() : "";
        JsonObject user = new JsonObject();
        synchronized (users) {
            String id = String.valueOf(1001 + users.size());
            user.addProperty("id", id);
            user.addProperty("customer_id", "c-" + id);
            user.addProperty("name", (name + " " + surname).trim());
            user.addProperty("given_name", name);
            user.addProperty("family_name", surname);
            user.addProperty("email", request.get("email").getAsString());
            user.add("password", request.get("password"));
            user.addProperty("newsletter", false);
            user.add("loans", new JsonArray());
            if (users.putIfAbsent(key(request.get("email").getAsString()), user) != null) {
                ReplacementServer.send(exchange, 409, "{\"message\":\"The user already exists\"}");
                return;
            }
        }
        JsonObject body = new JsonObject();
        body.add("customer", describe(user));
        body.add("login", issueTokens(user));
        ReplacementServer.send(exchange, 200, body.toString());
    }

    /** GET with the bearer's token -> the user's fields; 401. */
    private void userInfo(HttpExchange exchange) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) {
            ReplacementServer.send(exchange, 401, "{\"message\":\"Not authorized\"}");
            return;
        }
        ReplacementServer.send(exchange, 200, describe(user).toString());
    }

    /** POST {email} -> 200 when an account has that email; 404 {message}. */
    private void recover(HttpExchange exchange) throws IOException {
        JsonObject request = post(exchange);
        if (request == null) return;
        if (!has(request, "email") || !users.containsKey(key(request.get("email").getAsString()))) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"No existe una cuenta con ese email\"}");
            return;
        }
        ReplacementServer.send(exchange, 200, "{\"message\":\"Te enviamos un email para recuperar tu contraseña\"}");
    }

    /** POST {email} -> records the opt-in, {success: "1"}; 404 {message}. */
    private void newsletter(HttpExchange exchange) throws IOException {
        JsonObject request = post(exchange);
        if (request == null) return;
        JsonObject user = has(request, "email") ? users.get(key(request.get("email").getAsString())) : null;
        if (user == null) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"No existe una cuenta con ese email\"}");
            return;
        }
        user.addProperty("newsletter", true);
        ReplacementServer.send(exchange, 200, "{\"success\":\"1\"}");
    }

    private JsonObject issueTokens(JsonObject user) {
        JsonObject login = new JsonObject();
        for (String name : new String[]{"access_token", "id_token"}) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            login.addProperty(name, token);
        }
        return login;
    }

    private static JsonObject describe(JsonObject user) {
        JsonObject out = user.deepCopy();
        for (String field : PRIVATE) out.remove(field);
        return out;
    }

    /** The JSON body of a POST; null after answering 405 or 400. */
    static JsonObject post(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            ReplacementServer.send(exchange, 405, "{\"message\":\"Method not allowed\"}");
            return null;
        }
        JsonElement body;
        try {
            body = ReplacementServer.GSON.fromJson(ReplacementServer.body(exchange), JsonElement.class);
        } catch (JsonSyntaxException e) {
            body = null;
        }
        if (body == null || !body.isJsonObject()) {
            ReplacementServer.send(exchange, 400, "{\"message\":\"A JSON object is required\"}");
            return null;
        }
        return body.getAsJsonObject();
    }

    static boolean has(JsonObject o, String field) {
        return o.has(field) && o.get(field).isJsonPrimitive() && !o.get(field).getAsString().isEmpty();
    }

    private static String key(String email) {
        return email.trim().toLowerCase();
    }
}
