// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose real version reports
// to the ML Kit runtime that can't run here. Holds the bitmap for the TextRecognizer stand-in.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /** The app passes upright bitmaps only, so the rotation is not kept. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() { return bitmap; }
}
