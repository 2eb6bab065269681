/*
 * Builds and sends one registration request through an anonymous BaseResfullApiLoader: doRequest
 * assembles a JSON body (push token, platform, device model, user email) and an Authorization
 * header and posts it, and handleResponse only logs the returned status code.
 */
package com.evlalio.leamos.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.evlalio.leamos.models.User;
import com.evlalio.leamos.utils.Network.BaseResfullApiLoader;
import com.evlalio.leamos.utils.Network.HttpRequester;
import com.evlalio.leamos.utils.Network.RequestParams;
import com.evlalio.leamos.utils.Network.UrlsFactory;

import org.json.JSONObject;

/**
 * Registers this device's push token with the server, for the user signed in (if any).
 */
public class Device {

    /**
     * Returns at once; the request runs on AsyncTask.THREAD_POOL_EXECUTOR, so several calls may
     * run in parallel.
     */
    public static void registerDevice(final Context context, final String token) {
        new BaseResfullApiLoader() {
            @Override
            public void doRequest(HttpRequester httpRequester) {
                RequestParams params = new RequestParams();
                params.setUrl(UrlsFactory.getRegisterDeviceUrl());
                try {
                    JSONObject json = new JSONObject();
                    json.put("push_token", token);
                    json.put("platform", "android");
                    json.put("model", Build.MODEL);
                    json.put("email", User.getEmail());
                    params.setPlainBody(json.toString());
                } catch (Exception e) {
                    // A failure while building the JSON is only logged, and the request is still
                    // posted.
                    EventsManager.log(e);
                }
                // The access token is read when the request is built, not when registerDevice was
                // called.
                httpRequester.addHeader("Authorization", SessionManager.Companion.getShared().getAccessToken());
                httpRequester.post(params);
            }

            @Override
            public void handleResponse(HttpRequester httpRequester) {
                // Any status code is logged the same way; nothing is retried or reported to the
                // caller.
                Log.d(Device.class.getSimpleName(), "Device registered (" + httpRequester.getStatusCode() + ")");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
