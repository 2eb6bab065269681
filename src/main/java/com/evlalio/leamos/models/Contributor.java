/*
 * Parses contributors from JSON and keeps them in a static list shared by the app.
 * loadContributors requests the authors endpoint asynchronously with offset 0 and limit 20. When a
 * JSON object response arrives, it shows any server message, clears the shared list, refills it
 * when the contributors array is present, and dispatches the list through EventDispatcher. addAll
 * both returns the newly parsed entries and appends them to the shared list, so clear has to run
 * first or earlier entries stay.
 */
package com.evlalio.leamos.models;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evlalio.leamos.R;
import com.evlalio.leamos.events.EventDispatcher;
import com.evlalio.leamos.utils.Network.ApiLoader;
import com.evlalio.leamos.utils.Network.UrlsFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contributor
{
    public static final String JSON_CONTRIBUTOR = "contributors";
    public static final String JSON_CONTRIBUTOR_ID = "id";
    public static final String JSON_CONTRIBUTOR_NAME = "name";
    public static final String JSON_CONTRIBUTOR_ROLE = "role";
    public static final String JSON_CONTRIBUTOR_BIO = "bio";

    private static ArrayList<Contributor> mContributors = new ArrayList<>();

    private String mId;
    private String mName;
    private String mRole;
    private String mBio;

    /**
     * Id and name are required; role and bio are read only when present and otherwise stay null. A
     * failure on id or name is printed, and later fields are left unset.
     */
    public Contributor(JSONObject json)
    {
        try
        {
            setId(json.getString(JSON_CONTRIBUTOR_ID));
            setName(json.getString(JSON_CONTRIBUTOR_NAME));

            if(json.has(JSON_CONTRIBUTOR_ROLE))
                setRole(json.getString(JSON_CONTRIBUTOR_ROLE));

            if(json.has(JSON_CONTRIBUTOR_BIO))
                setBio(json.getString(JSON_CONTRIBUTOR_BIO));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public static ArrayList<Contributor> getContributors() {
        return mContributors;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getRole() {
        return mRole;
    }

    public void setRole(String role) {
        this.mRole = role;
    }

    public String getBio() {
        return mBio;
    }

    public void setBio(String bio) {
        this.mBio = bio;
    }

    /**
     * Appends to the shared list as well as to the returned one. For example, calling it twice on
     * a three-element array without clear leaves six entries in getContributors.
     */
    public static ArrayList<Contributor> addAll(JSONArray jContribs)
    {
        ArrayList<Contributor> contribs = new ArrayList<>();

        for (int j = 0; j < jContribs.length(); j++)
        {
            try
            {
                Contributor contributor = new Contributor(jContribs.getJSONObject(j));
                contribs.add(contributor);
                mContributors.add(contributor);
            }
            catch (JSONException e)
            {

            }
        }

        return contribs;
    }

    public static void clear()
    {
        mContributors.clear();
    }

    public static void loadContributors(final Activity context)
    {
        ApiLoader loader = new ApiLoader(context, UrlsFactory.getAuthorsUrl()) {
            @Override
            public void onNewContent(JSONArray result) {

            }

            @Override
            public void onNewContent(JSONObject result) {
                try
                {
                    if(result.has("message"))
                    {
                        String message = result.getString("message");
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                    // Clearing happens even when the response has no contributors array. Such a
                    // response empties the shared list and dispatches no event.
                    Contributor.clear();
                    if(result.has(JSON_CONTRIBUTOR))
                    {
                        Contributor.addAll(result.getJSONArray(JSON_CONTRIBUTOR));
                        // Listeners receive the shared static list itself.
                        EventDispatcher.contributorsLoaded(Contributor.getContributors());
                    }
                }
                catch (Exception e) {
                    // Any exception in this handler ends here with a generic connection-error
                    // toast, including one from parsing or from the dispatch call.
                    Toast.makeText(context, context.getResources().getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onTokenExpired() {

            }

            @Override
            public void onConnectionError(int status) {

            }
        };

        // Only one page is requested: offset 0 with a limit of 20 entries.
        loader.addParameter("{OFFSET}", "0");
        loader.addParameter("{LIMIT}", "20");
        // Runs on the thread-pool executor, so several loads can be in flight at once.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
