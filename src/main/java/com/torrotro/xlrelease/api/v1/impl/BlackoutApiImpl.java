/*
 * Exposes blackout periods through BlackoutApi, passing reads straight to CalendarService and
 * guarding writes. Adding, updating and deleting require the global blackout edit permission, and
 * adds and updates also reject an end date that falls before the start date. The form overloads
 * build a Blackout and delegate to the entity overloads, so the same checks apply to both.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.xlrelease.api.v1.BlackoutApi;
import com.torrotro.xlrelease.domain.calendar.Blackout;
import com.torrotro.xlrelease.domain.calendar.BlackoutForm;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.CalendarService;

import io.micrometer.core.annotation.Timed;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class BlackoutApiImpl implements BlackoutApi {

    private final CalendarService calendarService;
    private final PermissionChecker permissions;

    @Autowired
    public BlackoutApiImpl(CalendarService calendarService, PermissionChecker permissions) {
        this.calendarService = calendarService;
        this.permissions = permissions;
    }

    @Timed
    @Override
    public List<Blackout> getBlackouts(Date from, Date to) {
        // Either bound may be null to leave the range open. Only when both are given must the end
        // not precede the start, and equal dates pass.
        if (from != null && to != null && to.before(from)) {
            throw new IllegalArgumentException("'endDate' must not be before 'startDate'");
        }
        return calendarService.getBlackouts(from, to);
    }

    @Timed
    @Override
    public List<Blackout> getBlackouts() {
        return calendarService.getBlackouts(null, null);
    }

    @Timed
    @Override
    public Blackout getBlackout(String blackoutId) {
        return calendarService.getBlackout(blackoutId);
    }

    @Timed
    @Override
    public Blackout addBlackout(Blackout blackout) {
        permissions.check(XLReleasePermissions.EDIT_GLOBAL_BLACKOUT);
        validateBlackoutDates(blackout);
        return calendarService.addBlackout(blackout);
    }

    @Timed
    @Override
    public Blackout addBlackout(BlackoutForm form) {
        Blackout blackout = new Blackout(form.getLabel(), form.getStartDate(), form.getEndDate());
        return addBlackout(blackout);
    }

    @Timed
    @Override
    public Blackout updateBlackout(Blackout blackout) {
        permissions.check(XLReleasePermissions.EDIT_GLOBAL_BLACKOUT);
        validateBlackoutDates(blackout);
        return calendarService.updateBlackout(blackout);
    }

    @Timed
    @Override
    public Blackout updateBlackout(String blackoutId, BlackoutForm form) {
        Blackout blackout = new Blackout(form.getLabel(), form.getStartDate(), form.getEndDate());
        // The id comes from the argument, because only the form's label and dates are copied into
        // the new object.
        blackout.setId(blackoutId);
        return updateBlackout(blackout);
    }

    @Timed
    @Override
    public void deleteBlackout(String blackoutId) {
        permissions.check(XLReleasePermissions.EDIT_GLOBAL_BLACKOUT);
        calendarService.deleteBlackout(blackoutId);
    }

    @Timed
    @Override
    public boolean withinBlackout() {
        // The current moment is taken at call time.
        return calendarService.isInBlackout(new Date());
    }

    /**
     * Builds and validates a blackout without storing it and without any permission check.
     */
    @Override
    public Blackout newBlackout(String label, Date startDate, Date endDate) {
        Blackout blackout = new Blackout(label, startDate, endDate);
        validateBlackoutDates(blackout);
        return blackout;
    }

    /**
     * Dates are compared only when both are set, so a blackout missing either one passes this
     * check.
     */
    private void validateBlackoutDates(Blackout blackout) {
        if (blackout.getStartDate() != null && blackout.getEndDate() != null && blackout.getEndDate().before(blackout.getStartDate())) {
            throw new IllegalArgumentException("Blackout end date must not be before start date");
        }
    }
}
