package app.upload;

import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import c2.a_2;
import c2.j0_2;
import c2.p0_2;
import c2.s_2;

import java.io.File;
import java.io.FileNotFoundException;

import r2.m0_2;

public final class StagingUpload {

    public static final StagingUpload INSTANCE = new StagingUpload();

    private StagingUpload() {}

    /**
     * A Uri passing m0_2.V with a non-null path is staged as a plain File. A null path falls
     * through to the m0_2.S check.
     */
    public static final j0_2 stageUri(a_2 accessToken, Uri imageUri, j0_2.b_2 callback) throws FileNotFoundException {
        String imagePath = imageUri.getPath();

        if (m0_2.V(imageUri) && imagePath != null) {
            return stageFile(accessToken, new File(imagePath), callback);
        }
        // Anything failing S is rejected with s_2 before any request is built.
        if (!m0_2.S(imageUri)) {
            throw new s_2("The image Uri must be either a file:// or content:// Uri");
        }

        // Both paths send one entry under key "file" with MIME type image/png, as a POST to
        // me/staging_resources.
        j0_2.g_2<Uri> resource = new j0_2.g_2<Uri>(imageUri, "image/png");
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("file", resource);
        return new j0_2(accessToken, "me/staging_resources", bundle,
                p0_2.POST, callback);
    }

    public static final j0_2 stageFile(a_2 accessToken, File file, j0_2.b_2 callback)
            throws FileNotFoundException {
        // Opened read-only. FileNotFoundException propagates before the request exists.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        j0_2.g_2<ParcelFileDescriptor> resource = new j0_2.g_2<ParcelFileDescriptor>(pfd, "image/png");
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("file", resource);
        return new j0_2(accessToken, "me/staging_resources", bundle,
                p0_2.POST, callback);
    }
}
