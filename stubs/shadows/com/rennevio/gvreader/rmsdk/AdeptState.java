/*
 * Stand-in (part of the plain replacement for the native reader library libgvreader): the record the
 * DRM side keeps in the app's private storage, as the native library keeps its activation file there.
 * It holds the activated users, the one set as current, and the loans fulfilled for them; the reader
 * side reads it to decide whether a protected book may be opened.
 */
package com.rennevio.gvreader.rmsdk;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AdeptState {
    final File file;
    final JSONObject data;

    private AdeptState(File file, JSONObject data) {
        this.file = file;
        this.data = data;
    }

    static AdeptState load(String storage) {
        File file = new File(storage, "activation.json");
        try {
            return new AdeptState(file, new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            JSONObject fresh = new JSONObject();
            try {
                fresh.put("users", new JSONArray()).put("loans", new JSONArray());
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
            return new AdeptState(file, fresh);
        }
    }

    void save() {
        try {
            Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONArray users() {
        return data.optJSONArray("users");
    }

    JSONArray loans() {
        return data.optJSONArray("loans");
    }

    JSONObject user(String userId) {
        for (int i = 0; i < users().length(); i++) {
            if (users().optJSONObject(i).optString("userId").equals(userId)) return users().optJSONObject(i);
        }
        return null;
    }

    JSONObject loan(String loanId) {
        for (int i = 0; i < loans().length(); i++) {
            if (loans().optJSONObject(i).optString("loanId").equals(loanId)) return loans().optJSONObject(i);
        }
        return null;
    }

    String current() {
        return data.isNull("current") ? null : data.optString("current", null);
    }
}
