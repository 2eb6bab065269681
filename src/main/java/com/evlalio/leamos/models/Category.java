/*
 * Builds one category from a JSON object with id and name fields, and turns a JSON array into a
 * fresh list of categories. addAll returns a new list on each call and does not fill the static
 * list that clear empties.
 */
package com.evlalio.leamos.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category
{
    //Define as keys do json de uma categoria
    public static final String JSON_CATEGORY_ID = "id";
    public static final String JSON_CATEGORY_NAME = "name";

    public static String JSON_CATEGORIES = "categories";

    private static ArrayList<Category> mCategories = new ArrayList<Category>();

    private String mId;
    private String mName;

    /**
     * A missing field is caught and printed, leaving the object partly set. For example, a missing
     * name leaves getName returning null.
     */
    public Category(JSONObject json)
    {
        try
        {
            setId(json.getString(JSON_CATEGORY_ID));
            setName(json.getString(JSON_CATEGORY_NAME));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public static ArrayList<Category> getCategories() {
        return mCategories;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id)
    {
        this.mId = id;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        // The name is trimmed, so a null argument throws NullPointerException here.
        this.mName = name.trim();
    }

    public static void clear()
    {
        if(mCategories == null)
            mCategories = new ArrayList<>();

        mCategories.clear();
    }

    public static ArrayList<Category> addAll(JSONArray jCats)
    {
        ArrayList<Category> cats = new ArrayList<>();

        // Elements that are not JSON objects are skipped silently, so the result can be shorter
        // than the array.
        for (int j = 0; j < jCats.length(); j++)
        {
            try {
                Category cat = new Category(jCats.getJSONObject(j));
                cats.add(cat);
            } catch (JSONException e) {
            }
        }

        return cats;
    }
}
