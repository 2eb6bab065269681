/*
 * Stand-in: the audio engine's content server (io.audioengine.mobile.AudioEngineService) in the
 * replacement server. Contents, their licences, chapters and chapter keys are in
 * data/audioengine.json; the chapter audio is made here (WAVE, 1 kHz, 8-bit mono tone of the
 * chapter's length). A playlist is issued only for a licence of the content; with a bit rate (a
 * download) its chapters point at the audio encrypted in the engine's stored form (chunks of 20480
 * bytes, each a 16-byte IV and AES/CFB8 of the chunk under the chapter's key) and carry the keys.
 * Audio is served only under a playlist token the server issued.
 */
package com.evlalio.leamos.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AudioEngineEndpoints {
    static final int CHUNK = 20480;
    private static final int SAMPLE_RATE = 1000;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    AudioEngineEndpoints(ReplacementServer server) {
        server.route("/v4/content/", this::content);
        server.route("/v4/audio/", this::audio);
    }

    /** GET /v4/content/{id} and POST /v4/content/{id}/playlist. */
    private void content(HttpExchange exchange) throws IOException {
        String session = exchange.getRequestHeaders().getFirst("Session-Key");
        if (session == null || session.isEmpty()) {
            ReplacementServer.send(exchange, 401, "{\"message\":\"No session\"}");
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring("/v4/content/".length()).split("/");
        JsonObject content = find(path[0]);
        if (content == null) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"Content not found\"}");
            return;
        }
        if (path.length == 1 && exchange.getRequestMethod().equals("GET")) {
            JsonObject body = new JsonObject();
            body.add("content", describe(content, null, false));
            ReplacementServer.send(exchange, 200, body.toString());
        } else if (path.length == 2 && path[1].equals("playlist") && exchange.getRequestMethod().equals("POST")) {
            JsonObject request = ReplacementServer.GSON.fromJson(ReplacementServer.body(exchange), JsonObject.class);
            JsonElement license = request == null ? null : request.get("license");
            if (license == null || license.isJsonNull() || !content.getAsJsonArray("licenses").contains(license)) {
                ReplacementServer.send(exchange, 403, "{\"message\":\"License not valid for this content\"}");
                return;
            }
            boolean encrypted = request.has("bitRate") && !request.get("bitRate").isJsonNull();
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            JsonObject playlist = new JsonObject();
            playlist.addProperty("token", token);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v4/audio/" + token
                    + (encrypted ? "/encrypted/" : "/");
            playlist.add("chapters", describe(content, base, encrypted).get("chapters"));
            ReplacementServer.send(exchange, 200, playlist.toString());
        } else {
            ReplacementServer.send(exchange, 404, "{\"message\":\"Not found\"}");
        }
    }

    /** GET /v4/audio/{token}[/encrypted]/{contentId}-{part}-{chapter}.mp3 */
    private void audio(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v4/audio/".length()).split("/");
        if (!tokens.contains(path[0])) {
            ReplacementServer.send(exchange, 403, "{\"message\":\"Unknown playlist token\"}");
            return;
        }
        boolean encrypted = path.length == 3 && path[1].equals("encrypted");
        String[] ids = path[path.length - 1].replace(".mp3", "").split("-");
        JsonObject content = ids.length == 3 ? find(ids[0]) : null;
        JsonObject chapter = content == null ? null : chapter(content, ids[1], ids[2]);
        if (chapter == null) {
            ReplacementServer.send(exchange, 404, "{\"message\":\"Audio not found\"}");
            return;
        }
        byte[] audio = wave(chapter.get("seconds").getAsInt());
        if (encrypted) audio = encrypt(audio, chapter.get("key").getAsString());
        ReplacementServer.send(exchange, 200, "audio/wav", audio);
    }

    private static JsonObject find(String id) throws IOException {
        for (JsonElement e : ReplacementServer.readData("audioengine.json").getAsJsonObject().getAsJsonArray("contents")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject chapter(JsonObject content, String part, String number) {
        for (JsonElement e : content.getAsJsonArray("chapters")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("part").getAsString().equals(part) && c.get("chapter").getAsString().equals(number)) return c;
        }
        return null;
    }

    /** The content as the engine reads it; with a base, each chapter gets its audio url (and key). */
    private static JsonObject describe(JsonObject content, String base, boolean withKey) {
        JsonObject out = new JsonObject();
        JsonArray chapters = new JsonArray();
        long size = 0;
        for (JsonElement e : content.getAsJsonArray("chapters")) {
            JsonObject c = e.getAsJsonObject();
            int seconds = c.get("seconds").getAsInt();
            JsonObject chapter = new JsonObject();
            chapter.add("part", c.get("part"));
            chapter.add("chapter", c.get("chapter"));
            chapter.addProperty("duration", seconds * 1000L);
            chapter.addProperty("size", 44L + (long) seconds * SAMPLE_RATE);
            if (base != null) {
                chapter.addProperty("url", base + content.get("id").getAsString() + "-" + c.get("part").getAsInt()
                        + "-" + c.get("chapter").getAsInt() + ".mp3");
            }
            if (withKey) chapter.add("key", c.get("key"));
            size += 44L + (long) seconds * SAMPLE_RATE;
            chapters.add(chapter);
        }
        for (String field : new String[]{"id", "title", "publisher", "language"}) {
            if (content.has(field)) out.add(field, content.get(field));
        }
        out.addProperty("size", size);
        out.add("chapters", chapters);
        return out;
    }

    /** A 440 Hz tone: RIFF/WAVE, PCM, 1 kHz, 8-bit, mono. */
    static byte[] wave(int seconds) {
        int samples = seconds * SAMPLE_RATE;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes()).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
        }
        return b.array();
    }

    private static byte[] encrypt(byte[] plain, String key) {
        try {
            SecretKeySpec spec = new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
            Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
            SecureRandom random = new SecureRandom();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int at = 0; at < plain.length; at += CHUNK) {
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
                out.write(iv);
                out.write(cipher.doFinal(plain, at, Math.min(CHUNK, plain.length - at)));
            }
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
