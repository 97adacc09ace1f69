/*
 * Replacement (stubs/lib) for AndroidX's FileProvider: content:// URIs for files in the app's data
 * folder, opened again through the content resolver.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves app data files as content URIs under the package name plus .fileprovider. Unlike
 * AndroidX, it takes no authority argument or paths configuration, and its query gives null
 * instead of a name-and-size cursor.
 */
public class FileProvider extends ContentProvider {
    /** The URI of an app file: the provider's authority and the file's path in the data folder. */
    public static Uri getUriForFile(Context context, File file) {
        String root = context.getDataDir().getAbsolutePath();
        String path = file.getAbsolutePath();
        if (!path.startsWith(root + "/")) {
            throw new IllegalArgumentException("Not an app file: " + path);
        }
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".fileprovider")
                .path(path.substring(root.length())).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getDataDir(), uri.getPath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPath().endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}
