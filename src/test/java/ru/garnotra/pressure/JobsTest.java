/*
 * Drives the diary app end to end under Robolectric. Each test seeds or leaves empty the database,
 * launches the main screen from the launcher intent, then taps buttons, popup menu items and
 * dialog buttons by their visible labels. It then checks the screen text, toasts and stored rows.
 * Views are found by walking the window's view tree, including rows built from list adapters, and
 * dialogs are found by title among the shown ones. Background work is awaited by draining the main
 * looper until a condition holds, and outside apps are played by answering the started intent with
 * files in the cache directory.
 */
package ru.garnotra.pressure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** One test for each job of shared/JOBS.md, run through MainActivity as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Set by launch and replaced after recreate, because recreation builds a new activity instance
     * that later screen reads must use.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Starts the app as the launcher would. setup() runs the activity through create, start and
     * resume and makes its window visible, so every test calls this before reading the screen.
     */
    private void launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.garnotra.pressure");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Every view under root, with the rows that each list's adapter makes. */
    private static List<View> views(View root, List<View> out) {
        // Depth-first with the parent before its children, so later searches return the first
        // match in tree order.
        out.add(root);
        if (root instanceof ListView) {
            Adapter adapter = ((ListView) root).getAdapter();
            // Rows are built fresh from the adapter with no view to reuse, so they serve for
            // reading text but are not the rows on screen; tapRow clicks through performItemClick
            // instead.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                views(adapter.getView(i, null, (ListView) root), out);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                views(((ViewGroup) root).getChildAt(i), out);
        }
        return out;
    }

    private static String text(View root) {
        StringBuilder out = new StringBuilder();
        // Buttons and edit fields extend TextView, so their labels and contents are included. The
        // newline after each view lets a check match a value with the label under it, as 125 then
        // Верхнее.
        for (View view : views(root, new ArrayList<>()))
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    /**
     * Matches the whole label exactly and returns the first hit in tree order; a missing button
     * fails the test with its label.
     */
    private static Button button(View root, String label) {
        for (View view : views(root, new ArrayList<>()))
            if (view instanceof Button && label.equals(((Button) view).getText().toString()))
                return (Button) view;
        throw new AssertionError("no button " + label);
    }

    private String screen() { return text(activity.getWindow().getDecorView()); }

    /**
     * Each tap drains the main looper, so work posted by the click handler has run before the next
     * check.
     */
    private void tap(String label) { button(activity.getWindow().getDecorView(), label).performClick(); idle(); }

    /**
     * Runs the tasks already queued on the paused main looper; work on other threads is not waited
     * for, which is what await is for.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Polls up to 3000 times with a 10 ms sleep, giving a condition about 30 seconds before the
     * test fails. Each round drains the looper first, so results posted back from background
     * threads are delivered.
     */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 3000; i++) {
            idle();
            if (done.getAsBoolean()) return;
            // An interrupt becomes a test failure rather than being swallowed.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        fail("timed out");
    }

    /**
     * Reads the title the shadow recorded; every dialog passed here is cast to AlertDialog.
     */
    private static String title(Dialog dialog) { return String.valueOf(shadowOf((AlertDialog) dialog).getTitle()); }

    /**
     * Opens the popup through its ⋮ button and fires the item whose title matches exactly. A title
     * that matches nothing fires nothing, and the checks that follow then fail.
     */
    private void menu(String item) {
        tap("⋮");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++)
            if (popup.getMenu().getItem(i).getTitle().toString().equals(item))
                popup.getMenu().performIdentifierAction(popup.getMenu().getItem(i).getItemId(), 0);
        idle();
    }

    private AlertDialog shown(String title) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest shown dialog back and skips dismissed ones, so among several open
        // dialogs with one title the latest wins. Returns null when none is open.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && title(dialogs.get(i)).equals(title)) return (AlertDialog) dialogs.get(i);
        return null;
    }

    /**
     * Some dialogs appear only after background work, so this waits for one and then looks it up
     * again to return it.
     */
    private AlertDialog awaitDialog(String title) {
        await(() -> shown(title) != null);
        return shown(title);
    }

    /**
     * Presses a standard AlertDialog button by its which constant, such as BUTTON_POSITIVE.
     */
    private static void press(Dialog dialog, int which) { ((AlertDialog) dialog).getButton(which).performClick(); idle(); }

    /**
     * Presses a button found by label anywhere in the dialog's own view tree, for buttons that the
     * dialog's content adds.
     */
    private static void press(Dialog dialog, String label) { button(dialog.getWindow().getDecorView(), label).performClick(); idle(); }

    /**
     * Edit fields in tree order; in the reading editor the tests fill them as upper, lower, pulse
     * and note.
     */
    private static List<EditText> fields(Dialog dialog) {
        List<EditText> fields = new ArrayList<>();
        for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof EditText) fields.add((EditText) view);
        return fields;
    }

    /**
     * Fills the first values.length fields in order and leaves the rest unchanged; more values
     * than fields ends in an index error.
     */
    private static void fill(Dialog dialog, String... values) {
        for (int i = 0; i < values.length; i++) fields(dialog).get(i).setText(values[i]);
    }

    /**
     * Joins all field texts with slashes, so an editor with an empty note reads as 120/80/60/ and
     * a fully empty one as ///.
     */
    private static String values(Dialog dialog) {
        List<String> values = new ArrayList<>();
        for (EditText field : fields(dialog)) values.add(field.getText().toString());
        return String.join("/", values);
    }

    /**
     * Expects the date picker to be the newest dialog.
     */
    private static void pickDate(LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so a month value of 3 is passed as 2.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        // Confirming lets the app's date listener go on; in the editor a time picker opens next,
        // and in the period choice the end-date picker follows.
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Epoch milliseconds of local midnight today plus the given seconds; today(60) is 00:01 local
     * time.
     */
    private static long today(int second) {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + second * 1000L;
    }

    /**
     * Each call opens a new connection, which callers close with try-with-resources.
     */
    private static DiaryDb db() { return new DiaryDb(RuntimeEnvironment.getApplication()); }

    /**
     * Reads every stored row by asking for the widest time range.
     */
    private static List<Reading> stored() {
        try (DiaryDb db = db()) { return db.between(0, Long.MAX_VALUE); }
    }

    /**
     * Called before launch, so the first screen already shows the rows.
     */
    private static void seed(Reading... readings) {
        try (DiaryDb db = db()) { for (Reading reading : readings) db.save(reading); }
    }

    /**
     * String.valueOf turns a missing toast into the text null, so comparisons fail instead of
     * throwing.
     */
    private static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    private static void awaitToast(String text) { await(() -> text.equals(toast())); }

    /** Answers the activity that the app started last, as the other app would. */
    private Intent answer(Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Delivers RESULT_OK with the given data, as a picker returning a chosen file URI would,
        // then drains the looper so the result handling runs.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
        // Returned so the caller can check which action the app asked for.
        return started.intent;
    }

    private File file(String name) { return new File(activity.getCacheDir(), name); }

    private static byte[] jpeg(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * Segment masks indexed by digit: bit s of an entry lights rectangle s of the boxes table in
     * tonometer.
     */
    private static final int[] SEGMENTS = {0b1110111, 0b0100100, 0b1011101, 0b1101101, 0b0101110,
            0b1101011, 0b1111011, 0b0100101, 0b1111111, 0b1101111};

    /** Numbers lit bluish-white on a dark screen, one under another, right-aligned. */
    static Bitmap tonometer(int... numbers) {
        // 400 pixels wide, with 150 pixels per number plus a top margin of 40; three numbers make
        // a 400 by 490 image.
        Bitmap image = Bitmap.createBitmap(400, 40 + numbers.length * 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.rgb(20, 30, 40));
        Paint lit = new Paint();
        lit.setColor(Color.rgb(200, 230, 255));
        for (int row = 0; row < numbers.length; row++) {
            String digits = Integer.toString(numbers[row]);
            for (int i = 0; i < digits.length(); i++) {
                // Right-aligns each number, since digit i starts at 380 - (length - i) * 80. A
                // three-digit number puts its digits at x 140, 220 and 300, each 60 wide, so the
                // last ends at 360. Rows start 150 apart from y 40.
                int x = 360 - (digits.length() - i) * 80 + 20, y = 40 + row * 150;
                // The character minus '0' gives the digit, so only non-negative numbers can be
                // drawn.
                int mask = SEGMENTS[digits.charAt(i) - '0'];
                // Seven rectangles inside a 60 by 110 cell, given as left, top, right and bottom
                // offsets.
                int[][] boxes = {{14, 0, 46, 12}, {0, 14, 12, 53}, {48, 14, 60, 53}, {14, 49, 46, 61},
                        {0, 57, 12, 96}, {48, 57, 60, 96}, {14, 98, 46, 110}};
                // Draws rectangle s only when bit s of the mask is set.
                for (int s = 0; s < 7; s++)
                    if ((mask & 1 << s) != 0)
                        canvas.drawRect(x + boxes[s][0], y + boxes[s][1], x + boxes[s][2], y + boxes[s][3], lit);
            }
        }
        return image;
    }

    /** Printed labels as on a tonometer's paper strip, for text recognition. */
    private static Bitmap labels(String... lines) {
        // A fixed 900 by 700 white page; with 110-pixel text and a 200-pixel line step, three
        // lines sit on baselines 150, 350 and 550.
        Bitmap image = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setTextSize(110f);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 50, 150 + i * 200, ink);
        return image;
    }

    /**
     * Returns null when the editor did not open, and the steps after it then fail.
     */
    private AlertDialog openEditor() {
        tap("＋  Записать измерение");
        return shown("Новое измерение");
    }

    /** The camera writes the photo through the URI that the app hands it, then returns. */
    private PhotoReviewDialog takePhoto(AlertDialog editor, byte[] photo) throws Exception {
        // The app must start the capture with an EXTRA_OUTPUT URI. The photo bytes are written to
        // that URI through the content resolver, and the result carries no data, as from a camera
        // app.
        press(editor, "Снять тонометр");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(photo); }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // The review is awaited rather than read at once, because it may appear only after later
        // looper rounds.
        return awaitReview();
    }

    private static PhotoReviewDialog awaitReview() {
        // Only the newest dialog is checked, and it must be the review and still showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof PhotoReviewDialog && ShadowDialog.getLatestDialog().isShowing());
        return (PhotoReviewDialog) ShadowDialog.getLatestDialog();
    }

    private ListView list() {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof ListView) return (ListView) view;
        throw new AssertionError("no list");
    }

    private AlertDialog tapRow(int index) {
        ListView list = list();
        // Positions in a ListView count header views first, so the data row index is shifted past
        // them.
        list.performItemClick(null, list.getHeaderViewsCount() + index, 0);
        idle();
        // A row click opens the editor filled with that row's values, and the editor is found by
        // its title.
        return shown("Изменить измерение");
    }

    @Test public void openDiary() {
        // Two readings one second apart at the start of today; their averages are 125, 85 and 65.
        seed(new Reading("a", today(1), 120, 80, 60, ""), new Reading("b", today(2), 130, 90, 70, "вечер"));
        launch();
        String screen = screen();
        for (String part : new String[]{"♥  Дневник давления", "＋  Записать измерение", "Сегодня", "7 дней",
                "30 дней", "Период", LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                "Средние за период · 2 измерений", "125\nВерхнее", "85\nНижнее", "65\nПульс", "Динамика показателей"})
            assertTrue(part, screen.contains(part));
        // The 130/90 reading was seeded later and must be listed above the earlier one, so the
        // list runs newest first.
        assertTrue(screen.indexOf("130 / 90    ♥ 70") < screen.indexOf("120 / 80    ♥ 60"));
        assertTrue(screen.indexOf("120 / 80    ♥ 60") > 0);
    }

    @Test public void choosePeriod() {
        // One reading exactly three days before today's midnight, which is outside today but
        // inside the seven-day range.
        seed(new Reading("old", today(0) - 3 * 86_400_000L, 120, 80, 60, ""));
        launch();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        LocalDate now = LocalDate.now();
        tap("7 дней");
        // The seven-day range ends today and starts six days back, with both ends shown.
        assertTrue(screen().contains(now.minusDays(6).format(format) + " — " + now.format(format)));
        assertTrue(screen().contains("120 / 80"));
        tap("Период");
        // The period picker asks for the start date first and then the end. A start after the end
        // is refused with a toast, and the previous range stays.
        pickDate(now);
        pickDate(now.minusDays(1));
        assertEquals("Начало периода позже окончания", toast());
        assertTrue(screen().contains(now.minusDays(6).format(format) + " — " + now.format(format)));
        tap("Период");
        // A range from four to two days back covers the reading from three days back.
        pickDate(now.minusDays(4));
        pickDate(now.minusDays(2));
        assertTrue(screen().contains(now.minusDays(4).format(format) + " — " + now.minusDays(2).format(format)));
        assertTrue(screen().contains("120 / 80"));
        // Today excludes the reading, so the empty-diary text shows.
        tap("Сегодня");
        assertTrue(screen().contains("Пока нет измерений"));
    }

    @Test public void recordByHand() {
        launch();
        AlertDialog editor = openEditor();
        // Fields in order: upper, lower, pulse, note.
        fill(editor, "125", "82", "70", "после прогулки");
        press(editor, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Измерение сохранено", toast());
        assertEquals(1, stored().size());
        String screen = screen();
        // The averages line counts the single new reading.
        assertTrue(screen.contains("125 / 82    ♥ 70") && screen.contains("после прогулки")
                && screen.contains("Средние за период · 1 измерений"));
    }

    @Test public void editorRefusesBadInput() {
        launch();
        AlertDialog editor = openEditor();
        // Each case holds three inputs and the toast expected: an empty field, an upper value
        // above 300, and an upper value equal to the lower.
        String[][] cases = {{"", "80", "70", "Заполните все три показателя целыми числами"},
                {"350", "80", "70", "Верхнее давление: от 40 до 300"},
                {"80", "80", "70", "Верхнее давление должно быть больше нижнего"}};
        for (String[] input : cases) {
            fill(editor, input[0], input[1], input[2]);
            // The editor stays open after a refused save, so the same dialog is refilled for each
            // case.
            press(editor, AlertDialog.BUTTON_POSITIVE);
            assertEquals(input[3], toast());
        }
        fill(editor, "120", "80", "70");
        // The date-and-time button's label carries its current value, so it is found by prefix and
        // then pressed by its full label.
        press(editor, timeButton(editor));
        pickDate(LocalDate.now().plusDays(1));
        // After the date, a time picker opens; confirming it unchanged keeps its preset time on
        // tomorrow's date.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        press(editor, AlertDialog.BUTTON_POSITIVE);
        // A future time is refused, the editor stays open and nothing is stored.
        assertEquals("Измерение не может быть в будущем", toast());
        assertTrue(editor.isShowing());
        assertEquals(0, stored().size());
    }

    /**
     * Returns the full label of the editor's button whose text begins with the date-and-time
     * prefix, so press can find it.
     */
    private static String timeButton(Dialog dialog) {
        for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof Button && ((Button) view).getText().toString().startsWith("Дата и время: "))
                return ((Button) view).getText().toString();
        throw new AssertionError("no time button");
    }

    @Test public void editReading() {
        seed(new Reading("a", today(60), 120, 80, 60, ""));
        launch();
        AlertDialog editor = tapRow(0);
        // The fields start from the stored reading, and the empty note gives the trailing slash.
        assertEquals("120/80/60/", values(editor));
        fill(editor, "135", "88", "72", "утро");
        press(editor, timeButton(editor));
        LocalDate yesterday = LocalDate.now().minusDays(1);
        pickDate(yesterday);
        // Confirming the date opens a time picker as the newest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);
        press(editor, AlertDialog.BUTTON_POSITIVE);
        Reading saved = stored().get(0);
        assertEquals(1, stored().size());
        // The unchanged id a shows that the edit replaced the row rather than adding one.
        assertEquals("a 135 88 72 утро", saved.id + " " + saved.sys + " " + saved.dia + " " + saved.pulse + " " + saved.note);
        // The time is stored as epoch milliseconds of 08:30 yesterday in the device zone.
        assertEquals(yesterday.atTime(8, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), saved.time);
        // The list shows the new date followed by a line break.
        assertTrue(screen().contains(yesterday.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "\n"));
    }

    @Test public void deleteReading() {
        seed(new Reading("a", today(60), 120, 80, 60, ""));
        launch();
        // The editor's neutral button asks for confirmation before deleting.
        press(tapRow(0), AlertDialog.BUTTON_NEUTRAL);
        press(shown("Удалить измерение?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, stored().size());
        assertTrue(screen().contains("Пока нет измерений"));
    }

    @Test public void readCameraPhoto() throws Exception {
        launch();
        AlertDialog editor = openEditor();
        PhotoReviewDialog review = takePhoto(editor, jpeg(tonometer(128, 84, 66)));
        // Four quarter turns bring the photo back to its first orientation.
        for (int turn = 0; turn < 4; turn++) press(review, "Повернуть на 90°");
        View crop = null;
        for (View view : views(review.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof PhotoCropView) crop = view;
        // A drag from the crop view's centre to its top-left corner: the down event starts at the
        // centre, and the move and up events land at 0,0.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN
                    ? crop.getWidth() / 2f : 0, action == MotionEvent.ACTION_DOWN ? crop.getHeight() / 2f : 0, 0));
        // The drag changed the selection, leaving its third value under .6.
        assertTrue(review.selection()[2] < .6f);
        press(review, AlertDialog.BUTTON_NEUTRAL);
        // The neutral button resets to the full frame 0,0,1,1, with 0 as the fifth value after
        // four turns.
        assertArrayEquals(new float[]{0, 0, 1, 1, 0}, review.selection(), 0f);
        press(review, AlertDialog.BUTTON_POSITIVE);
        // By the time the check dialog shows, the editor holds the three values read and the
        // review has closed.
        awaitDialog("Сверьте с тонометром");
        assertEquals("128/84/66/", values(editor));
        assertTrue(!review.isShowing());
    }

    @Test public void photoWithoutTripleKeepsReview() throws Exception {
        launch();
        AlertDialog editor = openEditor();
        // A single number gives no upper, lower and pulse triple.
        PhotoReviewDialog review = takePhoto(editor, jpeg(tonometer(360)));
        press(review, AlertDialog.BUTTON_POSITIVE);
        // The app shows a check-photo dialog, keeps the review open for another try and leaves the
        // editor empty.
        awaitDialog("Проверьте фото");
        assertTrue(review.isShowing());
        assertEquals("///", values(editor));
    }

    @Test public void readPickedPhoto() throws Exception {
        launch();
        AlertDialog editor = openEditor();
        File photo = file("picked.jpg");
        // Written to the cache, so the picker's answer can point to it with a file URI.
        Files.write(photo.toPath(), jpeg(labels("SYS 128", "DIA 84", "PUL 66")));
        press(editor, "Из фото");
        // Picking a photo must use ACTION_OPEN_DOCUMENT, and the answer hands back the file's URI.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(new Intent().setData(Uri.fromFile(photo))).getAction());
        press(awaitDialog("Сверьте с тонометром"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("128/84/66/", values(editor));
        // Stored mirrored across a diagonal, with the EXIF tag that turns it upright again.
        Bitmap upright = tonometer(131, 86, 65);
        int w = upright.getWidth(), h = upright.getHeight();
        for (int orientation : new int[]{ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE}) {
            boolean transpose = orientation == ExifInterface.ORIENTATION_TRANSPOSE;
            // The stored image has its sides swapped: h wide and w tall.
            Bitmap stored = Bitmap.createBitmap(h, w, Bitmap.Config.ARGB_8888);
            // TRANSPOSE puts upright pixel (x, y) at (y, x), and TRANSVERSE puts it at (h-1-y,
            // w-1-x). Either way the 400 by 490 upright image becomes 490 by 400.
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++)
                    stored.setPixel(transpose ? y : h - 1 - y, transpose ? x : w - 1 - x, upright.getPixel(x, y));
            Files.write(photo.toPath(), jpeg(stored));
            // The orientation tag is added to the already encoded file in place.
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
            // Empties the fields, so the check proves these values came from this photo.
            fill(editor, "", "", "");
            press(editor, "Из фото");
            answer(new Intent().setData(Uri.fromFile(photo)));
            press(awaitDialog("Сверьте с тонометром"), AlertDialog.BUTTON_POSITIVE);
            assertEquals("131/86/65/", values(editor));
        }
    }

    @Test public void saveOriginalPhoto() throws Exception {
        launch();
        byte[] photo = jpeg(tonometer(128, 84, 66));
        PhotoReviewDialog review = takePhoto(openEditor(), photo);
        // Saving asks for a target with ACTION_CREATE_DOCUMENT, and the written file must equal
        // the camera bytes exactly.
        press(review, "Сохранить исходное фото");
        File target = file("saved.jpg");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(new Intent().setData(Uri.fromFile(target))).getAction());
        awaitToast("Исходное фото сохранено. Его можно загрузить для проверки.");
        assertTrue(Arrays.equals(photo, Files.readAllBytes(target.toPath())));
    }

    private String export(String item) throws Exception {
        menu(item);
        // Whatever the menu item, the save target is answered with one cache file, read back as
        // UTF-8 after the success toast.
        File target = file("export");
        answer(new Intent().setData(Uri.fromFile(target)));
        awaitToast("Файл сохранён");
        return new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
    }

    @Test public void exportCsv() throws Exception {
        // A note starting with = checks that formulas are defused.
        seed(new Reading("a", today(60), 120, 80, 60, "=1+2"));
        launch();
        String csv = export("Экспорт периода в CSV");
        // The file starts with a UTF-8 byte order mark and uses semicolons between columns.
        assertTrue(csv.startsWith("\ufeffДата и время;"));
        // The note is prefixed with an apostrophe and quoted, and the row ends in CRLF.
        assertTrue(csv.contains(";120;80;60;\"'=1+2\"\r\n"));
    }

    @Test public void saveJson() throws Exception {
        seed(new Reading("a", today(60), 120, 80, 60, "note"));
        launch();
        // The saved file is parsed back with the app's own reader.
        List<Reading> saved = Backup.parse(export("Сохранить весь дневник (JSON)"));
        assertEquals("a", saved.get(0).id);
        assertEquals(1, saved.size());
    }

    private void restore(String json) throws Exception {
        File source = file("backup.json");
        // The backup is written first; the confirm dialog must be accepted before the app opens
        // the file picker, whose answer points to this file.
        Files.write(source.toPath(), json.getBytes(StandardCharsets.UTF_8));
        menu("Восстановить из JSON");
        press(shown("Восстановление дневника"), AlertDialog.BUTTON_POSITIVE);
        answer(new Intent().setData(Uri.fromFile(source)));
    }

    @Test public void restoreJson() throws Exception {
        Reading known = new Reading("a", today(60), 120, 80, 60, "");
        seed(known);
        launch();
        // The backup holds the already stored reading a and a new reading b.
        restore(Backup.json(Arrays.asList(known, new Reading("b", today(120), 130, 85, 70, ""))));
        // The count offered covers every record in the file, while the toast reports only the one
        // with an unknown id as added.
        press(awaitDialog("Добавить 2 записей?"), AlertDialog.BUTTON_POSITIVE);
        awaitToast("Добавлено: 1. Выберите период для просмотра.");
        assertEquals(2, stored().size());
        // The newly added reading, at 00:02 today, shows in the list.
        assertTrue(screen().contains("130 / 85"));
    }

    @Test public void restoreRefusesBrokenFile() throws Exception {
        launch();
        // A wrong format name makes the whole file refused, so nothing is stored.
        restore("{\"format\":\"other\",\"version\":1,\"readings\":[]}");
        awaitToast("Файл повреждён, слишком большой или имеет неверный формат");
        assertEquals(0, stored().size());
    }

    @Test public void checkRecognition() {
        launch();
        menu("Проверить распознавание");
        // The self-check must report that the recognition engine works.
        awaitDialog("Движок работает");
    }

    @Test public void about() {
        launch();
        menu("О приложении и данных");
        // The about dialog's title carries the app name and version.
        assertTrue(shown("Дневник давления · 1.0.5") != null);
    }

    @Test public void keepStateAcrossRecreation() throws Exception {
        launch();
        // Builds state to restore: a chosen seven-day range, filled editor fields and an open
        // photo review.
        tap("7 дней");
        AlertDialog editor = openEditor();
        fill(editor, "125", "82", "70", "note");
        takePhoto(editor, jpeg(tonometer(128, 84, 66)));
        // recreate destroys and rebuilds the activity, so the field is refreshed before the screen
        // is read.
        controller.recreate();
        activity = controller.get();
        // The range text with its dash still shows, so the chosen period survived.
        assertTrue(screen().contains(" — "));
        // The editor reappears with all four typed values.
        assertEquals("125/82/70/note", values(shown("Новое измерение")));
        // The review dialog is shown again after recreation.
        awaitReview();
    }
}
