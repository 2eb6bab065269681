package com.evlalio.leamos.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A name/value pair of a distribution right.
 */
public class ExtraField
{
    public static final String JSON_EXTRAFIELD_NAME = "name";
    public static final String JSON_EXTRAFIELD_VALUE = "value";

    private String mName;
    private String mValue;

    /**
     * A missing name or value is caught and logged, and that field stays null.
     */
    public ExtraField(JSONObject json)
    {
        try
        {
            mName = json.getString(JSON_EXTRAFIELD_NAME);
            mValue = json.getString(JSON_EXTRAFIELD_VALUE);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Elements that are not JSON objects are skipped.
     */
    public static ArrayList<ExtraField> addAll(JSONArray jFields)
    {
        ArrayList<ExtraField> fields = new ArrayList<>();

        for (int j = 0; j < jFields.length(); j++)
        {
            try
            {
                fields.add(new ExtraField(jFields.getJSONObject(j)));
            }
            catch (JSONException e)
            {

            }
        }

        return fields;
    }
}
