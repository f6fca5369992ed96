/*
 * Shares bitmaps with other apps. create writes each bitmap as a JPEG with a random UUID name in a
 * cache subfolder and returns a content URI naming that file. openFile and query map such a URI
 * back to the file through resolve, which accepts only that exact shape. Access is read-only:
 * write modes and insert, update and delete are rejected.
 */
package ir.renrovel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Serves JPEGs written by create() read-only under the ir.renrovel.app.studio authority.
 */
public final class StudioShareProvider extends ContentProvider {
    /**
     * create and resolve both call this, so they use the same folder; it is created if it is
     * absent.
     */
    static File directory(Context context) { File folder = new File(context.getCacheDir(), "studio-share"); folder.mkdirs(); return folder; }

    static Uri create(Context context, Bitmap bitmap) throws IOException {
        File folder = directory(context);
        File[] old = folder.listFiles();
        // Before each new write, files whose lastModified is more than 24 hours (86,400,000 ms)
        // old are deleted.
        if (old != null) for (File file : old) if (file.isFile() && file.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000) file.delete();
        String name = UUID.randomUUID() + ".jpg"; File file = new File(folder, name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            // Compresses at quality 95. A false result from compress becomes an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) throw new IOException("اشتراک عکس آماده نشد.");
        }
        // The URI path is only the file name, which is the single segment that resolve checks for.
        return Uri.parse("content://ir.renrovel.app.studio/" + name);
    }

    static File resolve(Context context, Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // A URI is rejected unless its scheme is content, its authority matches, it has no query
        // or fragment, and it has exactly one path segment. That segment must be 36 lowercase hex
        // or hyphen characters plus .jpg, the form UUID.toString produces.
        if (!"content".equals(uri.getScheme()) || !"ir.renrovel.app.studio".equals(uri.getAuthority()) || uri.getQuery() != null || uri.getFragment() != null || uri.getPathSegments().size() != 1 || name == null || !name.matches("[a-f0-9-]{36}\\.jpg")) throw new FileNotFoundException();
        File folder = directory(context); File file = new File(folder, name);
        // Only files directly inside the share folder are served.
        try { if (!file.isFile() || !file.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile())) throw new FileNotFoundException(); return file; }
        catch (IOException exception) { throw new FileNotFoundException(); }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is served; "w", "rw" and similar modes fail.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(resolve(getContext(), uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // An invalid URI or a missing file returns a null cursor instead of throwing.
        try {
            File file = resolve(getContext(), uri);
            if (projection == null) projection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            MatrixCursor cursor = new MatrixCursor(projection); Object[] row = new Object[projection.length];
            // The display name is fixed whatever the UUID is. Requested columns other than name
            // and size are null.
            for (int i = 0; i < projection.length; i++) row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? "RenroVel-photo.jpg" : (OpenableColumns.SIZE.equals(projection[i]) ? Long.valueOf(file.length()) : null);
            cursor.addRow(row); return cursor;
        } catch (FileNotFoundException exception) { return null; }
    }
    /**
     * The provider cannot be modified through the resolver; each mutation throws.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
