/*
 * Parses one distribution right from a JSON object and builds lists of them from a JSON array.
 * Each right holds a type, a drm value and an extrafields array that ExtraField.addAll turns into
 * objects. Nothing is kept in static state.
 */
package com.evlalio.leamos.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistributionRight
{
    public static final String JSON_DISTRIBUTION_RIGHTS_TYPE = "type";
    public static final String JSON_DISTRIBUTION_RIGHTS_DRM = "drm";
    public static final String JSON_DISTRIBUTION_RIGHTS_EXTRAFIELDS = "extrafields";

    private String mType;
    private String mDRM;
    private ArrayList<ExtraField> mExtrafields;

    /**
     * Fields are read in order, so a missing drm also leaves extrafields null. The exception is
     * only printed, and the partly filled object is still returned.
     */
    public DistributionRight(JSONObject json)
    {
        try
        {
            setType(json.getString(JSON_DISTRIBUTION_RIGHTS_TYPE));
            setDRM(json.getString(JSON_DISTRIBUTION_RIGHTS_DRM));
            setExtrafields(ExtraField.addAll(json.getJSONArray(JSON_DISTRIBUTION_RIGHTS_EXTRAFIELDS)));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getDRM() {
        return mDRM;
    }

    public void setDRM(String DRM) {
        this.mDRM = DRM;
    }

    public ArrayList<ExtraField> getExtrafields() {
        return mExtrafields;
    }

    public void setExtrafields(ArrayList<ExtraField> extrafields) {
        this.mExtrafields = extrafields;
    }

    public static ArrayList<DistributionRight> addAll(JSONArray jEps)
    {
        ArrayList<DistributionRight> eps = new ArrayList<>();

        // Array items that are not JSON objects are dropped silently. A field error inside an
        // object does not drop it, because the constructor catches that error itself.
        for (int j = 0; j < jEps.length(); j++)
        {
            try {
                DistributionRight ep = new DistributionRight(jEps.getJSONObject(j));
                eps.add(ep);
            } catch (JSONException e) {
            }
        }

        return eps;
    }
}
