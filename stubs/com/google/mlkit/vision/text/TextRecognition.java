// Stand-in for ML Kit's on-device text recognition, whose engine ships as Android native
// libraries that a JVM can't load. The recognizer hands the bitmap's pixels to the tesseract
// command (Debian's tesseract-ocr) and returns the text it prints; the Task comes from the real
// play-services-tasks.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognition {
    private TextRecognition() {}

    /**
     * The options are ignored in this stub; ML Kit reads them, for instance an executor set
     * through their Builder.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        ExecutorService engine = Executors.newSingleThreadExecutor();
        return new TextRecognizer() {
            @Override public Task<Text> process(InputImage image) {
                // The pixels are copied now: the caller may recycle the bitmap once the task ends.
                Bitmap bitmap = image.getBitmapInternal();
                int width = bitmap.getWidth(), height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                TaskCompletionSource<Text> result = new TaskCompletionSource<>();
                engine.execute(() -> {
                    try {
                        result.setResult(new Text(tesseract(pixels, width, height)));
                    } catch (IOException | InterruptedException exception) {
                        result.setException(new MlKitException("Text recognition failed",
                                MlKitException.UNAVAILABLE, exception));
                    }
                });
                return result.getTask();
            }

            @Override public void close() { engine.shutdown(); }
        };
    }

    /** Sends the image as a binary PPM on standard input and reads the text from standard output. */
    private static String tesseract(int[] pixels, int width, int height)
            throws IOException, InterruptedException {
        // Unlike ML Kit, recognition here needs a tesseract executable found on the PATH; without
        // it, start throws IOException and the task fails with an MlKitException.
        Process process = new ProcessBuilder("tesseract", "stdin", "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            byte[] rgb = new byte[pixels.length * 3];
            for (int i = 0; i < pixels.length; i++) {
                rgb[i * 3] = (byte) (pixels[i] >> 16);
                rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
                rgb[i * 3 + 2] = (byte) pixels[i];
            }
            in.write(rgb);
        }
        String text;
        try (InputStream out = process.getInputStream()) {
            text = new String(out.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (process.waitFor() != 0) throw new IOException("tesseract exited with " + process.exitValue());
        return text.trim();
    }
}
