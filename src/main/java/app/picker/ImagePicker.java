/*
 * Starts the album picker activity with a file limit and an extension filter, and passes the URIs
 * it returns to an ImageCallback. It also owns a FilePicker with this object registered as its
 * callback. onActivityResult forwards every result to that FilePicker first, so its outcomes reach
 * the same ImageCallback through onPicked. Each pick stores a random request code, and URIs are
 * reported only for a result with that code and a true KEY_IS_PICK_FILE_FLAG extra.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garrolix.libs.android.common.imagepicker.activity.AlbumPickerActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import pickerbase.PickerActivity;

import utils.FileUtils;

public class ImagePicker implements FilePicker.FileCallback {
    private static final Random random = new Random();

    public interface ImageCallback {
        void onPicked(boolean ok, boolean folderMode, List<Uri> uris);
    }

    private FilePicker filePicker = null;

    private static int nextRequestCode() {
        return random.nextInt(65535);
    }

    private int requestCode = -1;
    private ImageCallback callback = null;
    private Context context = null;

    public ImagePicker() {
        filePicker = new FilePicker();
        filePicker.setCallback(this);
    }

    /**
     * Every pick method starts this class, so overriding it changes which picker activity is used.
     */
    public Class<? extends PickerActivity> getActivityClass() {
        return AlbumPickerActivity.class;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before the request-code check so the FilePicker sees every result; its return value
        // is ignored, so this method's return covers only the album picker's request.
        filePicker.onActivityResult(requestCode, resultCode, data);
        if (requestCode != this.requestCode) {
            return false;
        }

        // Unlike FilePicker, a missing intent returns false even though the code matched.
        if (data == null) {
            if (callback != null) {
                callback.onPicked(false, false, null);
            }
            return false;
        }

        boolean pickFolder = data.getBooleanExtra("KEY_PICK_FOLDER", false);
        boolean isPickFilesFlag = data.getBooleanExtra("KEY_IS_PICK_FILE_FLAG", false);
        // Results without the file flag are reported as failures, with the folder flag read from
        // the extras.
        if (!isPickFilesFlag) {
            // 只处理选择文件的情况
            if (callback != null) {
                callback.onPicked(false, pickFolder, null);
            }
            return false;
        }

        // From here every outcome returns true, whether or not a callback is set; an OK result
        // with no URIs is reported as a failure.
        if (resultCode == Activity.RESULT_OK) {
            List<Uri> uris = PickerActivity.getPickedUris(data);
            if (uris != null && uris.size() > 0) {
                if (callback != null) {
                    callback.onPicked(true, pickFolder, uris);
                }
            } else {
                if (callback != null) {
                    callback.onPicked(false, pickFolder, null);
                    return true;
                }
            }
        } else {
            if (callback != null) {
                callback.onPicked(false, pickFolder, null);
                return true;
            }
        }

        return true;
    }

    @Override
    public void onPicked(boolean ok, boolean folderMode, List<Uri> uris) {
        if (callback != null) {
            callback.onPicked(ok, folderMode, uris);
        }
    }

    /**
     * Filters by FileUtils.DEFAULT_EXTENSIONS.
     */
    public void pickImages(Activity activity, int count) {
        pickImages(activity, count, FileUtils.DEFAULT_EXTENSIONS);
    }

    public void pickImages(Activity activity, int count, Set<String> extensions) {
        pickImages(activity, count, extensions, null, null);
    }

    /**
     * The extension set goes out as a String array extra; a null set throws NullPointerException,
     * and the deep-search root and exclude paths may be null.
     */
    public void pickImages(Activity activity, int count, Set<String> extensions, String deepRootPath, String[] deepExcludePaths) {
        this.context = activity.getApplicationContext();
        Intent intent = new Intent(activity, getActivityClass());
        intent.putExtra("KEY_REQUEST_MAX_FILES", count);
        intent.putExtra("KEY_EXTENTIONS", extensions.toArray(new String[0]));
        intent.putExtra("DEEP_SEARCH_ROOT_PATH", deepRootPath);
        intent.putExtra("DEEP_SEARCH_EXCLUDE_PATHS", deepExcludePaths);

        requestCode = nextRequestCode();
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Merges the image, default and extra extension sets; the HashSet drops duplicates, and the
     * array follows the set's iteration order, not the order of insertion.
     */
    public void pickAllImages(Activity activity, int count) {
        Set<String> extensions = new HashSet<String>();

        extensions.addAll(FileUtils.IMAGE_EXTENSIONS);
        extensions.addAll(FileUtils.DEFAULT_EXTENSIONS);
        extensions.addAll(FileUtils.EXTRA_EXTENSIONS);

        pickImages(activity, count, extensions.toArray(new String[0]));
    }

    public void pickImages(Activity activity, int count, String[] extensions) {
        pickImages(activity, count, extensions, null, null);
    }

    /**
     * Same as the Set overload, but the array is passed through as it is.
     */
    public void pickImages(Activity activity, int count, String[] extensions, String deepRootPath, String[] deepExcludePaths) {
        this.context = activity.getApplicationContext();
        Intent intent = new Intent(activity, getActivityClass());
        intent.putExtra("KEY_REQUEST_MAX_FILES", count);
        intent.putExtra("KEY_EXTENTIONS", extensions);
        intent.putExtra("DEEP_SEARCH_ROOT_PATH", deepRootPath);
        intent.putExtra("DEEP_SEARCH_EXCLUDE_PATHS", deepExcludePaths);

        requestCode = nextRequestCode();
        activity.startActivityForResult(intent, requestCode);
    }

    public void setCallback(ImageCallback callback) {
        this.callback = callback;
    }
}
