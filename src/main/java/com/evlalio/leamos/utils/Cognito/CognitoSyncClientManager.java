package com.evlalio.leamos.utils.Cognito;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitosync.AmazonCognitoSyncClient;
import com.evlalio.leamos.R;
import com.evlalio.leamos.utils.Network.UrlsFactory;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Holds the one Cognito Sync client of the signed-in user, whose datasets (bookStatus, bookmarks,
 * lastOpenBooks, readingActivity) keep the reading state across devices. The identity pool and its
 * region are the settings cognito_identity_pool_id and cognito_region; the identity and sync
 * requests go to server_url.
 */
public class CognitoSyncClientManager {

    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static CognitoSyncManager syncClient;

    public static synchronized void init(Context context) {
        if (syncClient != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Regions region = Regions.fromName(appContext.getString(R.string.cognito_region));

        AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        identityClient.setRegion(Region.getRegion(region));
        identityClient.setEndpoint(UrlsFactory.getServerUrl() + "cognito/");

        credentialsProvider = new CognitoCachingCredentialsProvider(appContext, null,
                appContext.getString(R.string.cognito_identity_pool_id), null, null, identityClient, null);
        syncClient = new CognitoSyncManager(appContext, region, credentialsProvider);
        // The SDK gives its sync client the region's endpoint and no way to change it: it is set to
        // server_url too, on the client the manager keeps.
        try {
            Field client = CognitoSyncManager.class.getDeclaredField("syncClient");
            client.setAccessible(true);
            ((AmazonCognitoSyncClient) client.get(syncClient)).setEndpoint(UrlsFactory.getServerUrl() + "cognito/");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isInit() {
        return syncClient != null;
    }

    /**
     * Adds the token of a login provider (e.g. "customer.leamos.com" with the user's id_token).
     */
    public static void addLogins(String providerName, String token) {
        if (credentialsProvider == null) {
            throw new IllegalStateException("CognitoSyncClientManager not initialized yet");
        }
        Map<String, String> logins = credentialsProvider.getLogins();
        logins.put(providerName, token);
        credentialsProvider.setLogins(logins);
    }

    public static CognitoSyncManager getInstance() {
        if (syncClient == null) {
            throw new IllegalStateException("CognitoSyncClientManager not initialized yet");
        }
        return syncClient;
    }

    /**
     * On sign out: the local datasets and the cached identity are wiped, so the next user starts
     * clean.
     */
    public static synchronized void close() {
        if (syncClient != null) {
            syncClient.wipeData();
        }
        syncClient = null;
        credentialsProvider = null;
    }
}
