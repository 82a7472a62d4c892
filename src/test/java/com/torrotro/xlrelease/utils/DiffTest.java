/*
 * Checks that Diff pairs old and new values by a derived key, here the first character, and sorts
 * them into deleted values, new values and updated pairs.
 */
package com.torrotro.xlrelease.utils;

import java.util.List;

import org.junit.jupiter.api.Test;

import scala.Tuple2;
import scala.jdk.javaapi.CollectionConverters;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DiffTest {

    @Test
    void valuesAreMatchedByTheirKey() {
        // Keys are a, b, c before and d, c, a after: b exists only before, so b1 is deleted; d
        // exists only after, so d2 is new; c and a match and become updated pairs in the order of
        // the new list, even a1 with itself.
        Diff<Character, String> diff = Diff.applyWithKeyMapping(List.of("a1", "b1", "c1"), List.of("d2", "c2", "a1"), value -> value.charAt(0));

        assertEquals(List.of("b1"), CollectionConverters.asJava(diff.deletedValues()));
        assertEquals(List.of("d2"), CollectionConverters.asJava(diff.newValues()));
        assertEquals(List.of(new Tuple2<>("c1", "c2"), new Tuple2<>("a1", "a1")), CollectionConverters.asJava(diff.updatedPairs()));
    }
}
