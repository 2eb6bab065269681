package com.evlalio.leamos;

import com.google.firebase.provider.FirebaseInitProvider;
import org.robolectric.Robolectric;

/**
 * The app under Robolectric, which takes a class named Test + the application's name in its place. The
 * platform creates the manifest's content providers before Application.onCreate; Robolectric doesn't, so
 * this creates Firebase's init provider first, as a device would. Retrofit picks its platform once, by
 * the VM's name: on a device (Dalvik) it calls back on the main thread, as the app's callbacks expect.
 */
public class TestLeamos extends Leamos {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestLeamos.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }
}
