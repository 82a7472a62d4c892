/*
 * Reads and writes blackout periods as rows of the configurations table, matched by the blackout
 * type name and stored as JSON content. Lookups, updates and deletes all filter on that type, so
 * an id belonging to another configuration type counts as missing. Adding and updating validate
 * dates first, and adding assigns a fresh id and a sequence uid. Overlap queries load every
 * blackout and filter in memory, and the blackout check reuses them.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.calendar.Blackout;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.repository.sql.Sequences;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The blackout periods of the global calendar. A blackout is stored as a configuration item under
 * {@code Configuration/Calendar}.
 */
@Service
@IsTransactional
public class CalendarService {

    /**
     * This is the parent id under which new blackout ids are generated.
     */
    static final String CALENDAR_ROOT = "Configuration/Calendar";

    /**
     * This sequence supplies the CI_UID column of new rows.
     */
    private static final String UID_SEQUENCE = "CI_UID";

    private final JdbcTemplate jdbcTemplate;

    private final Sequences sequences;

    private final CiIdService ciIdService;

    @Autowired
    public CalendarService(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate jdbcTemplate, Sequences sequences, CiIdService ciIdService) {
        this.jdbcTemplate = jdbcTemplate;
        this.sequences = sequences;
        this.ciIdService = ciIdService;
    }

    /** The blackouts that overlap the period, by start date; a null bound leaves that side open. */
    public List<Blackout> getBlackouts(Date from, Date to) {
        // Every blackout row is loaded and filtered here, so the cost grows with the total number
        // of blackouts rather than the range. A blackout is kept when it starts no later than "to"
        // and ends no earlier than "from". For example, a query for Mar 10 to Mar 20 keeps a
        // blackout from Mar 20 to Mar 25.
        return jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_TYPE = ?", String.class, blackoutType().toString())
                .stream()
                .map(json -> CiJsonStorage.<Blackout>fromJson(json, null))
                .filter(blackout -> to == null || !blackout.getStartDate().after(to))
                .filter(blackout -> from == null || !blackout.getEndDate().before(from))
                .sorted(Comparator.comparing(Blackout::getStartDate))
                .toList();
    }

    public Blackout getBlackout(String id) {
        // Matching on the type as well makes an id of another configuration item read as not
        // found.
        List<String> contents = jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_ID = ? AND CI_TYPE = ?", String.class,
                id, blackoutType().toString());
        if (contents.isEmpty()) {
            throw new NotFoundException("Blackout [%s] not found", id);
        }
        return CiJsonStorage.fromJson(contents.get(0), null);
    }

    /** Stores a new blackout under a new id, whatever id it came with. */
    public Blackout addBlackout(Blackout blackout) {
        validate(blackout);
        // Validation runs before this, so an invalid blackout never takes an id.
        blackout.setId(ciIdService.getUniqueId(blackoutType(), CALENDAR_ROOT));
        // A blackout row has no folder, and its label is stored as the title.
        jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (CI_ID, CI_UID, CI_TYPE, FOLDER_ID, TITLE, CONTENT) VALUES (?, ?, ?, ?, ?, ?)",
                blackout.getId(), sequences.next(UID_SEQUENCE), blackoutType().toString(), null, blackout.getLabel(), CiJsonStorage.toJson(blackout));
        return blackout;
    }

    public Blackout updateBlackout(Blackout blackout) {
        validate(blackout);
        // The id must already be set, because a row that doesn't match is not inserted. Zero
        // updated rows means no blackout of this type has that id.
        int updated = jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET TITLE = ?, CONTENT = ? WHERE CI_ID = ? AND CI_TYPE = ?",
                blackout.getLabel(), CiJsonStorage.toJson(blackout), blackout.getId(), blackoutType().toString());
        if (updated == 0) {
            throw new NotFoundException("Blackout [%s] not found", blackout.getId());
        }
        return blackout;
    }

    public void deleteBlackout(String id) {
        int deleted = jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE CI_ID = ? AND CI_TYPE = ?", id, blackoutType().toString());
        if (deleted == 0) {
            throw new NotFoundException("Blackout [%s] not found", id);
        }
    }

    /** Whether the moment falls inside a blackout, its bounds included. */
    public boolean isInBlackout(Date date) {
        // With both bounds equal to the date, a blackout matches when its start is not after the
        // date and its end is not before it.
        return !getBlackouts(date, date).isEmpty();
    }

    private static void validate(Blackout blackout) {
        // The null check comes first, so the order check below never sees a missing date.
        Checks.checkArgument(blackout.getStartDate() != null && blackout.getEndDate() != null, "A blackout needs a start and an end date");
        // Equal start and end dates pass, giving a single-moment blackout.
        Checks.checkArgument(!blackout.getEndDate().before(blackout.getStartDate()), "'endDate' must not be before 'startDate'");
    }

    private static Type blackoutType() {
        return Type.valueOf(Blackout.class);
    }
}
