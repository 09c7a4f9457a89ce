/*
 * Represents a single file by its Uri together with cached metadata (name, size, modified time,
 * etag) and operations that act on the underlying storage. clear, reload and rename go through
 * StreamCopier or DocumentFile and then update the cached fields, so the object mirrors storage
 * only after a successful call. isValid and isAccessible check existence without changing any
 * field.
 */
package app.media.item;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import app.helper.StreamCopier;
import utils.UriUtils;

public class MediaEntry {

    private String displayName;
    private Uri uri;
    private long size;
    private long modifiedTime;
    private String etag;

    /**
     * Overwrites every field, uri included, with another entry's values; reload uses it to take
     * over a freshly queried snapshot.
     */
    private void copyFrom(MediaEntry mediaEntry) {
        setUri(mediaEntry.getUri());
        setSize(mediaEntry.getSize());
        setModifiedTime(mediaEntry.getModifiedTime());
        setEtag(mediaEntry.getEtag());
        setDisplayName(mediaEntry.getDisplayName());
    }

    /**
     * Cached size and modified time change only when truncation succeeds; on failure the entry
     * keeps its previous values.
     */
    public boolean clear(Context context) {
        boolean res = StreamCopier.truncate(context, uri);
        if (res) {
            setSize(0);
            setModifiedTime(System.currentTimeMillis());
        }
        return res;
    }

    /**
     * When the query returns null the fields stay as they were and the method reports false.
     */
    public boolean reload(Context context) {
        MediaEntry mediaEntry = StreamCopier.queryEntry(context, uri);
        if (mediaEntry != null) {
            copyFrom(mediaEntry);
        }
        return mediaEntry != null;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public long getSize() {
        return size;
    }

    public String getEtag() {
        return etag;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Only URIs that UriUtils accepts as document URIs can be valid; file and other URIs return
     * false here.
     */
    public boolean isValid(Context context) {
        if (!UriUtils.isDocumentUri(context, uri)) {
            return false;
        }
        DocumentFile source = DocumentFile.fromSingleUri(context, uri);
        if (source == null) {
            return false;
        }
        return source.exists();
    }

    /**
     * A file URI counts as accessible only if it names an existing directory; every other URI
     * falls back to the document check in isValid.
     */
    public boolean isAccessible(Context context) {
        if (UriUtils.isFileUri(uri)) {
            File file = new File(uri.getPath());
            return file.exists() && file.isDirectory();
        }
        return isValid(context);
    }

    public boolean rename(Context context, String name) {
        DocumentFile source;
        // Picks how to open the target by URI kind; a URI matching none of the three leaves source
        // null, so the rename reports false.
        if (UriUtils.isFileUri(uri)) {
            source = DocumentFile.fromFile(new File(uri.getPath()));
        } else if (UriUtils.isStorageUri(uri)) {
            source = StreamCopier.getDocument(context, uri);
        } else if (UriUtils.isDocumentUri(context, uri)) {
            source = DocumentFile.fromSingleUri(context, uri);
        } else {
            source = null;
        }
        boolean renamed;
        try {
            renamed = source != null && source.renameTo(name);
        } catch (UnsupportedOperationException e) {
            // A single document (not read through a tree) can't be renamed.
            renamed = false;
        }
        // renameTo can give the document a new Uri, so uri is replaced before reload queries
        // metadata; reload's result is ignored and true is returned once renameTo succeeded.
        if (renamed) {
            uri = source.getUri();
            reload(context);
            return true;
        }
        return false;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
