/*
 * Stand-in: the subscriptions of the replacement server and the video service they open. A user is
 * subscribed only after registering a store purchase (its orderId and purchaseToken, once per
 * order) and until the month it pays for ends or it is cancelled; otherwise the status check
 * answers unsubscribed and the video service refuses. The plan is data/users.json's "plan".
 * Every path needs the user's token. Paths:
 *   GET  /v1/subscription/check          SubscriptionsManager.check (SubscriptionMetadata)
 *   GET  /v1/subscription                SubscriptionsManager.info {subscriptions:[Subscription]}
 *   POST /v1/subscription/register       SubscriptionsManager.registerSubscription {orderId, purchaseToken}
 *   POST /v1/subscription/cancel         ends the subscription: test clean-up only (SignedIn.cancelSubscription);
 *                                        the app cancels in the store's page (CancelSubscriptionFragment)
 *   GET  /v1/jwplayer/video?media_id=&application=    VideoPlayerService (VideoResult)
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class SubscriptionEndpoints {
    private final AccountEndpoints accounts;
    private final ContentEndpoints content;
    private final JsonObject plan;
    /** The subscription of each user, by user id. */
    private final Map<String, JsonObject> subscriptions = new ConcurrentHashMap<>();
    /** The store orders registered, by order id -> user id. */
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(9001);

    SubscriptionEndpoints(ReplacementServer server, AccountEndpoints accounts, ContentEndpoints content) throws IOException {
        this.accounts = accounts;
        this.content = content;
        plan = ReplacementServer.readData("users.json").getAsJsonObject().getAsJsonObject("plan");
        server.route("/v1/subscription", this::subscription);
        server.route("/v1/jwplayer/video", this::video);
    }

    private void subscription(HttpExchange exchange) throws IOException {
        JsonObject user = accounts.user(exchange);
        if (user == null) {
            ReplacementServer.send(exchange, 401, "{\"message\":\"Not authorized\"}");
            return;
        }
        String userId = user.get("id").getAsString();
        JsonObject current = subscriptions.get(userId);
        switch (exchange.getRequestURI().getPath()) {
            case "/v1/subscription/check": {
                JsonObject out = new JsonObject();
                out.addProperty("isSuccessful", active(current));
                out.addProperty("errorMessage", active(current) ? "" : "No tenés una suscripción activa");
                if (active(current)) {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("autoRenewing", true);
                    payload.addProperty("paymentState", 1);
                    payload.add("orderId", current.get("orderId"));
                    payload.addProperty("acknowledgementState", 1);
                    JsonObject friendly = new JsonObject();
                    friendly.add("expirationDate", current.get("date_expiration"));
                    out.add("payload", payload);
                    out.add("friendly", friendly);
                }
                ReplacementServer.send(exchange, 200, out.toString());
                return;
            }
            case "/v1/subscription": {
                JsonArray list = new JsonArray();
                if (current != null) list.add(current);
                JsonObject out = new JsonObject();
                out.add("subscriptions", list);
                ReplacementServer.send(exchange, 200, out.toString());
                return;
            }
            case "/v1/subscription/register": {
                JsonObject request = AccountEndpoints.post(exchange);
                if (request == null) return;
                if (!AccountEndpoints.has(request, "orderId") || !AccountEndpoints.has(request, "purchaseToken")) {
                    ReplacementServer.send(exchange, 400, "{\"message\":\"orderId and purchaseToken are required\"}");
                    return;
                }
                String orderId = request.get("orderId").getAsString();
                String owner = orders.putIfAbsent(orderId, userId);
                if (owner != null) {
                    ReplacementServer.send(exchange, owner.equals(userId) ? 200 : 409, owner.equals(userId)
                            ? current.toString() : "{\"message\":\"La compra ya fue registrada por otra cuenta\"}");
                    return;
                }
                String now = LocalDateTime.now().format(LibraryEndpoints.DATE);
                JsonObject subscription = new JsonObject();
                subscription.addProperty("id", String.valueOf(ids.getAndIncrement()));
                subscription.addProperty("status", "authorized");
                subscription.addProperty("external_status", "PURCHASED");
                subscription.add("plan", plan);
                subscription.addProperty("date_created", now);
                subscription.addProperty("date_authorized", now);
                subscription.addProperty("date_updated", now);
                subscription.addProperty("date_expiration", LocalDateTime.now().plusMonths(1).format(LibraryEndpoints.DATE));
                subscription.addProperty("orderId", orderId);
                subscription.add("purchaseToken", request.get("purchaseToken"));
                subscriptions.put(userId, subscription);
                ReplacementServer.send(exchange, 201, subscription.toString());
                return;
            }
            case "/v1/subscription/cancel":
                if (!exchange.getRequestMethod().equals("POST") || !active(current)) {
                    ReplacementServer.send(exchange, active(current) ? 405 : 404, "{\"message\":\"No tenés una suscripción activa\"}");
                    return;
                }
                current.addProperty("status", "cancelled");
                current.addProperty("date_updated", LocalDateTime.now().format(LibraryEndpoints.DATE));
                ReplacementServer.send(exchange, 200, current.toString());
                return;
            default:
                ReplacementServer.send(exchange, 404, "{\"message\":\"Not found\"}");
        }
    }

    /** GET ?media_id= -> {url} for a subscribed user; 400, 401, 403 unsubscribed, 404 unknown media. */
    private void video(HttpExchange exchange) throws IOException {
        JsonObject user = accounts.user(exchange);
        String mediaId = CatalogueEndpoints.query(exchange).get("media_id");
        JsonObject video = mediaId == null ? null : content.find("videos", "JWtoken", mediaId);
        if (mediaId == null || mediaId.isEmpty()) {
            ReplacementServer.send(exchange, 400, "{\"message\":\"media_id is required\"}");
        } else if (user == null) {
            ReplacementServer.send(exchange, 401, "{\"message\":\"Not authorized\"}");
        } else if (!active(subscriptions.get(user.get("id").getAsString()))) {
            ReplacementServer.send(exchange, 403, "{\"message\":\"Ud. no posee suscripción activa\"}");
        } else if (video == null) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"El video no existe\"}");
        } else {
            JsonObject out = new JsonObject();
            out.addProperty("url", "{server}videos/" + video.get("file").getAsString());
            ReplacementServer.send(exchange, 200, ContentEndpoints.withServer(exchange, out));
        }
    }

    private static boolean active(JsonObject subscription) {
        return subscription != null && subscription.get("status").getAsString().equals("authorized")
                && LocalDateTime.parse(subscription.get("date_expiration").getAsString(), LibraryEndpoints.DATE).isAfter(LocalDateTime.now());
    }
}
