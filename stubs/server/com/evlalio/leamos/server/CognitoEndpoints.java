/*
 * Stand-in: the identity and sync service that keeps each user's datasets (bookStatus, bookmarks,
 * lastOpenBooks, readingActivity) for the AWS SDK's CognitoSyncManager, which CognitoSyncClientManager
 * points at server_url + "cognito/". The identity calls are a plain stand-in: an identity id for any
 * caller (the same for every login token of one user, so that the user's data follows the sign-ins
 * and devices) and credentials that nothing checks. The records are kept in memory per identity and
 * dataset, each with the dataset's sync count of its last change. Paths:
 *   POST /cognito/  X-Amz-Target AWSCognitoIdentityService.GetId {IdentityPoolId, Logins} -> {IdentityId}
 *   POST /cognito/  X-Amz-Target AWSCognitoIdentityService.GetCredentialsForIdentity {IdentityId}
 *                   -> {IdentityId, Credentials}
 *   GET  /cognito/identitypools/{pool}/identities/{id}/datasets/{name}/records?lastSyncCount=n
 *        -> the records changed after sync count n                                   (ListRecords)
 *   POST /cognito/identitypools/{pool}/identities/{id}/datasets/{name} {RecordPatches:[{Op, Key, Value, SyncCount}], SyncSessionToken}     (UpdateRecords)
 *        -> the records written; 409 if a record changed after the patch's sync count
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class CognitoEndpoints {
    /** A dataset: its sync count and its records by key (a removed record stays, without Value). */
    private static final class Dataset {
        long syncCount;
        final Map<String, JsonObject> records = new LinkedHashMap<>();
    }

    /** The datasets by identity id + "/" + dataset name. */
    private final Map<String, Dataset> datasets = new ConcurrentHashMap<>();
    private final AccountEndpoints accounts;

    CognitoEndpoints(ReplacementServer server, AccountEndpoints accounts) {
        this.accounts = accounts;
        server.route("/cognito/", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (target != null) {
            identity(exchange, target.substring(target.indexOf('.') + 1));
        } else if (path.length >= 8 && path[2].equals("identitypools") && path[6].equals("datasets")
                && (path.length == 9 && path[8].equals("records") && exchange.getRequestMethod().equals("GET")
                    || path.length == 8 && exchange.getRequestMethod().equals("POST"))) {
            records(exchange, path[5] + "/" + path[7]);
        } else {
            error(exchange, 404, "ResourceNotFoundException", "No such path");
        }
    }

    /** GetId and GetCredentialsForIdentity; any other action is refused. */
    private void identity(HttpExchange exchange, String action) throws IOException {
        JsonObject request = AccountEndpoints.post(exchange);
        if (request == null) return;
        JsonObject out = new JsonObject();
        if (action.equals("GetId") && AccountEndpoints.has(request, "IdentityPoolId")) {
            JsonElement logins = request.get("Logins");
            String caller = null;
            if (logins != null && logins.isJsonObject()) {
                for (Map.Entry<String, JsonElement> login : logins.getAsJsonObject().entrySet()) {
                    // the user the token was issued to, whichever of the user's sign-ins it comes from
                    JsonObject user = accounts.tokens.get(login.getValue().getAsString());
                    caller = user != null ? "user " + user.get("id").getAsString() : login.getValue().getAsString();
                }
            }
            UUID id = caller != null ? UUID.nameUUIDFromBytes(caller.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID();
            String pool = request.get("IdentityPoolId").getAsString();
            out.addProperty("IdentityId", pool.substring(0, pool.indexOf(':') + 1) + id);
        } else if (action.equals("GetCredentialsForIdentity") && AccountEndpoints.has(request, "IdentityId")) {
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
            credentials.addProperty("SecretKey", UUID.randomUUID().toString());
            credentials.addProperty("SessionToken", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 24 * 3600);
            out.add("IdentityId", request.get("IdentityId"));
            out.add("Credentials", credentials);
        } else {
            error(exchange, 400, "InvalidParameterException", "Unsupported request " + action);
            return;
        }
        ReplacementServer.send(exchange, 200, "application/x-amz-json-1.1", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** ListRecords (GET) and UpdateRecords (POST) of one identity's dataset. */
    private void records(HttpExchange exchange, String key) throws IOException {
        Dataset dataset = datasets.computeIfAbsent(key, k -> new Dataset());
        JsonArray records = new JsonArray();
        JsonObject out = new JsonObject();
        if (exchange.getRequestMethod().equals("GET")) {
            String since = CatalogueEndpoints.query(exchange).get("lastSyncCount");
            long lastSyncCount = since == null ? 0 : Long.parseLong(since);
            synchronized (dataset) {
                for (JsonObject record : dataset.records.values()) {
                    if (record.get("SyncCount").getAsLong() > lastSyncCount) records.add(record);
                }
                out.addProperty("DatasetSyncCount", dataset.syncCount);
                out.addProperty("DatasetExists", dataset.syncCount > 0);
            }
            out.addProperty("DatasetDeletedAfterRequestedSyncCount", false);
            out.add("MergedDatasetNames", new JsonArray());
            out.addProperty("Count", records.size());
            out.addProperty("SyncSessionToken", UUID.randomUUID().toString());
        } else {
            JsonObject request = AccountEndpoints.post(exchange);
            if (request == null) return;
            if (!AccountEndpoints.has(request, "SyncSessionToken") || !request.has("RecordPatches")) {
                error(exchange, 400, "InvalidParameterException", "RecordPatches and SyncSessionToken are required");
                return;
            }
            synchronized (dataset) {
                for (JsonElement e : request.getAsJsonArray("RecordPatches")) {
                    JsonObject stored = dataset.records.get(e.getAsJsonObject().get("Key").getAsString());
                    if (stored != null && stored.get("SyncCount").getAsLong() > e.getAsJsonObject().get("SyncCount").getAsLong()) {
                        error(exchange, 409, "ResourceConflictException", "Current SyncCount for " + stored.get("Key").getAsString() + " is " + stored.get("SyncCount"));
                        return;
                    }
                }
                dataset.syncCount++;
                for (JsonElement e : request.getAsJsonArray("RecordPatches")) {
                    JsonObject patch = e.getAsJsonObject();
                    JsonObject record = new JsonObject();
                    record.add("Key", patch.get("Key"));
                    if (patch.get("Op").getAsString().equals("replace")) record.add("Value", patch.get("Value"));
                    record.addProperty("SyncCount", dataset.syncCount);
                    record.addProperty("LastModifiedDate", System.currentTimeMillis() / 1000.0);
                    record.add("DeviceLastModifiedDate", patch.get("DeviceLastModifiedDate"));
                    record.addProperty("LastModifiedBy", key.substring(0, key.indexOf('/')));
                    dataset.records.put(record.get("Key").getAsString(), record);
                    records.add(record);
                }
            }
        }
        out.add("Records", records);
        ReplacementServer.send(exchange, 200, out.toString());
    }

    /** An error as the SDK reads it: its type in x-amzn-ErrorType and the body. */
    private static void error(HttpExchange exchange, int status, String type, String message) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("__type", type);
        out.addProperty("message", message);
        exchange.getResponseHeaders().set("x-amzn-ErrorType", type + ":");
        ReplacementServer.send(exchange, status, out.toString());
    }
}
