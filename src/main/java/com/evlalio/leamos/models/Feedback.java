/*
 * Holds one shared feedback object, with a recommendation, feedback text and return error that
 * screens fill through getFeedback. sendFeedback posts it for a book on a background thread. It
 * uses the book's delivery id, or the order item id when that is null or empty, and reads the
 * shared object only when the request is built. It sends token headers and logs the JSON reply.
 * clear replaces the shared object with a new, empty one.
 */
package com.evlalio.leamos.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evlalio.leamos.R;
import com.evlalio.leamos.utils.EventsManager;
import com.evlalio.leamos.utils.Network.BaseResfullApiLoader;
import com.evlalio.leamos.utils.Network.Crypt;
import com.evlalio.leamos.utils.Network.HttpRequester;
import com.evlalio.leamos.utils.Network.RequestParams;
import com.evlalio.leamos.utils.Network.UrlsFactory;
import com.evlalio.leamos.utils.SessionManager;

import org.json.JSONObject;

public class Feedback
{
    public static final String JSON_FEEDBACK_RECOMMEND = "recommend";
    public static final String JSON_FEEDBACK_FEEDBACK = "feedback";
    public static final String JSON_FEEDBACK_RETURN_ERROR = "return_error";

    public static String JSON_FEEDBACK = "feedback";

    private String mRecommend;
    private String mFeedbackValue;
    private String mReturnError;
    private String bookId;

    /**
     * One instance for the whole process. Because doRequest reads it later on a background thread,
     * a clear that runs before then makes the request send empty fields.
     */
    private static Feedback mFeedback = new Feedback();

    public static Feedback getFeedback() {
        return mFeedback;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getRecommend()
    {
        return mRecommend;
    }

    public void setRecommend(String recommend)
    {
        this.mRecommend = recommend;
    }

    public String getFeedbackValue()
    {
        return mFeedbackValue;
    }

    public void setFeedbackValue(String feedback) {
        this.mFeedbackValue = feedback;
    }

    public String getReturnError()
    {
        return mReturnError;
    }

    public void setReturnError(String returnError)
    {
        this.mReturnError = returnError;
    }

    public static void clear() { mFeedback = new Feedback();}

    public static void sendFeedback(final Context context, Book book)
    {
        final String id;
        // Example: a delivery id of "" and an order item id of "A1" post to the feedback URL for
        // "A1". If both are null or empty, nothing is sent.
        final String deliveryId = book.getDeliveryId();

        if(deliveryId == null || deliveryId.isEmpty())
            id = book.getOrderItemId();
        else
            id = deliveryId;

        if(id == null || id.isEmpty())
            return;

        new BaseResfullApiLoader()
        {
            @Override
            public void doRequest(HttpRequester requester)
            {
                RequestParams params = new RequestParams();
                params.setUrl(UrlsFactory.getFeedbackUrl(id));

                String body;
                try
                {
                    JSONObject feedback = new JSONObject();
                    // JSONObject.put with a null value removes the key, so unset fields are left
                    // out of the body rather than sent as null.
                    feedback.put(JSON_FEEDBACK_RECOMMEND, Feedback.getFeedback().getRecommend());
                    feedback.put(JSON_FEEDBACK_FEEDBACK, Feedback.getFeedback().getFeedbackValue());
                    feedback.put(JSON_FEEDBACK_RETURN_ERROR, Feedback.getFeedback().getReturnError());

                    // The body is sent as JSON indented by four spaces.
                    body = feedback.toString(4);
                    params.setPlainBody(body);


                    // Both headers carry the same access token, taken from the shared session.
                    requester.addHeader("x-access-token", SessionManager.Companion.getShared().getAccessToken());
                    requester.addHeader("Authorization", SessionManager.Companion.getShared().getAccessToken());
                    // The message token is the result of Crypt.createSHA1 on the compact JSON text
                    // of the same feedback object.
                    requester.addHeader("x-message-token", Crypt.createSHA1(feedback.toString(), "YOUR_MESSAGE_TOKEN_SECRET"));
                }
                catch (Exception e)
                {
                    // Errors while building the body or headers are reported with the feedback
                    // error string.
                    EventsManager.reportCustomError(context, R.string.error_feedback, e);
                }

                requester.post(params);
            }

            @Override
            public void handleResponse(HttpRequester requester)
            {
                try
                {
                    // The reply is only parsed and logged, with the HTTP status code as the log
                    // tag. A reply that is not a JSON object goes to the error report instead, and
                    // nothing else is updated.
                    JSONObject resultJson = new JSONObject(requester.getResponse());
                    Log.d(String.valueOf(requester.getStatusCode()), resultJson.toString(4));
                }
                catch (Exception e)
                {
                    EventsManager.reportCustomError(context, R.string.error_feedback, e);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
