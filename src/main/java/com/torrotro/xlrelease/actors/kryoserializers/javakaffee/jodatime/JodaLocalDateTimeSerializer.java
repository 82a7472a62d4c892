/*
 * Stores a Joda LocalDateTime for Kryo as one variable-length long followed by a chronology id
 * string, and rebuilds it by reversing the arithmetic. The date is packed as year*416 + month*32 +
 * day, using 32 slots per month and 13 per year. That number is multiplied by the milliseconds in
 * a day, and the millisecond of the day is added. read must consume the fields in the same order
 * write emits them.
 */
package com.torrotro.xlrelease.actors.kryoserializers.javakaffee.jodatime;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;

import org.joda.time.Chronology;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDateTime;

public class JodaLocalDateTimeSerializer extends Serializer<LocalDateTime> {
    public JodaLocalDateTimeSerializer() {
        // Marking the serializer immutable lets Kryo's copy hand back the same instance instead of
        // rebuilding it.
        setImmutable(true);
    }

    @Override
    public LocalDateTime read(Kryo kryo, Input input, Class<? extends LocalDateTime> type) {
        // The `true` flag must match the one passed to writeLong in write, or the bytes are read
        // with a different encoding.
        long millis = input.readLong(true);
        // Division splits the packed value back into date and time parts, so 2020-03-05 packs to
        // 840421 and decodes to 840421/416 = 2020, then 101/32 = 3 and 101%32 = 5.
        int ydm = (int) ( millis / DateTimeConstants.MILLIS_PER_DAY );
        int td = (int) ( millis % DateTimeConstants.MILLIS_PER_DAY );
        Chronology chrono = IdentifiableChronology.readChronology( input );
        return new LocalDateTime(
                ydm / ( 13 * 32 ),
                ( ydm % ( 13 * 32 ) ) / 32,
                ( ydm % ( 13 * 32 ) ) % 32,
                td / DateTimeConstants.MILLIS_PER_HOUR,
                ( td % DateTimeConstants.MILLIS_PER_HOUR ) / DateTimeConstants.MILLIS_PER_MINUTE,
                ( ( td % DateTimeConstants.MILLIS_PER_HOUR ) % DateTimeConstants.MILLIS_PER_MINUTE ) / DateTimeConstants.MILLIS_PER_SECOND,
                td % DateTimeConstants.MILLIS_PER_SECOND,
                chrono );
    }

    @Override
    public void write(Kryo kryo, Output output, LocalDateTime object) {
        // Month 1..12 fits in 13 slots and day 1..31 fits in 32, so the fields never overlap. For
        // example, 2020-03-05 gives 2020*416 + 96 + 5 = 840421.
        int ydm = ( object.getYear() * 13 * 32 + object.getMonthOfYear() * 32 + object.getDayOfMonth() );
        long millis = ydm * (long) DateTimeConstants.MILLIS_PER_DAY + object.getMillisOfDay();
        output.writeLong( millis, true );
        final String id = IdentifiableChronology.getChronologyId( object.getChronology() );
        // A null chronology id is written as an empty string so the string field is always present
        // for read.
        output.writeString( id == null ? "" : id );
    }

}
