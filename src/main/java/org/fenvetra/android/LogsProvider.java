/*
 * Serves zip archives from the app cache's logs folder through read-only content URIs. file() maps
 * the URI's last path segment to a file in that folder, and openFile streams that file. query
 * reports the file's display name and size so a receiving app can label the share; insert, delete
 * and update change nothing.
 */
package org.fenvetra.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Отдаёт приватные zip-архивы логов по read-only content:// URI для шаринга. */
public class LogsProvider extends ContentProvider {
    static final String AUTHORITY = "org.fenvetra.android.logs";

    /**
     * Only a bare name ending in .zip is accepted, and rejecting slashes and ".." keeps the lookup
     * inside cache/logs. A rejected name and a name with no regular file behind it both throw
     * FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (name == null || name.contains("/") || name.contains("..")
                || !name.endsWith(".zip")) throw new FileNotFoundException();
        File f = new File(new File(getContext().getCacheDir(), "logs"), name);
        if (!f.isFile()) throw new FileNotFoundException(name);
        return f;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/zip"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        try {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) {
            // An unknown or rejected name returns null rather than an empty cursor.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
