/*
 * Builds a GET request from a URL template and a list of key/value parameters, adds the session
 * access token as headers, and routes the reply to subclass callbacks by status code. A parameter
 * whose key appears in the URL replaces that text with its URL-encoded value; all others become
 * the query string. handleResponse hands the work to a new thread, so the onNewContent,
 * onConnectionError and onTokenExpired callbacks run off the main thread and must post to it
 * themselves to touch views.
 */
package com.evlalio.leamos.utils.Network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.evlalio.leamos.R;
import com.evlalio.leamos.utils.EventsManager;
import com.evlalio.leamos.utils.SessionManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiLoader extends BaseResfullApiLoader {

    /**
     * Kept in insertion order; keys may repeat, and every entry is processed on each doRequest.
     */
    private ArrayList<ApiParameter> parameters;

    public abstract void onNewContent(JSONObject newContent);

    public abstract void onNewContent(JSONArray newContent);

    public abstract void onConnectionError(int statusCode);

    public abstract void onTokenExpired();

    private Context activity;
    private String url;

    public ApiLoader(Context activity, String url) {
        this.activity = activity;
        this.url = url;
        parameters = new ArrayList<ApiParameter>();
    }

    public void addParameter(ApiParameter parameter) {
        parameters.add(parameter);
    }

    public void addParameter(String key, String value) {
        ApiParameter parameter = new ApiParameter(key, value);
        parameters.add(parameter);
    }

    @Override
    public void doRequest(HttpRequester httpRequester) {
        // The same access token is sent under both header names.
        httpRequester.addHeader("x-access-token", SessionManager.Companion.getShared().getAccessToken());
        httpRequester.addHeader("Authorization", SessionManager.Companion.getShared().getAccessToken());
        List<NameValuePair> postParameters = new LinkedList<NameValuePair>();
        for (int i = 0; i < parameters.size(); i++) {
            // Keys found in the URL are placeholders replaced by the encoded value
            if (url.contains(parameters.get(i).getKey())) {
                try {
                    String encodedValue = URLEncoder.encode(parameters.get(i).getValue(), "utf-8");
                    // The url field is rewritten in place, so after one call the placeholder text
                    // is gone. A key found anywhere in the URL, even inside a longer word, counts
                    // as a placeholder.
                    url = url.replace(parameters.get(i).getKey(), encodedValue);
                } catch (Exception e) {
                    String debugMessage = this.activity.getResources().getString(R.string.error_url_parameter_values, url, parameters.toString());
                    EventsManager.reportCustomError(activity, R.string.error_url_parameter, debugMessage);
                }
                continue;
            }
            if (parameters.get(i).getValue().matches("^[0-9]*$")) {
                postParameters.add(new BasicNameValuePair(parameters.get(i).getKey(), parameters.get(i).getValue()));
            } else {
                postParameters.add(new BasicNameValuePair(parameters.get(i).getKey(), parameters.get(i).getValue()));
            }

        }

        // A "?" is added only when there are query pairs and the URL does not already end with
        // one.
        if (!url.endsWith("?") && !postParameters.isEmpty()) {
            url += "?";
        }
        String paramString = URLEncodedUtils.format(postParameters, "utf-8");
        url += paramString;

        RequestParams params = new RequestParams();
        params.setUrl(url);
        params.logRequest();
        httpRequester.get(params);

    }

    @Override
    public void handleResponse(HttpRequester httpRequester) {
        new Thread(() -> handleResponseImp(httpRequester)).start();
    }

    private void handleResponseImp(HttpRequester httpRequester) {
        try {
            if (httpRequester.getStatusCode() == 200 || httpRequester.getStatusCode() == 204) {
                // An empty body on 200 or 204 reaches onNewContent as an empty object.
                if (httpRequester.getResponse().isEmpty()) {
                    onNewContent(new JSONObject());
                    return;
                }
                JSONObject json = new JSONObject(httpRequester.getResponse());
                // A "data" field is unwrapped to the array or the object callback; if it is
                // another type, such as a string, no callback runs.
                if (json.has("data")) {
                    if (json.get("data") instanceof JSONArray) {
                        onNewContent(json.getJSONArray("data"));
                    }
                    if (json.get("data") instanceof JSONObject) {
                        onNewContent(json.getJSONObject("data"));
                    }
                } else {
                    onNewContent(json);
                }
            } else if (httpRequester.getStatusCode() == 404 || httpRequester.getStatusCode() == 500) {
                // Toasts need a looper, so they are shown from the main thread
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this.activity, R.string.error_connect, Toast.LENGTH_LONG).show());
                onConnectionError(httpRequester.getStatusCode());
            } else if (httpRequester.getStatusCode() == 403) {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this.activity, R.string.error_session, Toast.LENGTH_LONG).show());
                onTokenExpired();
            } else if (httpRequester.getStatusCode() == 401 || httpRequester.getStatusCode() == 400) {
                onNewContent(new JSONObject());
            }
        } catch (Exception e) {
            // JSON parse failures and exceptions thrown by the callbacks end here and are only
            // reported.
            EventsManager.reportCustomError(this.activity, R.string.error_api_exception, e);
        }
    }
}
