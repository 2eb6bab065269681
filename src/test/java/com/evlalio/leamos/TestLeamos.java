package com.evlalio.leamos;

import com.google.firebase.provider.FirebaseInitProvider;
import de.greenrobot.event.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app under Robolectric, which takes a class named Test + the application's name in its place. The
 * platform creates the manifest's content providers before Application.onCreate; Robolectric doesn't, so
 * this creates Firebase's init provider first, as a device would. After each test the default event bus
 * starts anew, so that the screens a test leaves alive hear no event of the next test's user.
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
            java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
