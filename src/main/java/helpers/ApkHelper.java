/*
 * Static calls with no shared state; each needs only the Context or Activity it is given.
 */
package helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.garrolix.vcompress.kit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import utils.FileUtils;

/**
 * Helpers around the app package and other apps: version, signature, permissions, opening links
 * and files, and publishing results to the shared media collections.
 */
public class ApkHelper {

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get an empty string, never null, when the package lookup fails.
            return "";
        }
    }

    /**
     * Hex MD5 (32 characters) over the bytes of the package's signing certificates. The account
     * code keys its token encryption with the last 8 characters.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // The digest runs over every certificate in order; with a null signature array it
            // covers zero bytes and still gives 32 characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (info.signatures != null) {
                for (Signature s : info.signatures) {
                    md.update(s.toByteArray());
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking with 0xff keeps each byte at 0..255 so it prints as two digits: byte -1
                // gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure reaches the caller unchecked; there is no fallback value.
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens a link in whatever app handles it (usually the browser).
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android refuses to start an activity from a non-Activity context without
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Lets the user pick an app to view the content, with read access granted to it.
     */
    public static void openWith(Activity activity, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Views a local file through the app's FileProvider (used for a downloaded apk).
     */
    public static void openFile(Context context, File file, String mimeType) {
        // FileProvider throws when the file lies outside the paths configured for this authority.
        Uri uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authorities), file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // NEW_TASK is always set because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Copies a video, audio or image file into the matching shared collection (Movies, Music or
     * Pictures) and returns its new content Uri, or null when that fails.
     */
    @SuppressWarnings("deprecation")
    public static Uri saveToGallery(Context context, File file) {
        String name = file.getName();
        Uri collection;
        String folder;
        // The type comes from the file name: audio is tested first, then image, and anything else
        // counts as video, so "clip.mkv" goes to Movies.
        if (FileUtils.isAudio(name)) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            folder = Environment.DIRECTORY_MUSIC;
        } else if (FileUtils.isImage(name)) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            folder = Environment.DIRECTORY_PICTURES;
        } else {
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            folder = Environment.DIRECTORY_MOVIES;
        }
        // The app's visible label becomes the subfolder, e.g. Movies/<label>/clip.mp4.
        String appFolder = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtils.getMimeType(file));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/" + appFolder);
            // IS_PENDING hides the new item from other apps until the copy below finishes and it
            // is cleared.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            // Before Android Q the file is copied into the public folder itself and its path is
            // registered through DATA.
            File dir = new File(Environment.getExternalStoragePublicDirectory(folder), appFolder);
            File dst = new File(dir, name);
            if (!FileUtils.copyFile(file, dst)) {
                return null;
            }
            values.put(MediaStore.MediaColumns.DATA, dst.getAbsolutePath());
            // A failed insert returns null here just as below.
            return context.getContentResolver().insert(collection, values);
        }

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed copy removes the pending row, so no partly written entry stays in the
            // collection.
            resolver.delete(uri, null, null);
            return null;
        }
        // Cleared so the update sends only IS_PENDING and not the name, type and path again.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again and returns early, so the caller can still see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
