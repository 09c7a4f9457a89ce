package pickerbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garrolix.libs.android.common.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the picker screens. A picker ends with the picked URIs in its result; getPickedUris
 * reads them back on the caller's side.
 */
public abstract class PickerActivity extends BaseActivity {
    public static final String KEY_PICKED_URIS = "KEY_PICKED_URIS";

    public static List<Uri> getPickedUris(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getParcelableArrayListExtra(KEY_PICKED_URIS);
    }

    /**
     * Ends the screen with RESULT_OK and the picked URIs, flagged as a pick of files.
     */
    protected void finishWithPickedUris(List<Uri> uris) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(KEY_PICKED_URIS, new ArrayList<>(uris));
        data.putExtra("KEY_IS_PICK_FILE_FLAG", true);
        data.putExtra("KEY_PICK_FOLDER", false);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
