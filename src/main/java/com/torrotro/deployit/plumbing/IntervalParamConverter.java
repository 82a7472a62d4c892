/*
 * Converts request parameters to threeten-extra Interval values with Interval.parse and back with
 * toString, so the two methods round-trip.
 */
package com.torrotro.deployit.plumbing;

import jakarta.ws.rs.ext.ParamConverter;

import org.threeten.extra.Interval;

public class IntervalParamConverter implements ParamConverter<Interval> {
    @Override
    public Interval fromString(String s) {
        return Interval.parse(s);
    }

    @Override
    public String toString(Interval interval) {
        return interval.toString();
    }
}
