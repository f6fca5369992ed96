/*
 * Exposes downloaded APKs read-only through content URIs named by a 64-character lowercase hex
 * checksum. uri builds such a URI, resolve maps it back into files/software-updates, and openFile
 * and query serve it as an APK. Every mutation throws.
 */
package ir.renrovel.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateProvider extends ContentProvider {
    /**
     * The checksum is inserted unchecked. Any value that is not 64 lowercase hex characters gives
     * a URI that resolve rejects.
     */
    static Uri uri(String checksum) { return Uri.parse("content://ir.renrovel.app.updates/" + checksum + ".apk"); }

    File resolve(Uri uri) throws FileNotFoundException {
        // getLastPathSegment is reached only after the one-segment check passes, so it is not null
        // when matches runs.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || !"ir.renrovel.app.updates".equals(uri.getAuthority()) || uri.getPathSegments().size() != 1 || uri.getQuery() != null || uri.getFragment() != null || !uri.getLastPathSegment().matches("[a-f0-9]{64}\\.apk")) throw new FileNotFoundException("Invalid update URI");
        File directory = new File(getContext().getFilesDir(), "software-updates"); File file = new File(directory, uri.getLastPathSegment());
        // Only files directly inside the updates folder are served.
        try { if (!file.isFile() || !file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())) throw new FileNotFoundException(); return file; }
        catch (IOException exception) { throw new FileNotFoundException(); }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sortOrder) {
        // An invalid URI or a missing file returns null. The display name is fixed, and unknown
        // columns are null.
        try {
            File file = resolve(uri); if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection); Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? "RenroVel-update.apk" : (OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(file.length()) : null);
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException exception) { return null; }
    }
    /**
     * Updates cannot be written, changed or deleted through the resolver.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
