/*
 * Maps the Joda chronologies that the Kryo serializers handle to string ids and back. A writer
 * asks getChronologyId for a chronology's id, and a reader passes the Input to readChronology,
 * which reads one string and returns the matching chronology. ISO holds a null id.
 */
package com.torrotro.xlrelease.actors.kryoserializers.javakaffee.jodatime;

import com.esotericsoftware.kryo.kryo5.io.Input;

import org.joda.time.Chronology;
import org.joda.time.chrono.BuddhistChronology;
import org.joda.time.chrono.CopticChronology;
import org.joda.time.chrono.EthiopicChronology;
import org.joda.time.chrono.GJChronology;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;
import org.joda.time.chrono.JulianChronology;

/**
 * The Joda chronologies written by id; the ISO chronology (the default) is written as no id.
 */
enum IdentifiableChronology {
    ISO(null, ISOChronology.getInstance()),
    BUDDHIST("Buddhist", BuddhistChronology.getInstance()),
    COPTIC("Coptic", CopticChronology.getInstance()),
    ETHIOPIC("Ethiopic", EthiopicChronology.getInstance()),
    GREGORIAN("Gregorian", GregorianChronology.getInstance()),
    JULIAN("Julian", JulianChronology.getInstance()),
    ISLAMIC("Islamic", IslamicChronology.getInstance()),
    GJ("GJ", GJChronology.getInstance());

    private final String id;
    private final Chronology chronology;

    IdentifiableChronology(String id, Chronology chronology) {
        this.id = id;
        this.chronology = chronology;
    }

    /**
     * A null string, or one equal to no id, falls back to ISO. The ISO entry itself is never
     * matched here, because null ids are skipped.
     */
    static Chronology readChronology(Input input) {
        String id = input.readString();
        for (IdentifiableChronology c : values()) {
            if (c.id != null && c.id.equals(id)) {
                return c.chronology;
            }
        }
        return ISO.chronology;
    }

    /**
     * Matches by exact class, so the id carries nothing of the instance's zone, and reading gives
     * back the instance held here. A class not listed throws.
     */
    static String getChronologyId(Chronology chronology) {
        for (IdentifiableChronology c : values()) {
            if (c.chronology.getClass() == chronology.getClass()) {
                return c.id;
            }
        }
        throw new IllegalArgumentException("Chronology not supported: " + chronology.getClass().getSimpleName());
    }
}
