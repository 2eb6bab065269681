package com.evlalio.leamos.models;

import org.json.JSONObject;

/**
 * A book's cover. Built from the API's "images" object (webp preferred over jpeg), from a
 * Gson-serialized Image (its field names), or from an id, a format and a URL.
 */
public class Image
{
    public static final String JSON_IMAGE_ID = "id";
    public static final String JSON_IMAGE_FORMAT = "format";
    public static final String JSON_IMAGE_URL = "URL";
    public static final String JSON_IMAGE_WEBP = "webp";
    public static final String JSON_IMAGE_JPEG = "jpeg";

    private String id;
    private String format;
    public String URL;

    public Image(String id, String format, String url)
    {
        this.id = id;
        this.format = format;
        this.URL = url;
    }

    public Image(JSONObject json)
    {
        this.id = json.optString(JSON_IMAGE_ID, null);
        if (json.has(JSON_IMAGE_URL)) {
            this.format = json.optString(JSON_IMAGE_FORMAT, null);
            this.URL = json.optString(JSON_IMAGE_URL, null);
        } else if (json.has(JSON_IMAGE_WEBP)) {
            this.format = JSON_IMAGE_WEBP;
            this.URL = json.optString(JSON_IMAGE_WEBP, null);
        } else if (json.has(JSON_IMAGE_JPEG)) {
            this.format = JSON_IMAGE_JPEG;
            this.URL = json.optString(JSON_IMAGE_JPEG, null);
        }
    }

    public String getURL()
    {
        return URL;
    }
}
