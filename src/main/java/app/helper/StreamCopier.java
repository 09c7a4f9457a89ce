package app.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.media.item.MediaEntry;

/**
 * Reads and writes content behind Uris: stream copies with progress, metadata lookups and
 * truncation.
 */
public class StreamCopier {

    public interface CopyListener<I, O> {
        void onStart(I in, O out);

        void onFinish(boolean success, I in, O out);

        /**
         * len is the number of bytes copied so far, size the total the input announced at the start.
         */
        void onProgress(I in, O out, long len, long size);
    }

    /**
     * Copies in to out until the end of in; neither stream is closed. Returns false when reading
     * or writing fails.
     */
    public static <I extends InputStream, O extends OutputStream> boolean copy(I in, O out, CopyListener<I, O> listener) {
        listener.onStart(in, out);
        boolean success;
        try {
            long size = in.available();
            long len = 0;
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                len += n;
                listener.onProgress(in, out, len, size);
            }
            out.flush();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        listener.onFinish(success, in, out);
        return success;
    }

    /**
     * Empties the content behind the Uri; false when it cannot be opened for writing.
     */
    public static boolean truncate(Context context, Uri uri) {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            return out != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Name, size and modification time of the content behind a file or content Uri, or null when
     * nothing is found there.
     */
    public static MediaEntry queryEntry(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.exists()) {
                return null;
            }
            MediaEntry entry = new MediaEntry();
            entry.setUri(uri);
            entry.setDisplayName(file.getName());
            entry.setSize(file.length());
            entry.setModifiedTime(file.lastModified());
            return entry;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            MediaEntry entry = new MediaEntry();
            entry.setUri(uri);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0) {
                entry.setDisplayName(cursor.getString(nameIndex));
            }
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            if (sizeIndex >= 0) {
                entry.setSize(cursor.getLong(sizeIndex));
            }
            int timeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
            if (timeIndex >= 0) {
                entry.setModifiedTime(cursor.getLong(timeIndex));
            }
            return entry;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The document behind a document Uri, read as a tree when the Uri names one.
     */
    public static DocumentFile getDocument(Context context, Uri uri) {
        if (DocumentsContract.isTreeUri(uri)) {
            return DocumentFile.fromTreeUri(context, uri);
        }
        return DocumentFile.fromSingleUri(context, uri);
    }
}
