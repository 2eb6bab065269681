/*
 * Runs a loader through AsyncTask: doRequest fills a fresh requester on a background thread, then
 * handleResponse gets the finished requester on the main thread.
 */
package com.evlalio.leamos.utils.Network;

import android.os.AsyncTask;
import android.util.Log;

public abstract class BaseResfullApiLoader extends AsyncTask<String, String, HttpRequester> {

    public boolean validateInput() {
        return true;
    }

    public abstract void handleResponse(HttpRequester httpRequester);

    public abstract void doRequest(HttpRequester httpRequester);

    @Override
    protected void onPreExecute() {
        if (!validateInput()) {
            // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
            // handleResponse is not reached.
            cancel(true);
        }
    }

    @Override
    protected HttpRequester doInBackground(String... params) {
        // Created without a Context, so the requester's cache methods return early.
        HttpRequester httpRequester = new HttpRequester();
        httpRequester.addHeader("User-Agent", "Leamos-Android");
        doRequest(httpRequester);
        return httpRequester;
    }

    @Override
    protected void onPostExecute(HttpRequester httpRequester) {
        Log.d(BaseResfullApiLoader.class.getSimpleName(), "URL: " + httpRequester.getUrl() + ", Response: (" + httpRequester.getStatusCode() + ")\n");
        handleResponse(httpRequester);
    }

}
