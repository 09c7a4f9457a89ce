package utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Tells apart the kinds of Uri the app receives: plain files, documents of the external storage
 * provider ("storage" Uris) and documents of any other provider.
 */
public class UriUtils {
    private static final String STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Progress of copying a Uri's content into a local file.
     */
    public interface Callback {
        void onStart(Uri uri, File file);

        void onProgress(Uri uri, File file, long readed, long total);

        void onFinish(boolean success, Uri uri, File file);
    }

    public static boolean isFileUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    public static boolean isStorageUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && STORAGE_AUTHORITY.equals(uri.getAuthority());
    }

    public static boolean isDocumentUri(Context context, Uri uri) {
        return uri != null && DocumentsContract.isDocumentUri(context, uri);
    }

    /**
     * The file-system path behind a Uri, or null when it has none: the path of a file Uri, the
     * primary-storage path of an external storage document, or the media store's data column.
     */
    public static String getPath(Context context, Uri uri) {
        if (isFileUri(uri)) {
            return uri.getPath();
        }
        if (isStorageUri(uri) && DocumentsContract.isDocumentUri(context, uri)) {
            String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("primary".equalsIgnoreCase(parts[0]) && parts.length == 2) {
                return Environment.getExternalStorageDirectory() + "/" + parts[1];
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            }
        }
        return null;
    }
}
