/*
 * Turns an exception and its cause chain into a compact code string for OCR failures.
 */
package ru.garnotra.pressure;

import com.google.mlkit.common.MlKitException;

public final class OcrFailure {
    // Builds a short code from up to 8 levels of the cause chain.
    public static String code(Throwable failure) {
        String result = "OCR";
        Throwable current = failure;
        // Example: an MlKitException with code 13 wrapping an IOException gives
        // "OCR-13/MlKitException/IOException". The depth limit also ends cyclic cause chains, and
        // a null failure gives just "OCR".
        for (int depth = 0; current != null && depth < 8; depth++, current = current.getCause()) {
            if (current instanceof MlKitException) {
                result += "-" + ((MlKitException) current).getErrorCode();
            }
            result += "/" + current.getClass().getSimpleName().replaceAll("[^A-Za-z0-9_$]", "");
        }
        return result;
    }
}
