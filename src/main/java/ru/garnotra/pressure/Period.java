/*
 * Holds a validated inclusive date range and converts it to epoch-millisecond bounds in a given
 * zone.
 */
package ru.garnotra.pressure;

import java.time.LocalDate;
import java.time.ZoneId;

public final class Period {
    public final LocalDate from;
    public final LocalDate to; // inclusive

    public Period(LocalDate from, LocalDate to) {
        if (from == null || to == null || from.isAfter(to)) {
            throw new IllegalArgumentException("Начало периода позже окончания");
        }
        this.from = from;
        this.to = to;
    }

    public long start(ZoneId zone) { return from.atStartOfDay(zone).toInstant().toEpochMilli(); }
    public long endExclusive(ZoneId zone) {
        // The end is midnight of the following day, so the whole last day is included and the
        // bounds fit a half-open query. The zone decides the length of 23- or 25-hour days.
        return to.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
    }
}
