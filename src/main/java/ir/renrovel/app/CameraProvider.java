package ir.renrovel.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/** Content URIs for camera capture files kept in the cache directory. */
public final class CameraProvider extends ContentProvider {
    static final String AUTHORITY = "ir.renrovel.app.camera";

    /**
     * The folder is created on every call, and the mkdirs result is ignored, so a folder that
     * already exists is not an error.
     */
    static File directory(Context context) {
        File out = new File(context.getCacheDir(), "capture");
        //noinspection ResultOfMethodCallIgnored
        out.mkdirs(); return out;
    }
    /**
     * createNewFile returns false when the name already exists, which is turned into an
     * IOException.
     */
    static Uri create(Context context) throws IOException {
        String name = "photo_" + UUID.randomUUID() + ".jpg";
        if (!new File(directory(context), name).createNewFile())
            throw new IOException("آماده\u200cسازی دوربین انجام نشد.");
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY).appendPath(name).build();
    }
    /**
     * Accepts only this scheme and authority, one path segment, and a name of 36 hex or hyphen
     * characters (the length of a UUID string) wrapped as create writes it. It throws when the
     * file is absent.
     */
    static File resolve(Context context, Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || !AUTHORITY.equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1 || name == null
                || !name.matches("photo_[a-f0-9-]{36}\\.jpg"))
            throw new FileNotFoundException("Invalid camera URI");
        File file = new File(directory(context), name);
        if (!file.isFile()) throw new FileNotFoundException("Camera file missing");
        return file;
    }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    /**
     * The mode string (for example "r" or "w") is parsed as given, and an invalid URI surfaces as
     * FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(resolve(getContext(), uri), ParcelFileDescriptor.parseMode(mode));
    }
    /**
     * A null projection defaults to the display name and size. Any other requested column is left
     * null, and the cursor holds one row. An invalid or missing file returns null rather than
     * throwing.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        try {
            File file = resolve(getContext(), uri);
            if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                    values[i] = file.getName();
                else if (OpenableColumns.SIZE.equals(projection[i]))
                    values[i] = file.length();
            }
            cursor.addRow(values); return cursor;
        } catch (FileNotFoundException ignored) { return null; }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
