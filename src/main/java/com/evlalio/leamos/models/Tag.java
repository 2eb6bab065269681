package com.evlalio.leamos.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag
{
    public static final String JSON_TAG_ID = "id";
    public static final String JSON_TAG_NAME = "name";

    private String mId;
    private String mName;

    /**
     * A missing id or name is caught and logged, and that field stays null.
     */
    public Tag(JSONObject json)
    {
        try
        {
            mId = json.getString(JSON_TAG_ID);
            mName = json.getString(JSON_TAG_NAME);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Elements that are not JSON objects are skipped.
     */
    public static ArrayList<Tag> addAll(JSONArray jTags)
    {
        ArrayList<Tag> tags = new ArrayList<>();

        for (int j = 0; j < jTags.length(); j++)
        {
            try
            {
                tags.add(new Tag(jTags.getJSONObject(j)));
            }
            catch (JSONException e)
            {

            }
        }

        return tags;
    }
}
