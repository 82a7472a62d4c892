package com.torrotro.xlrelease.api.internal;

import java.util.Map;
import java.util.function.Supplier;

/**
 * A memo of decorator look-ups for one request, so releases decorated together compute what they
 * share once. {@link #NO_CACHE()} remembers nothing: every look-up is computed.
 */
public class DecoratorsCache {
    private static final DecoratorsCache NO_CACHE = new DecoratorsCache(null);

    private final Map<String, Object> values;

    public DecoratorsCache(Map<String, Object> values) {
        this.values = values;
    }

    public static DecoratorsCache NO_CACHE() {
        return NO_CACHE;
    }

    public DecoratorCache getDecoratorCache(String key) {
        return new DecoratorCache(key);
    }

    /** The cached value of one key. */
    public final class DecoratorCache {
        private final String key;

        private DecoratorCache(String key) {
            this.key = key;
        }

        /**
         * The value stored for the key, else the one the supplier computes, stored for the next
         * look-up unless it is null. The supplier may itself use the cache.
         */
        public Object computeIfAbsent(Supplier<Object> supplier) {
            if (values == null) {
                return supplier.get();
            }
            Object value = values.get(key);
            if (value == null) {
                value = supplier.get();
                if (value != null) {
                    values.put(key, value);
                }
            }
            return value;
        }
    }
}
