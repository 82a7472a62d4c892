package com.torrotro.xlrelease.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import scala.Tuple2;
import scala.collection.immutable.Seq;
import scala.jdk.javaapi.CollectionConverters;

/**
 * The difference between two lists of values matched by a key: the values only in the first
 * (deleted), those only in the second (new), and the pairs (before, after) of the values whose key
 * is in both.
 */
public final class Diff<K, V> {
    private final List<V> deleted;
    private final List<V> added;
    private final List<Tuple2<V, V>> updated;

    private Diff(List<V> deleted, List<V> added, List<Tuple2<V, V>> updated) {
        this.deleted = deleted;
        this.added = added;
        this.updated = updated;
    }

    /** Deleted values come in the order of before, new values and updated pairs in the order of after. */
    public static <K, V> Diff<K, V> applyWithKeyMapping(List<V> before, List<V> after, Function<V, K> keyOf) {
        Map<K, V> remaining = new LinkedHashMap<>();
        before.forEach(value -> remaining.put(keyOf.apply(value), value));
        List<V> added = new ArrayList<>();
        List<Tuple2<V, V>> updated = new ArrayList<>();
        for (V value : after) {
            K key = keyOf.apply(value);
            if (remaining.containsKey(key)) {
                updated.add(new Tuple2<>(remaining.remove(key), value));
            } else {
                added.add(value);
            }
        }
        return new Diff<>(new ArrayList<>(remaining.values()), added, updated);
    }

    public Seq<V> deletedValues() {
        return CollectionConverters.asScala(deleted).toSeq();
    }

    public Seq<V> newValues() {
        return CollectionConverters.asScala(added).toSeq();
    }

    public Seq<Tuple2<V, V>> updatedPairs() {
        return CollectionConverters.asScala(updated).toSeq();
    }
}
