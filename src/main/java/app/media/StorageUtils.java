/*
 * Reports free external storage in bytes and turns absolute paths into paths for display.
 */
package app.media;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.garrolix.vcompress.kit.R;

import utils.StringUtils;

public class StorageUtils {
    public static long getAvailableStorage() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Multiplies the blocks available to apps by the block size. For example, 1000 blocks of
        // 4096 bytes give 4,096,000 bytes.
        return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
    }

    public static String toDisplayPath(Context context, String path) {
        // Every occurrence of the external storage root is replaced with the R.string.sjcc text
        // before StringUtils.normalize runs.
        String newPath = path.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), context.getString(R.string.sjcc));
        return StringUtils.normalize(newPath);
    }
}
