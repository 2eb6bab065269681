/*
 * Models book genres and keeps one process-wide genre list, plus a selected current genre, in
 * static fields. Genres are built either from JSON objects or from search hits. Both addAll
 * methods replace the static list with a new one rather than appending to it. loadGenres(Activity)
 * posts to the genres URL on a thread pool, parses the body with Gson, hands the inner response to
 * addAll and then announces the list through EventDispatcher. The paged loadGenres fetches one
 * genre's books, twenty at a time, and announces them under the genre's title.
 */
package com.evlalio.leamos.models;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.evlalio.leamos.R;
import com.evlalio.leamos.events.EventDispatcher;
import com.evlalio.leamos.models.hits.Source;
import com.evlalio.leamos.utils.Network.ApiLoader;
import com.evlalio.leamos.utils.Network.BaseResfullApiLoader;
import com.evlalio.leamos.utils.Network.HttpRequester;
import com.evlalio.leamos.utils.Network.RequestParams;
import com.evlalio.leamos.utils.Network.UrlsFactory;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Genre implements Serializable{
    public static final String JSON_GENRE_CODE = "code9c";
    public static final String JSON_GENRE_ID = "id";
    public static final String JSON_GENRE_TITLE = "title";
    public static final String JSON_GENRE_PARENT_ID = "parent_id";

    private String mCode;
    private String mParentId;
    private String mId;

    public static String JSON_SUBGENRES = "subgenres";
    private String mTitle;

    private static Genre mCurrentGenre;

    public static Genre getCurrentGenre() {
        return mCurrentGenre;
    }

    public static void setCurrentGenre(Genre genre) {
        mCurrentGenre = genre;
    }

    /**
     * getGenres hands out this same list object, so a caller's edits change it; addAll swaps in a
     * new list, so references taken earlier keep the old contents.
     */
    private static ArrayList<Genre> mGenres = new ArrayList<>();
    public static String JSON_GENRES = "genres";

    public static ArrayList<Genre> getGenres() {
        return mGenres;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    /**
     * Each getString throws on a missing key, and the catch only prints it, so fields read before
     * the missing key keep their values and the rest stay null. Example: an object lacking
     * parent_id gives id and title set, with parent id and code null.
     */
    public Genre(JSONObject jsonGenre) {
        try {
            setId(jsonGenre.getString(JSON_GENRE_ID));
            setTitle(jsonGenre.getString(JSON_GENRE_TITLE));
            setParentId(jsonGenre.getString(JSON_GENRE_PARENT_ID));
            setCode(jsonGenre.getString(JSON_GENRE_CODE));
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Parent id and code stay null.
     */
    public Genre(String id, String title) {
        mId = id;
        mTitle = title;
    }

    /**
     * Empties the list in place, after recreating it if it is null, so references obtained earlier
     * from getGenres also see it empty.
     */
    public static void clear() {
        if (mGenres == null) {
            mGenres = new ArrayList<>();
        }
        mGenres.clear();
    }

    /**
     * Elements that are not JSON objects are skipped. The new list becomes the shared list even
     * when it is empty.
     */
    public static ArrayList<Genre> addAll(JSONArray jsonGenres) {
        ArrayList<Genre> res = new ArrayList<>();

        for (int i = 0; i < jsonGenres.length(); i++) {
            try {
                res.add(new Genre(jsonGenres.getJSONObject(i)));
            } catch (JSONException jex) { }
        }
        mGenres = res;
        return res;
    }

    public static void addAll(Response response){
        ArrayList<Genre> res = new ArrayList<>();

        for (int i = 0; i < response.getHits().getHits().size(); i++) {
            try {
                Source bookS = response.getHits().getHits().get(i).source();
                // A hit whose source is null is skipped, and any exception thrown while reading a
                // hit drops only that hit.
                if (bookS != null) {
                    // Only the exact string "false" excludes a hit; "true" or "FALSE" keeps it,
                    // and a null value throws and is dropped by the catch.
                    if(!bookS.getHasEbooks().equals("false")){
                        res.add(new Genre(response.getHits().getHits().get(i)));
                    }
                }
            } catch (Exception e) {
            }

        }
        // Replaces the shared list even when no hit qualified, leaving it empty.
        mGenres = res;
    }
    /**
     * Takes the id from the hit and the title from its source; parent id and code stay null.
     */
    public Genre(com.evlalio.leamos.models.hits.Hits hits) {
        setId(hits.id());
        setTitle(hits.source().getTitle());

    }

    public static void loadGenres(final Activity context) {
        new BaseResfullApiLoader() {

            @Override
            public void doRequest(HttpRequester httpRequester) {
                RequestParams params = new RequestParams();
                params.setUrl(UrlsFactory.getGenresUrl());
                httpRequester.post(params);
            }

            @Override
            public void handleResponse(HttpRequester response) {
                // A 401 or a 400 shows the connection error toast. Any other status, including
                // server errors, goes to parsing, where a failure is only printed and no event is
                // sent.
                if(!(response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) &&
                        !(response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST)){
                    try{

                        NewGenreResponse res = new Gson().fromJson(response.getResponse(),NewGenreResponse.class);

                        addAll(res.getResponse());

                        // Fires only after addAll has replaced the shared list, so listeners that
                        // read getGenres see the new genres.
                        EventDispatcher.genresLoaded("",getGenres());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(context, context.getResources().getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Page 0 maps to offset 0 and page 2 to offset 40, with a fixed limit of 20.
     */
    public static void loadGenres(Activity context, final Genre genre, final int page) {
        // A null genre throws here and is swallowed by the outer catch, so no request is made.
        try {
            final int offset = page * 20;
            final String genreId = genre.getId();
            final String title = genre.getTitle();

            ApiLoader apiLoader = new ApiLoader(context, UrlsFactory.getBooksByGenreIdUrl(genreId)) {
                // Token expiry, array payloads and connection errors are all ignored, so the
                // caller gets no event in those cases.
                @Override
                public void onTokenExpired() { }

                @Override
                public void onNewContent(JSONObject jsonData) {
                    try {
                        ArrayList<Book> books = new ArrayList<>();
                        // Expects an object holding a books array; if the array is missing or any
                        // element is not an object, the whole page is dropped and no event fires.
                        JSONArray jsonBooks = jsonData.getJSONArray("books");
                        for (int i = 0; i < jsonBooks.length(); i++) {
                            books.add(new Book(jsonBooks.getJSONObject(i)));
                        }
                        // Books are announced under the title captured before the request, not
                        // under the genre id.
                        EventDispatcher.genresBooksLoaded(title, books);
                    } catch (JSONException e) { }
                }

                @Override
                public void onNewContent(JSONArray jsonData) { }

                @Override
                public void onConnectionError(int errorCode) { }
            };
            apiLoader.addParameter("{LIMIT}", "20");
            apiLoader.addParameter("{OFFSET}", String.valueOf(offset));
            apiLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ex) {}
    }
}
