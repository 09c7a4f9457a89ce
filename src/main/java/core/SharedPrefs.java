package core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's plain (not encrypted) preferences file.
 */
public class SharedPrefs {

    public static SharedPreferences getInstance(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_shared", Context.MODE_PRIVATE);
    }
}
