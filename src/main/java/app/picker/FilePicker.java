/*
 * Opens the system document picker for files or a folder and turns the returned intent into a list
 * of URIs for a FileCallback. Each pick call stores its mode, limit and persist flag in fields,
 * draws a random request code and starts the picker. onActivityResult then handles only results
 * carrying that code, so the host activity must pass its results to this instance. In folder mode
 * with a callback set, the chosen tree URI is saved to SharedPrefs and offered as the start
 * location of the next folder pick.
 */
package app.picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import logging.Logger;
import core.SharedPrefs;

import utils.StringUtils;

public class FilePicker {
    private static final Logger log = Logger.getLogger(FilePicker.class);
    /**
     * Shared by all instances; nextInt(65535) yields codes from 0 to 65534.
     */
    private static final Random random = new Random();

    public interface FileCallback {
        void onPicked(boolean ok, boolean folderMode, List<Uri> uris);
    }

    private static int nextRequestCode() {
        return random.nextInt(65535);
    }

    /**
     * Never produced by nextRequestCode, so no result matches before the first pick.
     */
    private int requestCode = -1;
    private FileCallback callback = null;
    private Context context = null;
    private boolean folderMode = false;
    private boolean persistable = false;

    /**
     * Zero or less means no limit when results are trimmed.
     */
    private int maxCount = -1;

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other codes return false, so the host can route them elsewhere.
        if (requestCode != this.requestCode) {
            return false;
        }

        // A missing intent counts as a failed pick but is still claimed with true.
        if (data == null) {
            if (callback != null) {
                callback.onPicked(false, folderMode, null);
            }
            return true;
        }

        if (resultCode == Activity.RESULT_OK) {
            List<Uri> uris = new ArrayList<>();
            // Both the single-result data and the ClipData items are collected, in that order,
            // skipping a URI that is already in the list.
            if (data.getData() != null) {
                uris.add(data.getData());
            }

            ClipData clipData = data.getClipData();
            if (clipData != null && clipData.getItemCount() > 0) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    if (!uris.contains(item.getUri())) {
                        uris.add(item.getUri());
                    }
                }
            }

            // An OK result with no URIs reports failure and returns false, unlike the other
            // outcomes for this request code.
            if (uris.size() <= 0) {
                if (callback != null) {
                    callback.onPicked(false, folderMode, null);
                }
                return false;
            }

            // Trims from the end, so the single-result URI, added first, is kept; for example, 5
            // URIs with maxCount 3 keep the first 3.
            while (maxCount > 0 && uris.size() > maxCount) {
                uris.remove(uris.size() - 1);
            }

            // Takes read and write persistable permission for each kept URI before the callback
            // sees them; the pick methods ask for the persistable grant under the same flag.
            if (persistable) {
                for (int i = 0; i < uris.size(); i++) {
                    Uri uri = uris.get(i);
                    // 持久化权限
                    context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }

            if (callback != null) {
                callback.onPicked(true, folderMode, uris);

                // The first URI is the chosen tree, stored under the key that
                // pickFolderPersistable reads back.
                if (folderMode) {
                    // 文件夹 需要保存到磁盘
                    SharedPrefs.getInstance(context.getApplicationContext()).edit().putString("LIB_COMMON_INIT_DIR_URI", uris.get(0).toString()).apply();
                }
            }
        } else {
            if (callback != null) {
                callback.onPicked(false, folderMode, null);
            }
        }

        return true;
    }

    public void pickFiles(Activity activity, String[] mimeTypes, int maxCount) {
        pickFilesPersistable(activity, mimeTypes, maxCount, false);
    }

    /**
     * Stores the application context, mode and limit for onActivityResult, then opens
     * ACTION_OPEN_DOCUMENT for all types, narrowed by EXTRA_MIME_TYPES when types are given.
     */
    public void pickFilesPersistable(Activity activity, String[] mimeTypes, int maxCount, boolean persistable) {
        this.maxCount = maxCount;
        this.persistable = persistable;
        folderMode = false;
        context = activity.getApplicationContext();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

        // A new code is drawn for each pick, and onActivityResult compares results only against
        // the latest one.
        requestCode = nextRequestCode();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (persistable) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        // Multiple selection is allowed for every maxCount except 1, including 0 and negative
        // values, which are treated as no limit.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount != 1);

        intent.setType("*/*");
        if (mimeTypes != null && mimeTypes.length > 0) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    public void pickFolder(Activity activity) {
        pickFolder(activity, null);
    }

    public void pickFolder(Activity activity, Uri initUri) {
        pickFolderPersistable(activity, initUri, false);
    }

    /**
     * Keeps the activity itself as context, unlike file picks, which keep the application context.
     */
    public void pickFolderPersistable(Activity activity, Uri initUri, boolean persistable) {
        this.maxCount = 1;
        folderMode = true;
        this.persistable = persistable;
        context = activity;
        int sdkVersion = Build.VERSION.SDK_INT;

        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // The initial location is set only on API 26 and later. With no initUri, the last saved
        // folder is used, and a parse exception just leaves it unset.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            if (initUri == null) {
                String uriStr = SharedPrefs.getInstance(context).getString("LIB_COMMON_INIT_DIR_URI", null);
                if (StringUtils.isNotEmpty(uriStr)) {
                    try {
                        initUri = Uri.parse(uriStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (initUri != null) {
                intent.putExtra("android.provider.extra.INITIAL_URI", initUri);
            }
        }

        requestCode = nextRequestCode();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (persistable) {
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Without a callback, results are still claimed and permissions still taken, but nothing is
     * reported and no folder URI is saved.
     */
    public void setCallback(FileCallback callback) {
        this.callback = callback;
    }
}
