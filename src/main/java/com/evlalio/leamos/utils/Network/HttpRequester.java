/*
 * Wraps one lazily built Apache HttpClient per instance to send GET, POST, PUT, DELETE and
 * multipart requests. request adds the headers stored by addHeader, sends the request, and records
 * the URL, status code and body for the getters. getWithCache first looks in a SharedPreferences
 * cache keyed by the MD5 of the URL; on a miss it stores a 200 body with an expiry taken from
 * Cache-Control. It calls _request directly, so it neither adds the custom headers nor updates the
 * status, response or URL fields. Caching needs the Context constructor; without a context every
 * lookup misses and nothing is saved.
 */
package com.evlalio.leamos.utils.Network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evlalio.leamos.R;
import com.evlalio.leamos.utils.EventsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpRequester {

    /**
     * Default cache lifetime of 600000 ms (ten minutes), used when no usable max-age is given.
     */
    private static final int __TTL = 600000;
    private HashMap<String, String> customHeaders;
    private HttpClient httpclient;

    private String url;
    /**
     * Cache lifetime in milliseconds set by setTtl; 0 or less makes getTtl fall back to __TTL.
     */
    private long cttl = 0;
    /**
     * Stays -1 until request() gets a response; a later failed request keeps the previous code.
     */
    private int statusCode = -1;
    private String response;
    private Context context;

    public HttpRequester(Context context) {
        customHeaders = new HashMap<>();
        this.context = context;
    }

    public HttpRequester() {
        customHeaders = new HashMap<>();
    }

    public String postMultipart(RequestParams params, String typeParameter) {
        HttpPost httppost = new HttpPost(params.getUrl());
        List<NameValuePair> pairs = params.toPairsList();
        try {
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
            ContentType contentType;
            for (int j = 0; j < pairs.size(); j++) {
                // Parameters whose name contains typeParameter are sent as files
                if (pairs.get(j).getName().contains(typeParameter)) {
                    // The value is a file path. With typeParameter "file", ("cover_file",
                    // "/sdcard/a.png") uploads that file, while ("title", "x") becomes a text part
                    // typed application/json.
                    multipartEntity.addPart(pairs.get(j).getName(), new FileBody(new File(pairs.get(j).getValue())));
                } else {
                    contentType = ContentType.create("application/json", Charset.forName("UTF-8"));
                    multipartEntity.addPart(pairs.get(j).getName(), new StringBody(pairs.get(j).getValue(), contentType));
                }
            }

            httppost.setEntity(multipartEntity);
            return request(httppost);
        } catch (Exception ex) {
            // Exceptions while building the entity are reported and give null; send failures give
            // null through request.
            EventsManager.reportCustomError(this.context, R.string.error_http_request, ex);
            return null;
        }
    }

    public String post(RequestParams params) {
        HttpPost httppost = new HttpPost(params.getUrl());
        try {

            // With no plain body the parameters go as a form-encoded entity; otherwise the plain
            // body is sent as a UTF-8 JSON string.
            if (params.getPlainBody() == null) {
                httppost.setEntity(new UrlEncodedFormEntity(params.toPairsList(), "UTF-8"));
            } else {
                StringEntity stringEntity = new StringEntity(params.getPlainBody(), "UTF-8");
                stringEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
                // This is set on this request only, so later requests on this instance do not
                // send it.
                httppost.setHeader("Content-Type", "application/json");
                httppost.setEntity(stringEntity);
            }
            return request(httppost);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public String put(RequestParams params) {
        // Same body rules as post, sent with PUT.
        HttpPut httpput = new HttpPut(params.getUrl());
        try {

            if (params.getPlainBody() == null) {
                httpput.setEntity(new UrlEncodedFormEntity(params.toPairsList(), "UTF-8"));
            } else {
                StringEntity stringEntity = new StringEntity(params.getPlainBody(), "UTF-8");
                stringEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
                httpput.setHeader("Content-Type", "application/json");
                httpput.setEntity(stringEntity);
            }
            return request(httpput);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * No body is sent; the Content-Type header is set on this request only.
     */
    public String delete(RequestParams params) {
        HttpDelete httpdelete = new HttpDelete(params.getUrl());
        httpdelete.setHeader("Content-Type", "application/json");

        return request(httpdelete);
    }

    public boolean isUrlInCache(String url) {
        // A hit needs a context and an unexpired entry; a stored but expired body counts as
        // absent.
        return getResponseFromCache(url) != null;
    }

    public String get(RequestParams params) {
        HttpGet httpget = new HttpGet(params.getUrl());
        return request(httpget);
    }

    public String getWithCache(RequestParams params) {

        String res = getResponseFromCache(params.getUrl());

        if (res == null) {
            HttpGet httpget = new HttpGet(params.getUrl());
            HttpResponse httpResponse = _request(httpget);

            if (httpResponse == null) {
                return null;
            }

            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                boolean cacheDirectives = true;

                String respCacheControl = null;
                long ttl = __TTL / 1000;
                // Only the first Cache-Control header decides the ttl
                for (Header h : httpResponse.getAllHeaders()) {

                    // Example: "public, max-age=300" gives ttl 300, so the body expires 300000 ms
                    // from now. "no-cache" or "max-age=0" gives 0, and the body is not stored.
                    // "max-age=abc" falls back to 600 seconds. With no Cache-Control header, ttl
                    // stays at 600 and the body is stored.
                    if (h.getName().toLowerCase(Locale.getDefault()).equals("cache-control")) {
                        respCacheControl = h.getValue();
                        if (respCacheControl.toLowerCase(Locale.getDefault()).contains("no-cache") || respCacheControl.toLowerCase(Locale.getDefault()).contains("no-store")) {
                            ttl = 0;
                            respCacheControl = null;
                        } else if (getValueFor(respCacheControl, "max-live") != null) {
                            respCacheControl = getValueFor(respCacheControl, "max-live");
                        } else {
                            if (getValueFor(respCacheControl, "max-age") != null) {
                                respCacheControl = getValueFor(respCacheControl, "max-age");
                            } else {
                                respCacheControl = null;
                            }
                        }

                        if (respCacheControl != null) {
                            try {
                                ttl = Long.parseLong(respCacheControl);
                            } catch (NumberFormatException nfe) {
                                ttl = __TTL / 1000;
                            }
                        }
                        if (ttl == 0) {
                            cacheDirectives = false;
                        }
                        break;
                    }
                }

                try {
                    res = EntityUtils.toString(httpResponse.getEntity());
                } catch (IOException e) {
                    // A body that cannot be read or is empty returns "" and is not cached.
                    return "";
                }

                if (res == null || res.length() == 0) {
                    return "";
                }

                if (cacheDirectives) {
                    // setTtl must run before saving, because saveResponseIntoCache reads the
                    // lifetime through getTtl.
                    setTtl(ttl);
                    saveResponseIntoCache(params.getUrl(), res);
                }
            } else {
                if (httpResponse.getEntity() != null) {
                    try {
                        // Consuming the entity releases the connection back to the manager for
                        // reuse.
                        httpResponse.getEntity().consumeContent();
                    } catch (IOException e) {
                        Log.d("XXX4", "" + e.getMessage());
                    }
                }
                // Any non-200 status gives null and nothing is cached.
                res = null;
            }
        }
        return res;
    }

    /**
     * Returns null on protocol or I/O errors; runtime exceptions from execute are not caught.
     */
    private HttpResponse _request(HttpUriRequest req) {
        HttpClient client = _getHttpClient();

        try {
            HttpResponse httpResponse = client.execute(req);
            return httpResponse;
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            Log.d("XXX4", e.getMessage());
        }
        return null;
    }

    private HttpClient _getHttpClient() {
        // Built once and reused by every request on this instance.
        if (httpclient == null) {

            httpclient = getNewHttpClient();

            HttpParams params = httpclient.getParams();
            // A value of 0 means no connect or read timeout, so a call waits until the server
            // answers or the connection drops.
            HttpConnectionParams.setConnectionTimeout(params, 0);
            HttpConnectionParams.setSoTimeout(params, 0);
            HttpConnectionParams.setTcpNoDelay(params, true);
        }
        return httpclient;
    }

    public HttpRequester addHeader(String header, String value) {
        customHeaders.put(header, value);
        return this;
    }

    private String request(HttpUriRequest req) {

        // Headers are read at send time, so addHeader must be called before the request method. A
        // later addHeader with the same name replaces the earlier value.
        Iterator<String> it = customHeaders.keySet().iterator();
        while (it.hasNext()) {

            String key = it.next();
            req.addHeader(key, customHeaders.get(key));
        }

        // The URL is recorded before sending, so getUrl reflects the last attempt even when it
        // fails.
        setUrl(req.getURI().toString());
        HttpResponse httpResponse = _request(req);

        // On a failed send, the status code and response of any previous request remain.
        if (httpResponse == null) {
            return null;
        }

        setStatusCode(httpResponse.getStatusLine().getStatusCode());
        // A response without an entity yields "", which is also stored as the response.
        String res = "";
        try {
            if (httpResponse.getEntity() != null) {
                res = EntityUtils.toString(httpResponse.getEntity());
            }
            setResponse(res);
        } catch (IOException e) {
            Log.d("XXX4", e.getMessage());
            // If reading the body fails, null is returned and the stored response keeps its
            // previous value.
            res = null;
        }

        return res;
    }

    private HttpClient getNewHttpClient() {
        try {
            // An empty default-type keystore is handed to the factory, whose own platform-backed
            // trust manager decides trust.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe manager lets several threads share this client.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any setup failure falls back to a client with the library's default socket
            // factories.
            return new DefaultHttpClient();
        }
    }

    private static String convertStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets "\n" appended, so non-empty input ends with a newline; the stream
                // is closed in every case.
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    public void saveResponseIntoCache(String url, String response) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("http_get_cache", Context.MODE_PRIVATE).edit();
        // Each URL gets two entries: the body under "request_" plus the MD5, and, under that key
        // plus "_ttl", an absolute expiry in epoch milliseconds equal to now plus getTtl().
        editor.putString("request_" + Crypt.md5(url), response);
        editor.putLong("request_" + Crypt.md5(url) + "_ttl", new Date().getTime() + getTtl());
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public String getResponseFromCache(String url) {
        Log.d("CCC", "Requesting URL From cache: " + url);
        if (context == null) {
            Log.d("XXX", "No context, cache miss");
            return null;
        }

        SharedPreferences prefs = context.getSharedPreferences("http_get_cache", Context.MODE_PRIVATE);
        long invalidateBefore = getResponseTtl(url);
        // A miss is either no stored expiry (0) or an expiry already passed; the stale body stays
        // in preferences.
        if (invalidateBefore == 0 || new Date().getTime() - invalidateBefore > 0) {
            // ignore, invalidate cache
            Log.d("CCC", "Cache invalid ttl:" + invalidateBefore + " vs now:" + new Date().getTime());
            return null;
        }

        Log.d("CCC", "Cache Hit! TTL:" + (new Date().getTime() - invalidateBefore));
        return prefs.getString("request_" + Crypt.md5(url), null);
    }

    public long getResponseTtl(String url) {
        // Needs a non-null context; getResponseFromCache checks this before calling it.
        SharedPreferences prefs = context.getSharedPreferences("http_get_cache", Context.MODE_PRIVATE);
        return prefs.getLong("request_" + Crypt.md5(url) + "_ttl", 0);
    }

    public long getTtl() {
        if (cttl <= 0) {
            return __TTL;
        }
        return cttl;
    }

    public void setTtl(long cttl) {
        // Takes seconds and stores milliseconds; 300 becomes 300000.
        this.cttl = cttl * 1000;
    }

    public String getValueFor(String value, String key) {

        // Spaces are removed from each comma-separated part, so "public, max-age = 300" with key
        // "max-age" gives "300". The first matching part wins, and null means no part matched.
        String[] parts = value.split(",");

        for (String p : parts) {
            p = p.replace(" ", "");
            if (p.startsWith(key + "=")) {
                return p.substring(key.length() + 1);
            }
        }

        return null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }
}
