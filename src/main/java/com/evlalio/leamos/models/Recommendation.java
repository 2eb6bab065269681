/*
 * Groups the books recommended for one book into books by the same contributors and books in the
 * same categories. loadRecommendations asks the related-books service for the book's ISBN through
 * Retrofit, turns the JSON body into an org.json object via Gson, and builds a Recommendation
 * through addAll, which reads the nested "recommendations" object. The result is tagged with the
 * source book and sent out through EventDispatcher. The overload without an Activity only returns
 * the call, which the caller must run.
 */
package com.evlalio.leamos.models;

import android.app.Activity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.evlalio.leamos.R;
import com.evlalio.leamos.events.EventDispatcher;
import com.evlalio.leamos.recommendation.RecommendationService;
import com.evlalio.leamos.retrofit.RetrofitClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class Recommendation {
    private Book mBook;
    private ArrayList<Book> mContributors = new ArrayList<>();
    private ArrayList<Book> mCategories = new ArrayList<>();

    public static final String JSON_RECOMMENDATIONS = "recommendations";
    public static final String JSON_RECOMMENDATIONS_CONTRIBUTORS = "contributors";
    public static final String JSON_RECOMMENDATIONS_CATEGORIES = "categories";
    public static final String JSON_RECOMMENDATIONS_BOOKS = "books";

    public Book getBook() {
        return mBook;
    }

    public void setBook(Book book) {
        mBook = book;
    }

    public ArrayList<Book> getContributorsBooks() {
        return mContributors;
    }

    public ArrayList<Book> getCategoriesBooks() {
        return mCategories;
    }

    /**
     * Contributors are parsed first and categories second. A missing key or a bad element stops
     * parsing at that point, so books already read are kept and later ones are skipped. Example:
     * with no contributors key, both lists stay empty.
     */
    public Recommendation(JSONObject jsonRecommendation) {
        try {
            JSONArray jsonAuthors = jsonRecommendation
                    .getJSONObject(JSON_RECOMMENDATIONS_CONTRIBUTORS)
                    .getJSONArray(JSON_RECOMMENDATIONS_BOOKS);
            for (int i = 0; i < jsonAuthors.length(); i++) {
                mContributors.add(new Book(jsonAuthors.getJSONObject(i)));
            }

            JSONArray jsonCategories = jsonRecommendation
                    .getJSONObject(JSON_RECOMMENDATIONS_CATEGORIES)
                    .getJSONArray(JSON_RECOMMENDATIONS_BOOKS);
            for (int i = 0; i < jsonCategories.length(); i++) {
                mCategories.add(new Book(jsonCategories.getJSONObject(i)));
            }
        } catch (JSONException jex) {
            jex.printStackTrace();
        }
    }

    /**
     * Never returns null: without a recommendations object it builds one from an empty object,
     * which gives two empty lists.
     */
    public static Recommendation addAll(JSONObject jsonRecommendation){
        Recommendation resp = null;
        try {
            JSONObject jsonRecs = jsonRecommendation.getJSONObject(JSON_RECOMMENDATIONS);

            resp = new Recommendation(jsonRecs);
        } catch (JSONException jex) {
            resp = new Recommendation(new JSONObject());
        }
        return resp;
    }

    public static void loadRecommendations(final Activity context, final Book book) {

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getRetrofitInstanceRelated();
        RecommendationService recommendService = retrofit.create(RecommendationService.class);
        Call<JsonElement> call = recommendService.getRecommendation(book.getIsbn());

        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, retrofit2.Response<JsonElement> response) {
                try{
                    Gson gson = new Gson();
                    // Gson's tree is written back to text so that org.json can parse it; a null
                    // body becomes "null", which fails to parse and shows the connection error
                    // toast.
                    JSONObject json = new JSONObject(gson.toJson(response.body()));

                    // A message is shown as a toast but does not stop parsing, so the event still
                    // fires.
                    if(json.has("message")){
                        String mess = json.getString("message");
                        Toast.makeText(context, mess, Toast.LENGTH_SHORT).show();
                    }
                    Recommendation resp = addAll(json);
                    resp.setBook(book);
                    EventDispatcher.recommendationsLoaded(resp);
                }catch(JSONException e){
                    Toast.makeText(context, context.getResources().getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
                }
            }

            // Network failures are ignored: no toast and no event.
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {}
        });
    }

    /**
     * Only builds the call; nothing is sent until the caller executes or enqueues it.
     */
    public static Call<JsonElement> loadRecommendations(final Book book) {

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getRetrofitInstanceRelated();
        RecommendationService recommendService = retrofit.create(RecommendationService.class);
        Call<JsonElement> call = recommendService.getRecommendation(book.getIsbn());

        return call;
    }
}
