package com.evlalio.leamos;

import com.google.firebase.provider.FirebaseInitProvider;
import org.robolectric.Robolectric;

/**
 * The app under Robolectric, which takes a class named Test + the application's name in its place. The
 * platform creates the manifest's content providers before Application.onCreate; Robolectric doesn't, so
 * this creates Firebase's init provider first, as a device would.
 */
public class TestLeamos extends Leamos {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        super.onCreate();
    }
}
