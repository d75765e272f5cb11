/*
 * Content provider exposing exactly one file, capture.jpg in the app cache, under the URI path
 * /capture.jpg. photo() maps the URI to that file and rejects every other path with
 * FileNotFoundException. openFile() opens it in the mode the client asks for, and query() reports
 * OpenableColumns metadata for it. Insert, delete and update are unsupported.
 */
package ru.garnotra.pressure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the single cached camera capture photo. */
public final class PhotoProvider extends ContentProvider {
    private File photo(Uri uri) throws FileNotFoundException {
        // Any other path, or a provider without a context, is reported as not found.
        if (!"/capture.jpg".equals(uri.getPath()) || getContext() == null) {
            throw new FileNotFoundException();
        }
        return new File(getContext().getCacheDir(), "capture.jpg");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // parseMode turns the client's mode string such as "r" or "rw" into the flags open needs.
        return ParcelFileDescriptor.open(photo(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Returns JPEG for every URI, including paths openFile and query would reject.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] arguments, String sortOrder) {
        try {
            File file = photo(uri);
            if (projection == null) {
                // A null projection means the client wants the default columns, so name and size
                // are supplied.
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Columns other than display name and size are left null in the single row.
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = "capture.jpg";
                else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException exception) {
            // Unknown paths yield a null cursor rather than an exception.
            return null;
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
