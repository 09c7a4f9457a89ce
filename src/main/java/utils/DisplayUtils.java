package utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * Density-independent pixels to pixels for this screen, rounded.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
