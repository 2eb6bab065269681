package com.evlalio.leamos.utils.Network;

import android.util.Log;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * What HttpRequester sends: the URL, and either a plain (JSON) body or form pairs. With no plain
 * body a POST or PUT is form-encoded from the pairs.
 */
public class RequestParams {
    private String url;
    private String plainBody;
    private final List<NameValuePair> pairs = new ArrayList<>();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPlainBody() {
        return plainBody;
    }

    public void setPlainBody(String plainBody) {
        this.plainBody = plainBody;
    }

    public List<NameValuePair> toPairsList() {
        return pairs;
    }

    public void logRequest() {
        Log.d(RequestParams.class.getSimpleName(), "URL: " + url + (plainBody != null ? ", Body: " + plainBody : ""));
    }
}
