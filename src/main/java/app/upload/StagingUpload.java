/*
 * Builds Graph API POST requests to me/staging_resources that upload one image as the "file"
 * parameter, labelled image/png. The requests are built but not sent. stageUri accepts a file Uri,
 * which it opens through stageFile, or a content Uri, which it wraps as it is. Callers must
 * execute the returned request, and its callback receives the response.
 */
package app.upload;

import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.io.File;
import java.io.FileNotFoundException;

import com.facebook.internal.Utility;

public final class StagingUpload {

    /**
     * Both methods are static; the private constructor makes INSTANCE the only instance.
     */
    public static final StagingUpload INSTANCE = new StagingUpload();

    private StagingUpload() {}

    /**
     * A Uri passing Utility.isFileUri with a non-null path is staged as a plain File. A null path falls
     * through to the Utility.isContentUri check.
     */
    public static final GraphRequest stageUri(AccessToken accessToken, Uri imageUri, GraphRequest.Callback callback) throws FileNotFoundException {
        // Can be null for some Uris, which is why the file branch also checks the path.
        String imagePath = imageUri.getPath();

        if (Utility.isFileUri(imageUri) && imagePath != null) {
            return stageFile(accessToken, new File(imagePath), callback);
        }
        // Anything failing isContentUri is rejected with FacebookException before any request is built.
        if (!Utility.isContentUri(imageUri)) {
            throw new FacebookException("The image Uri must be either a file:// or content:// Uri");
        }

        // The content Uri itself goes into the bundle; it is not opened here.
        GraphRequest.ParcelableResourceWithMimeType<Uri> resource = new GraphRequest.ParcelableResourceWithMimeType<Uri>(imageUri, "image/png");
        // Sized for one entry, since "file" is the only parameter sent.
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("file", resource);
        return new GraphRequest(accessToken, "me/staging_resources", bundle,
                HttpMethod.POST, callback);
    }

    public static final GraphRequest stageFile(AccessToken accessToken, File file, GraphRequest.Callback callback)
            throws FileNotFoundException {
        // Throws FileNotFoundException for a file that cannot be opened, before any request is
        // built. The descriptor is opened read-only.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // The MIME type is image/png whatever the file actually contains.
        GraphRequest.ParcelableResourceWithMimeType<ParcelFileDescriptor> resource = new GraphRequest.ParcelableResourceWithMimeType<ParcelFileDescriptor>(pfd, "image/png");
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("file", resource);
        return new GraphRequest(accessToken, "me/staging_resources", bundle,
                HttpMethod.POST, callback);
    }
}
