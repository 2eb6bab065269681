/*
 * Stand-in: the listener type of a phone maker's install-referrer library (not served), which AppsFlyer's
 * init names. The JVM needs the type to load AppsFlyer's classes; AppsFlyer itself looks the client class
 * up by name first and, as on a phone without that library, finds none and skips it.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
