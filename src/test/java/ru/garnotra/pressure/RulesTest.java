/*
 * Checks the app's rules directly, without going through the screens. It covers reading bounds,
 * day lengths of periods, and backup and CSV formats. It also covers the two photo readers, the
 * database's upsert, range and merge behaviour, the photo content provider, OCR failure codes and
 * the crop view's selection limits. Most tests pair an accepted edge value with the rejected
 * values just past it.
 */
package ru.garnotra.pressure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.google.mlkit.common.MlKitException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A valid reading fixed at 120/80/60; only the id and time vary.
     */
    private static Reading reading(String id, long time) { return new Reading(id, time, 120, 80, 60, ""); }

    @Test public void readingAndPeriodBounds() {
        // The lowest and highest accepted values: upper 40 to 300, lower 20 to 200, pulse 20 to
        // 250.
        Reading.validate(40, 20, 20);
        Reading.validate(300, 200, 250);
        // Each row breaks one bound by one, or makes the upper value equal the lower.
        int[][] bad = {{39, 20, 60}, {301, 80, 60}, {120, 19, 60}, {250, 201, 60}, {90, 90, 60},
                {120, 80, 19}, {120, 80, 251}};
        for (int[] values : bad)
            assertThrows(IllegalArgumentException.class, () -> Reading.validate(values[0], values[1], values[2]));
        // The largest accepted id of 80 characters, the time limit and a note of 1000 characters.
        new Reading("x".repeat(80), 4_102_444_800_000L, 120, 80, 60, "n".repeat(1000));
        // Refused: an empty or 81-character id, a negative or over-limit time, a note over 1000
        // characters and a null note.
        assertThrows(IllegalArgumentException.class, () -> reading("", 0));
        assertThrows(IllegalArgumentException.class, () -> reading("x".repeat(81), 0));
        assertThrows(IllegalArgumentException.class, () -> reading("a", -1));
        assertThrows(IllegalArgumentException.class, () -> reading("a", 4_102_444_800_001L));
        assertThrows(IllegalArgumentException.class, () -> new Reading("a", 0, 120, 80, 60, "n".repeat(1001)));
        assertThrows(IllegalArgumentException.class, () -> new Reading("a", 0, 120, 80, 60, null));

        // On this day clocks in Europe/Berlin move forward an hour, so a one-day period spans 23
        // hours from its start to its exclusive end.
        LocalDate shift = LocalDate.of(2024, 3, 31);
        Period day = new Period(shift, shift);
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        assertEquals(23 * 3_600_000L, day.endExclusive(berlin) - day.start(berlin));
        // A start after the end is refused.
        assertThrows(IllegalArgumentException.class, () -> new Period(shift.plusDays(1), shift));
    }

    @Test public void backupRoundTripAndRejections() throws Exception {
        // A note with quotes and Cyrillic must come back unchanged.
        List<Reading> rows = Arrays.asList(reading("a", 1_000L), new Reading("b", 2_000L, 130, 85, 70, "ночь \"x\""));
        List<Reading> back = Backup.parse(Backup.json(rows));
        assertEquals(2, back.size());
        assertEquals("b 2000 130 85 70 ночь \"x\"", back.get(1).id + " " + back.get(1).time + " " + back.get(1).sys
                + " " + back.get(1).dia + " " + back.get(1).pulse + " " + back.get(1).note);

        String good = Backup.json(Collections.singletonList(reading("a", 1_000L)));
        // Each variant breaks one thing: the format name, version 2, a fractional number, a number
        // given as a string, and an upper value of 1001.
        String[] broken = {good.replace("garnotra-pressure", "other"), good.replace("\"version\": 1", "\"version\": 2"),
                good.replace("\"sys\": 120", "\"sys\": 120.5"), good.replace("\"sys\": 120", "\"sys\": \"120\""),
                good.replace("\"sys\": 120", "\"sys\": 1001")};
        for (String text : broken) assertThrows(text, IllegalArgumentException.class, () -> Backup.parse(text));
        List<Reading> many = new ArrayList<>();
        // Counting i from 0 to 50,000 makes 50,001 readings, which the parser refuses.
        for (int i = 0; i <= 50_000; i++) many.add(reading("r" + i, i));
        String tooMany = Backup.json(many);
        assertThrows(IllegalArgumentException.class, () -> Backup.parse(tooMany));
    }

    @Test public void csvQuotesNotesAndDefusesFormulas() {
        List<Reading> rows = Arrays.asList(new Reading("a", 0, 120, 80, 60, "=1+2"),
                new Reading("b", 0, 120, 80, 60, " -3"), new Reading("c", 0, 120, 80, 60, "a\"b"));
        // UTC fixes the time column, so epoch 0 prints as 01.01.1970 00:00 +00:00.
        String csv = Backup.csv(rows, ZoneId.of("UTC"));
        assertTrue(csv.startsWith("\ufeffДата и время;"));
        assertTrue(csv.contains("\"01.01.1970 00:00 +00:00\";120;80;60;\"'=1+2\"\r\n"));
        // A note starting with a space and then a minus is also prefixed with an apostrophe.
        assertTrue(csv.contains(";\"' -3\"\r\n"));
        // Quotes inside a note are doubled and the field is quoted.
        assertTrue(csv.contains(";\"a\"\"b\"\r\n"));
    }

    @Test public void ocrParserReadsLabelsAndBareNumbers() {
        // Labels match in any case and with punctuation after them.
        assertArrayEquals(new int[]{128, 84, 66}, OcrParser.parse("sys 128\nDIA.: 84\nPUL/MIN 66"));
        assertArrayEquals(new int[]{128, 84, 66},
                OcrParser.parse("12.05.2024\n08:30\n128 mmHg\n84 мм рт. ст.\n66 bpm"));
        // Four bare numbers, and a triple whose first number is below its second, both give an
        // all-zero result.
        assertArrayEquals(new int[3], OcrParser.parse("128\n84\n66\n72"));
        assertArrayEquals(new int[3], OcrParser.parse("84\n128\n66"));
    }

    private static int[] read(Bitmap image) {
        // Pixels are copied as ARGB ints row by row with the image width as the stride, matching
        // the width and height passed to the reader.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return SevenSegmentReader.read(pixels, image.getWidth(), image.getHeight());
    }

    @Test public void sevenSegmentReaderNeedsOneClearTriple() {
        assertArrayEquals(new int[]{128, 84, 66}, read(JobsTest.tonometer(128, 84, 66)));
        // Four numbers on one image are not a single triple, so nothing is read.
        assertArrayEquals(new int[3], read(JobsTest.tonometer(150, 120, 90, 60)));
        // An empty 79 by 200 pixel array gives nothing either.
        assertArrayEquals(new int[3], SevenSegmentReader.read(new int[79 * 200], 79, 200));
    }

    @Test public void diaryDbUpsertsAndReadsHalfOpen() {
        try (DiaryDb db = new DiaryDb(RuntimeEnvironment.getApplication())) {
            db.save(reading("a", 1_000L));
            // Saving the same id again replaces the row.
            db.save(new Reading("a", 1_000L, 140, 90, 75, "new"));
            db.save(reading("b", 2_000L));
            // The range includes 1000 and excludes 2000, so only the replaced a comes back.
            List<Reading> rows = db.between(1_000L, 2_000L);
            assertEquals(1, rows.size());
            assertEquals(140, rows.get(0).sys);
            db.delete("a");
            assertEquals(1, db.between(0, 3_000L).size());
        }
    }

    @Test public void mergeSkipsKnownIdsAndRollsBackWhole() throws Exception {
        try (DiaryDb db = new DiaryDb(RuntimeEnvironment.getApplication())) {
            db.save(new Reading("a", 1_000L, 140, 90, 75, "kept"));
            // Returns 1: a is already stored and skipped, and the second b in the batch is skipped
            // after the first is added.
            assertEquals(1, db.merge(Arrays.asList(reading("a", 5L), reading("b", 2_000L), reading("b", 3_000L))));
            // The stored a keeps its note, so merge does not overwrite known ids.
            assertEquals("kept", db.between(0, 10_000L).get(0).note);
            Reading bad = reading("d", 4_000L);
            // Reflection sets an upper value of 10 that the constructor would refuse, so only the
            // database's own constraint can stop it.
            Field sys = Reading.class.getField("sys");
            sys.setAccessible(true);
            sys.setInt(bad, 10);
            // The batch fails on the bad row, and c, added before it, is rolled back too, so only
            // a and b remain.
            assertThrows(SQLiteConstraintException.class, () -> db.merge(Arrays.asList(reading("c", 3_500L), bad)));
            assertEquals(2, db.between(0, 10_000L).size());
        }
    }

    @Test public void photoProviderServesOnlyTheCapture() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider serves the capture file from the cache directory.
        try (FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), "capture.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
        Uri capture = Uri.parse("content://ru.garnotra.pressure.photos/capture.jpg");
        try (Cursor cursor = context.getContentResolver().query(capture, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The query reports the file name and its size in bytes.
            assertEquals("capture.jpg", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // A path climbing out of the served folder cannot be opened, and a query on it gives no
        // cursor.
        Uri other = Uri.parse("content://ru.garnotra.pressure.photos/../pressure.db");
        assertThrows(FileNotFoundException.class, () -> context.getContentResolver().openInputStream(other));
        assertNull(context.getContentResolver().query(other, null, null, null, null));
    }

    @Test public void ocrFailureCodeFollowsTheCauses() {
        // The code lists each exception's simple name after OCR, with the ML Kit error code 14
        // attached after the name of the exception wrapping it.
        assertEquals("OCR/RuntimeException-14/MlKitException",
                OcrFailure.code(new RuntimeException(new MlKitException("engine", 14))));
        Throwable chain = new IllegalStateException();
        // The chain is ten throwables deep, the inner IllegalStateException plus nine wrappers,
        // yet only eight names appear, so the code stops after eight.
        for (int i = 0; i < 9; i++) chain = new RuntimeException(chain);
        assertEquals("OCR" + "/RuntimeException".repeat(8), OcrFailure.code(chain));
    }

    @Test public void cropViewKeepsSelectionAndCropInBounds() {
        Bitmap image = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        PhotoCropView view = new PhotoCropView(RuntimeEnvironment.getApplication(), image);
        // Edges as fractions of the image: left .2, top .1, right .5, bottom .9. On a 1000 by 500
        // image that crops 300 by 400 pixels.
        view.selection(new float[]{.2f, .1f, .5f, .9f});
        Bitmap crop = view.crop();
        assertEquals(300 + "x" + 400, crop.getWidth() + "x" + crop.getHeight());
        // A box .01 wide, a reversed box and a fifth value of 4 are each ignored, so the earlier
        // selection remains with 0 as its fifth value.
        view.selection(new float[]{.5f, .1f, .51f, .9f});
        view.selection(new float[]{.5f, .1f, .2f, .9f});
        view.selection(new float[]{0f, 0f, 1f, 1f, 4f});
        assertArrayEquals(new float[]{.2f, .1f, .5f, .9f, 0f}, view.selection(), 0f);
        // Out-of-range edges are clamped. The 500 by 500 crop equals the full width of 500 and
        // half of 1000, which are the image's sides swapped under a fifth value of 1.
        view.selection(new float[]{-1f, 0f, 2f, .5f, 1f});
        crop = view.crop();
        assertEquals(500 + "x" + 500, crop.getWidth() + "x" + crop.getHeight());
        // Reset returns the edges to the full frame and keeps the fifth value of 1.
        view.reset();
        assertArrayEquals(new float[]{0f, 0f, 1f, 1f, 1f}, view.selection(), 0f);
    }
}
