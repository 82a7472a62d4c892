package com.torrotro.xlrelease.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

public final class Collectors {
    private Collectors() {
    }

    /** Like java.util.stream.Collectors.toMap, but null values are kept and a repeated key takes the last value. */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(Function<? super T, ? extends K> key, Function<? super T, ? extends U> value) {
        return Collector.of(LinkedHashMap::new, (map, element) -> map.put(key.apply(element), value.apply(element)), (first, second) -> {
            first.putAll(second);
            return first;
        });
    }
}
