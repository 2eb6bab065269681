/*
 * Stand-in: the profile and reporting endpoints of the replacement server: the account's kids
 * mode, and the records of devices (push tokens), reading activity and error reports, each kept in
 * memory and listed back by GET. (The profile changes the name only locally and the password
 * through /v1/recover.) Paths:
 *   GET  /v1/kids[?set=1|0] {kids}                           ServiceKids, with the user's token
 *   POST /v1/devices        {push_token, platform, model, email}            Device.registerDevice
 *   POST /v1/activity       {push_token, type, start, end, pages, isbn}     EventsManager.registerActivity
 *   POST /v1/errors         {origin, priority, task, subject, detail, dump, timestamp}   EventsManager
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class ProfileEndpoints {
    private final AccountEndpoints accounts;
    /** Each user's kids mode, by user id. */
    private final Map<String, Integer> kids = new ConcurrentHashMap<>();
    /** The devices by push token. */
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    private final JsonArray activity = new JsonArray();
    private final JsonArray errors = new JsonArray();

    ProfileEndpoints(ReplacementServer server, AccountEndpoints accounts) {
        this.accounts = accounts;
        server.route("/v1/kids", this::kids);
        server.route("/v1/devices", exchange -> record(exchange, "push_token", null));
        server.route("/v1/activity", exchange -> record(exchange, "isbn", activity));
        server.route("/v1/errors", exchange -> record(exchange, "task", errors));
    }

    /** GET -> {kids: 0|1}; ?set=1 or ?set=0 sets it first; 400, 401. */
    private void kids(HttpExchange exchange) throws IOException {
        JsonObject user = user(exchange);
        if (user == null) return;
        String set = CatalogueEndpoints.query(exchange).get("set");
        if (set != null && !set.equals("0") && !set.equals("1")) {
            ReplacementServer.send(exchange, 400, "{\"message\":\"set is 0 or 1\"}");
            return;
        }
        String id = user.get("id").getAsString();
        if (set != null) kids.put(id, Integer.parseInt(set));
        ReplacementServer.send(exchange, 200, "{\"kids\":" + kids.getOrDefault(id, 0) + "}");
    }

    /**
     * POST a record (with its required field), kept with the user of the token if any -> 201;
     * GET -> {items: the records of the token's user (error reports carry no user: all of them)}.
     * list: where the records go; null for the devices, one per push token.
     */
    private void record(HttpExchange exchange, String required, JsonArray list) throws IOException {
        JsonObject user = accounts.user(exchange);
        if (exchange.getRequestMethod().equals("GET")) {
            if (user == null && list != errors) {
                ReplacementServer.send(exchange, 401, "{\"message\":\"Not authorized\"}");
                return;
            }
            JsonArray items = new JsonArray();
            synchronized (this) {
                for (var e : list != null ? list : devices.values().stream().collect(JsonArray::new, JsonArray::add, JsonArray::addAll)) {
                    if (list == errors || e.getAsJsonObject().get("user").getAsString().equals(user.get("id").getAsString())) items.add(e);
                }
            }
            JsonObject out = new JsonObject();
            out.add("items", items);
            ReplacementServer.send(exchange, 200, out.toString());
            return;
        }
        JsonObject request = AccountEndpoints.post(exchange);
        if (request == null) return;
        if (!AccountEndpoints.has(request, required)) {
            ReplacementServer.send(exchange, 400, "{\"message\":\"" + required + " is required\"}");
            return;
        }
        request.addProperty("user", user == null ? "" : user.get("id").getAsString());
        synchronized (this) {
            if (list == null) devices.put(request.get("push_token").getAsString(), request);
            else list.add(request);
        }
        ReplacementServer.send(exchange, 201, "{\"message\":\"ok\"}");
    }

    /** The user of the request's token; null after answering 401. */
    private JsonObject user(HttpExchange exchange) throws IOException {
        JsonObject user = accounts.user(exchange);
        if (user == null) ReplacementServer.send(exchange, 401, "{\"message\":\"Not authorized\"}");
        return user;
    }
}
