package common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Runs UI work on the main thread, now or after a delay, from any thread.
 */
public class Delayer {

    public static void postDelayed(Runnable task, int delayMillis) {
        main().postDelayed(task, delayMillis);
    }

    public static void showToast(Context context, String text, int duration) {
        main().post(() -> Toast.makeText(context, text, duration).show());
    }

    /**
     * A two-button alert; the listeners get the dialog and the button pressed.
     */
    public static void showDialog(Activity activity, String title, String message,
                                  String okText, DialogInterface.OnClickListener okListener,
                                  String cancelText, DialogInterface.OnClickListener cancelListener) {
        main().post(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .show());
    }

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }
}
