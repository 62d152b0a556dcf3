/*
 * Builds new HashMaps from existing maps, either by turning each entry into a new key and value
 * through a Pair or by converting only the values. It also offers a small fluent builder that
 * fills a map through chained v calls. The source maps are only read, never changed.
 */
package de.elbetec.libs.utils;

import java.util.HashMap;
import java.util.Map;

public class MapHelper {

    public static <K, V> Builder<K, V> builder() {
        return new Builder<>();
    }

    public static <K, V, K1, V1> Map<K, V> map(
            Map<K1, V1> map,
            MapMapper<K1, V1, K, V> mapper
    ) {
        Map<K, V> result = new HashMap<>();
        for (Map.Entry<K1, V1> entry : map.entrySet()) {
            Pair<K, V> pair = mapper.map(entry.getKey(), entry.getValue());
            // If the mapper returns the same key for two entries, the later put overwrites the
            // earlier one, so the result can hold fewer entries than the source.
            result.put(pair.key, pair.value);
        }
        return result;
    }

    public static <K, V, V1> Map<K, V> mapValues(
            Map<K, V1> map,
            MapValuesMapper<V, V1> mapper
    ) {
        // Keys are kept unchanged, so the result has as many entries as the source, but a HashMap
        // does not keep the source's iteration order.
        Map<K, V> result = new HashMap<>();
        for (Map.Entry<K, V1> entry : map.entrySet())
            result.put(entry.getKey(), mapper.mapValue(entry.getValue()));
        return result;
    }

    public interface MapValuesMapper<V, V1> {
        V mapValue(V1 value);
    }

    public interface MapMapper<K1, V1, K, V> {
        Pair<K, V> map(K1 key, V1 value);
    }

    public static class Pair<K, V> {
        public K key;
        public V value;

        public Pair(
                K key,
                V value
        ) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Builder<K, V> {
        private final Map<K, V> map = new HashMap<>();

        /**
         * This returns the builder's own map rather than a copy, so later v calls on the same
         * builder also change a map that was already returned.
         */
        public Map<K, V> build() {
            return map;
        }

        public Builder<K, V> v(K key, V value) {
            // A repeated key replaces the earlier value, and the builder is returned so that calls
            // can be chained.
            map.put(key, value);
            return this;
        }
    }
}
