/* Stand-in for the JW Player Android SDK (not served by any registry): only what the app and the in-tree SDK files call. */
package com.longtailvideo.jwplayer.core.a.a;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** An event bus: listeners registered per event type. a() adds a listener, b() removes it. */
public class g<E extends Enum<E>> {

    private final Map<E, Set<Object>> listeners;

    public g(Class<E> type) {
        listeners = new EnumMap<>(type);
    }

    public void a(E event, Object listener) {
        Set<Object> set = listeners.get(event);
        if (set == null) {
            set = new CopyOnWriteArraySet<>();
            listeners.put(event, set);
        }
        set.add(listener);
    }

    public void b(E event, Object listener) {
        Set<Object> set = listeners.get(event);
        if (set != null) {
            set.remove(listener);
        }
    }
}
