/*
 * Immutable blood-pressure entry whose constructor refuses to build an invalid instance. It checks
 * the ID length, a timestamp range in milliseconds, the pressure triple through validate() and the
 * note length, throwing IllegalArgumentException with a user-facing message for the first failure.
 */
package ru.garnotra.pressure;

/** An immutable blood-pressure measurement. */
public final class Reading {
    public final String id;
    public final long time;
    public final int sys;
    public final int dia;
    public final int pulse;
    public final String note;

    public Reading(String id, long time, int sys, int dia, int pulse, String note) {
        if (id == null || id.isEmpty() || id.length() > 80)
            throw new IllegalArgumentException("Некорректный ID записи");
        // Time is epoch milliseconds, allowed from 0 up to a fixed upper bound.
        if (time < 0L || time > 4_102_444_800_000L)
            throw new IllegalArgumentException("Некорректная дата");
        validate(sys, dia, pulse);
        // An empty note is allowed; null is not.
        if (note == null || note.length() > 1_000)
            throw new IllegalArgumentException("Заметка: не более 1000 символов");
        this.id = id;
        this.time = time;
        this.sys = sys;
        this.dia = dia;
        this.pulse = pulse;
        this.note = note;
    }

    /** Rejects values that cannot be a valid human cuff-pressure triple. */
    public static void validate(int sys, int dia, int pulse) {
        // Checks run in order sys, dia, their relation, then pulse, so only the first broken rule
        // is reported; 120/80/70 passes, while 80/80 fails the sys-above-dia rule.
        if (sys < 40 || sys > 300)
            throw new IllegalArgumentException("Верхнее давление: от 40 до 300");
        if (dia < 20 || dia > 200)
            throw new IllegalArgumentException("Нижнее давление: от 20 до 200");
        if (sys <= dia)
            throw new IllegalArgumentException("Верхнее давление должно быть больше нижнего");
        if (pulse < 20 || pulse > 250)
            throw new IllegalArgumentException("Пульс: от 20 до 250");
    }
}
