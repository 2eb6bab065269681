/*
 * Each of the four calls builds a one-off BaseResfullApiLoader. Its doRequest fills RequestParams
 * and sends them through HttpRequester. Its handleResponse reads the status and body, updates
 * shared state, then announces the outcome through EventDispatcher. The loaders are started on
 * AsyncTask.THREAD_POOL_EXECUTOR, so several can be in flight at once, and their writes to
 * SubscriptionMetadata.current, Subscription.current and SessionManager are not ordered against
 * each other. registerSubscription chains into check after a successful registration.
 */
package com.evlalio.leamos.utils.Network;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.evlalio.leamos.R;
import com.evlalio.leamos.events.EventDispatcher;
import com.evlalio.leamos.models.Subscription;
import com.evlalio.leamos.models.SubscriptionMetadata;
import com.evlalio.leamos.utils.EventsManager;
import com.evlalio.leamos.utils.LogError;
import com.evlalio.leamos.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * The user's subscription as the server knows it. check() is the one writer of
 * SessionManager.subscripted: only the server's answer marks the user as subscribed. A purchase
 * made in the store counts once the server has registered it (registerSubscription).
 */
public class SubscriptionsManager {

    /**
     * GET the subscription status {isSuccessful, errorMessage, payload{...}, friendly{expirationDate}}
     * into SubscriptionMetadata.current and SessionManager.subscripted. When no answer arrives
     * the stored flag is left as it was.
     */
    public static void check(final Context context) {
        // Taken before the loader starts, so logCheckSub receives the moment the check began, not
        // the moment its answer arrived.
        final long time = new Date().getTime();
        new BaseResfullApiLoader() {
            @Override
            public void doRequest(HttpRequester httpRequester) {
                RequestParams params = new RequestParams();
                params.setUrl(UrlsFactory.getSubscriptionCheckUrl());
                // The token goes in exactly as SessionManager stores it; no scheme prefix is added
                // here.
                httpRequester.addHeader("Authorization", SessionManager.Companion.getShared().getAccessToken());
                httpRequester.get(params);
            }

            @Override
            public void handleResponse(HttpRequester httpRequester) {
                // Without a body nothing is updated and subscriptionsLoaded is not fired, so the
                // current metadata and the subscripted flag keep their earlier values and anyone
                // waiting on that event hears nothing for this attempt.
                if (httpRequester.getResponse() == null) {
                    EventsManager.logCheckSub(false, time, new LogError(httpRequester.getStatusCode(), "No response"));
                    return;
                }
                // This blank instance stands in when the status isn't 200 or parsing throws, and
                // it still replaces current and the flag below. For example, a 401 with a body
                // sets subscripted to whatever a blank instance reports and logs a failure with
                // code 401 and its errorMessage.
                SubscriptionMetadata metadata = new SubscriptionMetadata();
                if (httpRequester.getStatusCode() == 200) {
                    try {
                        metadata = SubscriptionMetadata.init(new JSONObject(httpRequester.getResponse()));
                    } catch (Exception e) {
                        EventsManager.reportCustomError(context, R.string.error_api_exception, e);
                    }
                }
                // current is written before the flag, and both before the event, so
                // subscriptionsLoaded listeners see the new values.
                SubscriptionMetadata.Companion.setCurrent(metadata);
                SessionManager.Companion.getShared().setSubscripted(metadata.isSuccessful());
                EventsManager.logCheckSub(metadata.isSuccessful(), time,
                        metadata.isSuccessful() ? null : new LogError(httpRequester.getStatusCode(), metadata.getErrorMessage()));
                EventDispatcher.subscriptionsLoaded();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * GET the subscription's details {subscriptions:[{id, status, plan{...}, date_created...}]}
     * into Subscription.current (the first one), then SubscriptionsMetadataLoadedEvent.
     */
    public static void info(final Context context) {
        new BaseResfullApiLoader() {
            @Override
            public void doRequest(HttpRequester httpRequester) {
                RequestParams params = new RequestParams();
                params.setUrl(UrlsFactory.getSubscriptionInfoUrl());
                httpRequester.addHeader("Authorization", SessionManager.Companion.getShared().getAccessToken());
                httpRequester.get(params);
            }

            @Override
            public void handleResponse(HttpRequester httpRequester) {
                try {
                    // Any other status, or no body, leaves Subscription.current as it was. A 200
                    // whose subscriptions array is missing or empty, such as {"subscriptions":[]},
                    // clears it to null, and only the first entry is kept.
                    if (httpRequester.getStatusCode() == 200 && httpRequester.getResponse() != null) {
                        JSONArray subscriptions = new JSONObject(httpRequester.getResponse()).optJSONArray("subscriptions");
                        Subscription.Companion.setCurrent(subscriptions != null && subscriptions.length() > 0 ?
                                Subscription.init(subscriptions.getJSONObject(0)) : null);
                    }
                } catch (Exception e) {
                    EventsManager.reportCustomError(context, R.string.error_api_exception, e);
                }
                // Fired on every path, errors included, so listeners must read
                // Subscription.current rather than assume it changed.
                EventDispatcher.subscriptionsMetadataLoaded();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * POST {orderId, purchaseToken} of an acknowledged store purchase. The outcome goes out as
     * SubscriptionRegisteredEvent; after a success the status is checked again.
     */
    public static void registerSubscription(final Activity activity, final String orderId, final String purchaseToken) {
        new BaseResfullApiLoader() {
            @Override
            public void doRequest(HttpRequester httpRequester) {
                RequestParams params = new RequestParams();
                params.setUrl(UrlsFactory.getRegisterSubscriptionUrl());
                try {
                    JSONObject json = new JSONObject();
                    json.put("orderId", orderId);
                    json.put("purchaseToken", purchaseToken);
                    params.setPlainBody(json.toString());
                } catch (Exception e) {
                    // If the body can't be built, the error is only logged and the POST still goes
                    // out without a plain body.
                    EventsManager.log(e);
                }
                httpRequester.addHeader("Authorization", SessionManager.Companion.getShared().getAccessToken());
                httpRequester.post(params);
            }

            @Override
            public void handleResponse(HttpRequester httpRequester) {
                // Only 200 and 201 count as success; any other code HttpRequester reports is a
                // failure.
                boolean success = httpRequester.getStatusCode() == 200 || httpRequester.getStatusCode() == 201;
                EventsManager.logSubscription(success, httpRequester.getResponse());
                if (success) {
                    // check runs on its own loader, so subscriptionRegistered below may fire
                    // before the new status is known; listeners needing the updated flag have to
                    // wait for subscriptionsLoaded.
                    check(activity);
                }
                EventDispatcher.subscriptionRegistered(success);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * POST {email} to sign the user up for the newsletter; the answer's "success" is kept as
     * SessionManager.userNewsletter.
     */
    public static void subscribeNewsletter(final Context context) {
        new BaseResfullApiLoader() {
            @Override
            public void doRequest(HttpRequester httpRequester) {
                RequestParams params = new RequestParams();
                params.setUrl(UrlsFactory.getNewsletterUrl());
                try {
                    JSONObject json = new JSONObject();
                    json.put("email", SessionManager.Companion.getShared().getUserEmail());
                    params.setPlainBody(json.toString());
                } catch (Exception e) {
                    EventsManager.log(e);
                }
                // Unlike the other calls, no Authorization header is added to this request.
                httpRequester.post(params);
            }

            @Override
            public void handleResponse(HttpRequester httpRequester) {
                try {
                    if (httpRequester.getStatusCode() == 200 && httpRequester.getResponse() != null) {
                        JSONObject json = new JSONObject(httpRequester.getResponse());
                        // optString stores the value as text, so {"success":true} is kept as
                        // "true".
                        SessionManager.Companion.getShared().setUserNewsletter(json.optString("success"));
                    }
                } catch (Exception e) {
                    EventsManager.reportCustomError(context, R.string.error_api_exception, e);
                }
                // Fired whatever the outcome, including non-200 answers and parse errors.
                EventDispatcher.newsletterLoaded();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
