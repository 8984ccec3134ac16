/* Stand-in for React Native (host program; its bridge needs Android-only native libraries). */
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    /** A map of the given key and value pairs. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> of(K key, V value, Object... keysAndValues) {
        Map<K, V> map = new HashMap<>();
        map.put(key, value);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
