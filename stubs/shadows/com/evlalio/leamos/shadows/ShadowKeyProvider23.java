package com.evlalio.leamos.shadows;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.Key;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Android Keystore under Robolectric, which has none (robolectric.properties:
 * shadows=..., instrumentedPackages=com.amazonaws.internal.keyvaluestore). The AWS SDK's key-value
 * store, where Cognito keeps the user's identity, encrypts with an AES key from the keystore; here
 * each alias gets an AES key generated once and kept in memory.
 */
@Implements(className = "com.amazonaws.internal.keyvaluestore.KeyProvider23", isInAndroidSdk = false)
public class ShadowKeyProvider23 {
    private static final Map<String, Key> KEYS = new HashMap<>();

    @Implementation
    protected Key getKey(SharedPreferences preferences, String alias, Context context) {
        synchronized (KEYS) {
            Key key = KEYS.get(alias);
            if (key == null) {
                try {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    key = generator.generateKey();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                KEYS.put(alias, key);
            }
            return key;
        }
    }
}
