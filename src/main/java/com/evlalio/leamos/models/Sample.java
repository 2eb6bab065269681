/*
 * A sample entry identified by an id string and parsed from JSON objects, with a static list that
 * clear empties in place.
 */
package com.evlalio.leamos.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sample {

    public static final String JSON_SAMPLE_ID = "id";

    private String mId;

    public String getId() { return mId; }
    public void setId(String id) { mId = id; }

    private static ArrayList<Sample> mSamples = new ArrayList<>();
    public static String JSON_SAMPLES = "progressive_samples";

    /**
     * addAll returns its result without storing it here, so this list changes only through clear
     * or through callers that hold it.
     */
    public static ArrayList<Sample> getCategories() { return mSamples; }

    public Sample(JSONObject jsonSample) {
        try {
            setId(jsonSample.getString(JSON_SAMPLE_ID));
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    public static void clear() {
        if (mSamples == null) {
            mSamples = new ArrayList<>();
        }
        mSamples.clear();
    }

    /**
     * Elements that are not JSON objects are skipped; an element lacking id still becomes a Sample
     * with a null id, and the exception is printed.
     */
    public static ArrayList<Sample> addAll(JSONArray jsonSamples) {
        ArrayList<Sample> res = new ArrayList<>();

        for (int i = 0; i < jsonSamples.length(); i++) {
            try {
                res.add(new Sample(jsonSamples.getJSONObject(i)));
            } catch (JSONException jex) {
            }
        }

        return res;
    }
}
