/*
 * Reads a publisher's id and name from an API JSON object. addAll maps a JSON array to such
 * publishers, keeping their order.
 */
package com.evlalio.leamos.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publisher
{
    public static final String JSON_PUBLISHER_ID = "id";
    public static final String JSON_PUBLISHER_NAME = "name";

    private String mId;
    private String mName;

    /**
     * A missing id or name is caught and logged, and that field stays null.
     */
    public Publisher(JSONObject json)
    {
        try
        {
            // getString throws on a missing key, so a missing id also leaves the name unread.
            mId = json.getString(JSON_PUBLISHER_ID);
            mName = json.getString(JSON_PUBLISHER_NAME);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public String getName()
    {
        return mName;
    }

    /**
     * Elements that are not JSON objects are skipped.
     */
    public static ArrayList<Publisher> addAll(JSONArray jPublishers)
    {
        ArrayList<Publisher> publishers = new ArrayList<>();

        // For [{id,name}, "x", {id,name}], the string element throws and is dropped, giving two
        // publishers.
        for (int j = 0; j < jPublishers.length(); j++)
        {
            try
            {
                publishers.add(new Publisher(jPublishers.getJSONObject(j)));
            }
            catch (JSONException e)
            {

            }
        }

        return publishers;
    }
}
