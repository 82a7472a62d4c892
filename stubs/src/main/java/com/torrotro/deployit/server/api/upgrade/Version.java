/*
 * Stand-in for the maker's data version of an upgradable component, which cannot be had here: a
 * version text such as "1.2.0" or "1.2.0-SNAPSHOT", ordered by its dot-separated numbers. The
 * qualifier after the numbers does not count; a segment without leading digits counts as 0.
 */
package com.torrotro.deployit.server.api.upgrade;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
    private final String text;
    private final int[] numbers;

    private Version(String text, int[] numbers) {
        this.text = text;
        this.numbers = numbers;
    }

    public static Version valueOf(String text) {
        String numeric = text.split("-", 2)[0];
        return new Version(text, Arrays.stream(numeric.split("\\.")).mapToInt(Version::leadingNumber).toArray());
    }

    private static int leadingNumber(String segment) {
        int end = 0;
        while (end < segment.length() && Character.isDigit(segment.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(segment.substring(0, end));
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int difference = Integer.compare(numberAt(i), other.numberAt(i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private int numberAt(int index) {
        return index < numbers.length ? numbers[index] : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Version version && compareTo(version) == 0;
    }

    @Override
    public int hashCode() {
        int last = numbers.length;
        while (last > 0 && numbers[last - 1] == 0) {
            last--;
        }
        return Arrays.hashCode(Arrays.copyOf(numbers, last));
    }

    /** The version text as given. */
    @Override
    public String toString() {
        return text;
    }
}
