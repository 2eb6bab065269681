package com.evlalio.leamos;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.evlalio.leamos.events.ReaderReceiver;
import com.evlalio.leamos.utils.SessionManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Application entry point. It sets up attribution tracking and the security provider, and listens
 * for reader broadcasts for as long as the process lives.
 */
public class Leamos extends MultiDexApplication {

    private static final String APP_TAG = "Leamos app";

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    private static Leamos instance;

    /**
     * The application, for the classes that read settings (server_url) without a Context of
     * their own: UrlsFactory, RetrofitClient.
     */
    public static Context getContext() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // This runs after super.attachBaseContext so the base context is set before the secondary
        // dex files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SessionManager.Companion.getShared().initialize(this);

        //Initialize appsflyer SDK
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                for (String s :
                        map.keySet()) {
                    Log.d(APP_TAG, "attribute: " + s + " = " + map.get(s));
                }
            }

            @Override
            public void onConversionDataFail(String s) {
                Log.d(APP_TAG, "error getting conversion data: " + s);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                for (String attrKey :
                        map.keySet()) {
                    Log.d(APP_TAG, "attribute: " + attrKey + " = " + map.get(attrKey));
                }
            }

            @Override
            public void onAttributionFailure(String s) {
                Log.d(APP_TAG, "error onAttributionFailure : " + s);
            }
        };

        // init must come before start. The listener only logs the attribution data and does not
        // store it.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, this);
        AppsFlyerLib.getInstance().start(this);

        try {
            // A missing or repairable Play services install only logs its exception, so app
            // startup continues either way.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            // This throws NoSuchAlgorithmException where TLSv1.3 is not available. It is caught
            // together with the provider errors.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.3");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException
                | NoSuchAlgorithmException
                | KeyManagementException e) {
            e.printStackTrace();
        }

        ReaderReceiver receiver = new ReaderReceiver();
        IntentFilter filter = new IntentFilter("com.rennevio.gvreader.GVReaderService.BROADCAST_ACTION");
        try {
            // Only broadcasts that have this action and a MIME type of the form "rmsdk/..." match
            // the filter.
            filter.addDataType("rmsdk/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            e.printStackTrace();
        }
        // NOT_EXPORTED limits delivery to broadcasts sent from inside this app. The receiver is
        // tied to the application context and is never unregistered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
}
