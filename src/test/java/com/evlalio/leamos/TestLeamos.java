package com.evlalio.leamos;

import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.evlalio.leamos.utils.Cognito.CognitoSyncClientManager;
import com.google.firebase.provider.FirebaseInitProvider;
import de.greenrobot.event.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The app under Robolectric, which takes a class named Test + the application's name in its place. The
 * platform creates the manifest's content providers before Application.onCreate; Robolectric doesn't, so
 * this creates Firebase's init provider first, as a device would. After each test the process's statics
 * start anew, as on a new device: the default event bus (so that the screens a test leaves alive hear no
 * event of the next test's user), the Cognito SDK's local datasets and identity cache, and the app's
 * Cognito client.
 */
public class TestLeamos extends Leamos implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) { }

    @Override
    public void prepareTest(Object test) { }

    @Override
    public void afterTest(Method method) {
        try {
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field local = CognitoSyncManager.class.getDeclaredField("local");
            local.setAccessible(true);
            local.set(null, null);
            Field cache = AWSKeyValueStore.class.getDeclaredField("cacheFactory");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            for (String name : new String[] {"syncClient", "credentialsProvider"}) {
                Field manager = CognitoSyncClientManager.class.getDeclaredField(name);
                manager.setAccessible(true);
                manager.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
