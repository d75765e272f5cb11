/*
 * Serializes readings to a versioned JSON backup, reads such a backup back with strict checks, and
 * exports readings as CSV for spreadsheets. json and parse handle the same fields: id, time, sys,
 * dia, pulse and note. parse rejects any other format tag or version, and integer rejects
 * non-integral or out-of-range numbers. csv writes one row per reading in list order and passes
 * the time and note cells through quote.
 */
package ru.garnotra.pressure;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Backup {
    public static String json(List<Reading> rows) throws JSONException {
        JSONArray array = new JSONArray();
        for (Reading row : rows) {
            array.put(new JSONObject().put("id", row.id).put("time", row.time)
                    .put("sys", row.sys).put("dia", row.dia)
                    .put("pulse", row.pulse).put("note", row.note));
        }
        // The format tag and version written here are exactly what parse demands, so changing
        // either one stops older backups from being restored.
        return new JSONObject().put("format", "garnotra-pressure").put("version", 1)
                .put("readings", array).toString(2);
    }

    public static List<Reading> parse(String text) throws JSONException {
        JSONObject object = new JSONObject(text);
        if (!"garnotra-pressure".equals(object.getString("format"))
                || object.getInt("version") != 1) {
            throw new IllegalArgumentException("Неизвестный формат дневника");
        }
        JSONArray array = object.getJSONArray("readings");
        // Checked before any item is read, so an oversized file fails without building a partial
        // list.
        if (array.length() > 50_000) throw new IllegalArgumentException("В файле больше 50 000 записей");
        List<Reading> rows = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            // The int casts cannot truncate because integer has already limited these fields to
            // 0..1000, while time stays a long with no range check.
            rows.add(new Reading(item.getString("id"), integer(item, "time"),
                    (int) integer(item, "sys"), (int) integer(item, "dia"),
                    (int) integer(item, "pulse"), item.getString("note")));
        }
        return rows;
    }

    // Accepts only integral JSON numbers; all fields except "time" must lie in 0..1000.
    private static long integer(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        // A value such as 120.5 or the string "120" arrives as another type and is rejected here
        // rather than rounded or converted.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("Некорректное число в файле");
        }
        long number = ((Number) value).longValue();
        if (!name.equals("time") && (number < 0 || number > 1000)) {
            throw new IllegalArgumentException("Некорректный показатель");
        }
        return number;
    }

    public static String csv(List<Reading> rows, ZoneId zone) {
        // Starts with a byte-order mark and uses semicolons as separators and CRLF as row ends.
        StringBuilder out = new StringBuilder("\ufeffДата и время;Верхнее (мм рт. ст.);Нижнее (мм рт. ст.);Пульс (уд/мин);Заметка\r\n");
        // The xxx pattern appends the zone offset, such as +03:00, so each exported time stays
        // unambiguous when the file is read in another zone.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm xxx").withZone(zone);
        for (Reading row : rows) {
            out.append(quote(formatter.format(Instant.ofEpochMilli(row.time)))).append(';')
                    .append(row.sys).append(';').append(row.dia).append(';').append(row.pulse)
                    .append(';').append(quote(row.note)).append("\r\n");
        }
        return out.toString();
    }

    // Quotes a CSV cell; cells a spreadsheet would read as a formula get a leading apostrophe.
    private static String quote(String value) {
        // Leading whitespace is ignored only for the check, so " =1+1" becomes "' =1+1" with the
        // original spaces kept after the apostrophe.
        String clean = value.replaceFirst("^\\s+", "");
        if (!clean.isEmpty() && "=+-@".indexOf(clean.charAt(0)) >= 0) value = "'" + value;
        // Embedded quotes are doubled, so a note containing semicolons, quotes or line breaks
        // stays inside one cell.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
