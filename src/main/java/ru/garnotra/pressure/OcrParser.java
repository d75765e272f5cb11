/*
 * Extracts systolic, diastolic and pulse values from recognized text and returns them in that
 * order. Labelled values are tried first, and only if that set fails Reading.validate does it fall
 * back to exactly three unlabelled numbers. If neither set is valid, it returns three zeros.
 */
package ru.garnotra.pressure;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OcrParser {
    /**
     * The lookarounds stop it from taking two or three digits out of a longer number such as 1234.
     */
    private static final Pattern NUMBER = Pattern.compile("(?<![0-9])([0-9]{2,3})(?![0-9])");

    public static int[] parse(String text) {
        String normalized = text.toUpperCase(Locale.ROOT);
        int[] result = new int[3];
        String[] names = {"SYS", "DIA", "PUL"};
        for (int index = 0; index < names.length; index++) {
            // Tolerates label suffixes and punctuation: "PULSE: 72" matches PUL, skips "SE" and
            // reads 72. A missing label leaves a 0, which makes the whole set invalid.
            Matcher matcher = Pattern.compile(names[index] + "[A-Z./ ]*[:=]?\\s*([0-9]{2,3})(?![0-9])")
                    .matcher(normalized);
            if (matcher.find()) result[index] = Integer.parseInt(matcher.group(1));
        }
        if (valid(result)) return result;
        // Fallback: take bare numbers from lines without letters, dates or times.
        List<Integer> numbers = new ArrayList<>();
        for (String physicalRow : normalized.split("\\R")) {
            String row = physicalRow.trim();
            // Lines shaped like a day, month and year separated by dots, slashes or dashes are
            // skipped entirely.
            if (row.matches("[0-9]{1,4}[./-][0-9]{1,2}[./-][0-9]{1,4}")) continue;
            row = row.replaceAll("(?i)MM\\s*HG|BPM|BEATS/MIN|ММ\\s*РТ\\.?\\s*СТ\\.?|УД/МИН", "").trim();
            // Any remaining letter, or a colon as in a clock time, disqualifies the line.
            if (row.matches(".*[A-ZА-Я].*") || row.contains(":")) continue;
            Matcher matcher = NUMBER.matcher(row);
            while (matcher.find()) numbers.add(Integer.parseInt(matcher.group(1)));
        }
        // More or fewer than three numbers cannot be assigned reliably, so the fallback gives up.
        // Otherwise their order in the text is taken as sys, dia, pulse.
        if (numbers.size() == 3) {
            int[] ordered = {numbers.get(0), numbers.get(1), numbers.get(2)};
            if (valid(ordered)) return ordered;
        }
        return new int[3];
    }

    private static boolean valid(int[] values) {
        try { Reading.validate(values[0], values[1], values[2]); return true; }
        catch (IllegalArgumentException ignored) { return false; }
    }
}
