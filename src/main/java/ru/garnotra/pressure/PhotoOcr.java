/*
 * Wraps on-device text recognition and seven-segment reading of photo bitmaps. process() starts ML
 * Kit Latin text recognition on a new recognizer and closes it once the returned task finishes.
 * segments() shrinks large bitmaps by a power of two and hands the raw ARGB pixels to
 * SevenSegmentReader. testImage() draws a synthetic labelled image for exercising recognition.
 */
package ru.garnotra.pressure;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

/** Runs ML Kit Latin text recognition and seven-segment reading on a bitmap. */
public final class PhotoOcr {
    public static Task<Text> process(Bitmap photo) {
        TextRecognizer recognizer;
        try {
            // Creating the client can throw; the failure is returned as a failed Task so callers
            // handle all errors through the task.
            recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        } catch (RuntimeException exception) {
            return Tasks.forException(exception);
        }
        try {
            // Rotation 0 is passed because PhotoCropView has already turned the bitmap upright.
            Task<Text> task = recognizer.process(InputImage.fromBitmap(photo, 0));
            // Runnable::run runs the close on whichever thread completes the task, so the
            // recognizer is released on success, failure or cancellation alike.
            task.addOnCompleteListener(Runnable::run,
                    completed -> recognizer.close());
            return task;
        } catch (RuntimeException exception) {
            // If process() throws synchronously no listener was attached, so the recognizer is
            // closed here.
            recognizer.close();
            return Tasks.forException(exception);
        }
    }

    public static Bitmap testImage() {
        // Fixed 900x700 white image with three black text lines at 200-pixel spacing.
        Bitmap photo = Bitmap.createBitmap(900, 700, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(Color.BLACK);
        ink.setTextSize(110f);
        canvas.drawText("SYS 120", 50, 150, ink);
        canvas.drawText("DIA 80", 50, 350, ink);
        canvas.drawText("PUL 70", 50, 550, ink);
        return photo;
    }

    /** Downscales the bitmap if needed and passes its pixels to the seven-segment reader. */
    public static int[] segments(Bitmap source) {
        int scale = 1;
        while (Math.max(source.getWidth(), source.getHeight()) / scale > 1100) scale *= 2;
        Bitmap scaled = scale == 1 ? source : Bitmap.createScaledBitmap(
                source, source.getWidth() / scale, source.getHeight() / scale, false);
        try {
            int width = scaled.getWidth(), height = scaled.getHeight();
            int[] pixels = new int[width * height];
            scaled.getPixels(pixels, 0, width, 0, 0, width, height);
            return SevenSegmentReader.read(pixels, width, height);
        } finally {
            // Only the scaled copy is recycled; the caller keeps ownership of source.
            if (scaled != source) scaled.recycle();
        }
    }
}
