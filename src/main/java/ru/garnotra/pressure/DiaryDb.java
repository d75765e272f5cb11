/*
 * Stores readings in one SQLite table keyed by id and indexed by measurement time. save inserts or
 * overwrites one reading, delete removes one by id, and between reads a time window in
 * chronological order. merge adds imported readings without touching existing ones. The table's
 * CHECK constraints enforce value ranges and dia below sys, so an invalid row makes the insert or
 * update throw.
 */
package ru.garnotra.pressure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class DiaryDb extends SQLiteOpenHelper {
    public DiaryDb(Context context) { super(context, "pressure.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE readings (" +
                "id TEXT PRIMARY KEY NOT NULL, measured_at INTEGER NOT NULL, " +
                "sys INTEGER NOT NULL CHECK(sys BETWEEN 40 AND 300), " +
                "dia INTEGER NOT NULL CHECK(dia BETWEEN 20 AND 200 AND dia < sys), " +
                "pulse INTEGER NOT NULL CHECK(pulse BETWEEN 20 AND 250), " +
                "note TEXT NOT NULL DEFAULT '')");
        // Serves the measured_at range query in between.
        db.execSQL("CREATE INDEX readings_time ON readings(measured_at)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the schema version without writing a migration makes opening the database fail
        // instead of keeping a mismatched table.
        throw new IllegalStateException("Для новой версии нужна явная миграция");
    }

    private ContentValues values(Reading row) {
        ContentValues values = new ContentValues();
        values.put("id", row.id);
        values.put("measured_at", row.time);
        values.put("sys", row.sys);
        values.put("dia", row.dia);
        values.put("pulse", row.pulse);
        values.put("note", row.note);
        return values;
    }

    public void save(Reading row) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Updates first and inserts only if no row had this id, and the transaction makes the
            // pair atomic. A constraint failure throws before setTransactionSuccessful, so
            // endTransaction rolls everything back.
            int changed = db.update("readings", values(row), "id=?", new String[]{row.id});
            if (changed == 0) db.insertOrThrow("readings", null, values(row));
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public void delete(String id) {
        // Deleting an id that is not stored changes nothing.
        getWritableDatabase().delete("readings", "id=?", new String[]{id});
    }

    public List<Reading> between(long from, long toExclusive) {
        List<Reading> rows = new ArrayList<>();
        // The bounds are half-open, matching Period.start and Period.endExclusive. Ordering by id
        // as well keeps a stable order for readings with equal timestamps.
        try (Cursor cursor = getReadableDatabase().query("readings", null,
                "measured_at>=? AND measured_at<?",
                new String[]{Long.toString(from), Long.toString(toExclusive)},
                null, null, "measured_at ASC, id ASC")) {
            while (cursor.moveToNext()) rows.add(new Reading(
                    cursor.getString(cursor.getColumnIndexOrThrow("id")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("measured_at")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("sys")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("dia")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("pulse")),
                    cursor.getString(cursor.getColumnIndexOrThrow("note"))));
        }
        return rows;
    }

    // Inserts only readings whose id is not stored yet; returns how many were added.
    public int merge(List<Reading> rows) {
        // An id that is already stored is skipped even if its values differ. All inserts share one
        // transaction, so a single rejected row throws and nothing from the batch is kept.
        SQLiteDatabase db = getWritableDatabase();
        int imported = 0;
        db.beginTransaction();
        try {
            for (Reading row : rows) {
                try (Cursor existing = db.query("readings", new String[]{"id"}, "id=?",
                        new String[]{row.id}, null, null, null)) {
                    // A duplicate id later in the same list finds the row inserted earlier in this
                    // transaction and is skipped as well.
                    if (existing.moveToFirst()) continue;
                }
                db.insertOrThrow("readings", null, values(row));
                imported++;
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        return imported;
    }
}
