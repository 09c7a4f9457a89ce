/*
 * Provides a shared activity base that gives subclasses dialogs, toasts, snackbars, a loading
 * dialog, toolbar and title handling, and a runtime permission flow. The dialog, toast, snackbar
 * and loading-dialog calls all run through runOnSafeUiThread, which checks the isFinished flag
 * that onCreate clears and onDestroy sets, so UI requested before creation or after destruction is
 * dropped. The many alert, toast and snackbar overloads resolve string resources and default
 * durations, then hand off to one worker method each. Permission requests show an explanation
 * dialog first, and a denial reported to onRequestPermissionsResult leads to a second dialog
 * offering the app's system settings page.
 */
package com.garrolix.libs.android.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.garrolix.libs.android.common.widgets.IconTextView;

import app.dialogs.LoadingDialog;
import app.resources.AppBase;
import app.resources.ResColor;
import app.resources.ResDimen;
import app.resources.ResId;
import app.resources.ResLayout;
import app.resources.ResString;

import resources.ResType;

import helpers.ApkHelper;

import callbacks.ToastCapable;

import utils.StringUtils;

public class BaseActivity extends AppCompatActivity implements ToastCapable
{
    /**
     * Request code used by both requestPermission helpers; onRequestPermissionsResult reacts only
     * to results carrying this code.
     */
    public static final int REQUEST_CODE_PERMISSION = 1001;

    /**
     * Starts true so runOnSafeUiThread ignores calls made before onCreate; onCreate clears it and
     * onDestroy sets it again before anything is torn down.
     */
    protected boolean isFinished = true;

    /**
     * Custom title view, looked up lazily by setTitle; it stays null when the layout has no
     * title_text view, and in that case the lookup is repeated on every setTitle call.
     */
    protected TextView tv_title = null;
    /**
     * Set only by initToolbar; setTitle falls back to it when no custom title view exists.
     */
    protected Toolbar toolbar = null;

    /**
     * Created in onCreate and dismissed in onDestroy; showProgressDialog and hideProgressDialog
     * reuse this one instance.
     */
    private LoadingDialog loadingDialog = null;

    /**
     * Looks a resource up by name at runtime, using the enum constant's name as the resource type,
     * e.g. ResType.id with "snackbar_text" searches ids in this app's package;
     * Resources.getIdentifier returns 0 when nothing matches.
     */
    public static int getResourceId(Context context, ResType type, String name)
    {
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }

    /**
     * Inverts ApkHelper.hasPermission, so true means the permission is missing.
     */
    public static boolean notPermission(Context context, String permission)
    {
        return !ApkHelper.hasPermission(context, permission);
    }

    /**
     * Shows an explanation dialog whose message embeds text; only its positive button triggers the
     * system permission prompt, and the answer comes back to onRequestPermissionsResult under
     * REQUEST_CODE_PERMISSION. The cancel button has no listener and just closes the dialog.
     */
    public static void requestPermission(BaseActivity context, String permission, String text)
    {
        String tip = context.getString(ResString.permission_request_title);
        String desc = context.getString(ResString.permission_request_message, text);
        String set = context.getString(ResString.go_to_settings);
        String cancel = context.getString(ResString.cancel);

        context.alert(tip, desc, set, (d, s) -> ActivityCompat.requestPermissions(context, new String[]{permission}, REQUEST_CODE_PERMISSION), cancel);
    }

    /**
     * Same flow as requestPermission, but all the given permissions are asked for in one system
     * prompt.
     */
    public static void requestPermissions(BaseActivity context, String[] permissions, String text)
    {
        String tip = context.getString(ResString.permission_request_title);
        String desc = context.getString(ResString.permission_request_message, text);
        String set = context.getString(ResString.go_to_settings);
        String cancel = context.getString(ResString.cancel);

        context.alert(tip, desc, set, (d, s) -> ActivityCompat.requestPermissions(context, permissions, REQUEST_CODE_PERMISSION), cancel);
    }

    /**
     * The resource-id overloads resolve each string with getString and hand off to the matching
     * String overload; every path ends in the six-argument alert.
     */
    public void alert(@StringRes int title, @StringRes int msg, @StringRes int ok)
    {
        alert(getString(title), getString(msg), getString(ok), null);
    }

    public void alert(@StringRes int title, @StringRes int msg, @StringRes int ok, DialogInterface.OnClickListener onOkListener)
    {
        alert(getString(title), getString(msg), getString(ok), onOkListener, null);
    }

    public void alert(@StringRes int title, @StringRes int msg, @StringRes int ok, DialogInterface.OnClickListener onOkListener, @StringRes int cancel)
    {
        alert(getString(title), getString(msg), getString(ok), onOkListener, getString(cancel), null);
    }

    public void alert(@StringRes int title, @StringRes int msg, @StringRes int ok, DialogInterface.OnClickListener onOkListener, @StringRes int cancel, DialogInterface.OnClickListener onCancelListener)
    {
        alert(getString(title), getString(msg), getString(ok), onOkListener, getString(cancel), onCancelListener);
    }

    @Override
    public void alert(String title, String msg, String ok)
    {
        alert(title, msg, ok, null);
    }

    public void alert(String title, String msg, String ok, DialogInterface.OnClickListener onOkListener)
    {
        alert(title, msg, ok, onOkListener, null);
    }

    public void alert(String title, String msg, String ok, DialogInterface.OnClickListener onOkListener, String cancel)
    {
        alert(title, msg, ok, onOkListener, cancel, null);
    }

    /**
     * Builds and shows the dialog on the UI thread. Title, message and each button are added only
     * when their text is non-empty, so passing null for cancel gives a single-button dialog; a
     * null listener still lets its button close the dialog.
     */
    public void alert(final String title, final String msg, final String ok, final DialogInterface.OnClickListener onOkListener, final String cancel, final DialogInterface.OnClickListener onCancelListener)
    {
        runOnSafeUiThread(() -> {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            if (!StringUtils.isEmpty(title))
                builder.setTitle(title);

            if (!StringUtils.isEmpty(msg))
                builder.setMessage(msg);

            if (!StringUtils.isEmpty(ok))
                builder.setPositiveButton(ok, onOkListener);

            if (!StringUtils.isEmpty(cancel))
                builder.setNegativeButton(cancel, onCancelListener);

            AlertDialog dialog = builder.create();
            // The back key and touches outside cannot dismiss it, so the dialog closes only
            // through its buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        });
    }

    /**
     * The cast is unchecked, so if the Application is not a T the ClassCastException appears where
     * the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends AppBase> T getApp()
    {
        return (T) getApplication();
    }

    /**
     * Generic findViewById so callers need no cast; returns null when the id is not in the current
     * layout.
     */
    public <T extends View> T getView(int id)
    {
        return findViewById(id);
    }

    public <T extends View> T getView(View view, int id)
    {
        return view.findViewById(id);
    }

    @Override
    public void hideProgressDialog()
    {
        runOnSafeUiThread(loadingDialog::dismiss);
    }

    /**
     * Must run after setContentView because it finds the toolbar in the inflated layout. The empty
     * title keeps the action bar from showing the activity label, leaving titles to setTitle, and
     * the up arrow is routed to onNavigationBackClick, so a subclass override of onBackPressed (as
     * in WebViewActivity) also applies to it.
     */
    protected void initToolbar()
    {
        // 使用自定义标题
        toolbar = getView(ResId.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onNavigationBackClick());
    }

    public boolean notPermission(String permission)
    {
        return notPermission(this, permission);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The dialog exists from here on, and clearing isFinished afterwards enables
        // runOnSafeUiThread.
        loadingDialog = new LoadingDialog(this);
        isFinished = false;
    }

    @Override
    protected void onDestroy()
    {
        // Set before dismissing so runnables already queued by runOnSafeUiThread are skipped when
        // they run.
        isFinished = true;
        loadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Hook for the toolbar's up arrow; by default it performs the back action.
     */
    protected void onNavigationBackClick()
    {
        onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry of grantResults is examined; an empty array, as delivered when the
        // request is interrupted, shows nothing.
        if (requestCode == REQUEST_CODE_PERMISSION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
            {
                // The positive button opens this app's details page in system settings, with the
                // data URI built as package:<this app's package name>.
                alert(ResString.permission_denied_title, ResString.permission_denied_message, ResString.go_to_settings, (d, s) -> {
                    try
                    {
                        Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(localIntent);
                    }
                    catch (Exception e)
                    {
                        // If the settings screen cannot be launched, the stack trace is printed
                        // and an error dialog is shown instead.
                        e.printStackTrace();
                        alert(ResString.error, ResString.open_settings_failed, ResString.close);
                    }
                }, ResString.close);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    public void requestPermission(String permission, String text)
    {
        requestPermission(this, permission, text);
    }

    /**
     * Runs the task on the UI thread only while the activity is alive. isFinished is checked
     * before posting and again when the task runs, because the activity may be destroyed in
     * between; when already on the UI thread, runOnUiThread runs the task at once instead of
     * queueing it.
     */
    public void runOnSafeUiThread(Runnable runnable)
    {
        if (!isFinished)
            runOnUiThread(() -> {
                if (!isFinished)
                    runnable.run();
            });
    }

    protected void setImmersiveTitleBar()
    {
        // A translucent status bar lets the layout draw behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @Override
    public void setTitle(int titleId)
    {
        setTitle(getString(titleId));
    }

    /**
     * Uses the first available target: a title_text view in the layout, then the toolbar set up by
     * initToolbar, then the default activity title.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        if (tv_title == null)
            tv_title = getView(ResId.title_text);

        if (tv_title != null)
        {
            tv_title.setText(title);
        }
        else if (toolbar != null)
        {
            toolbar.setTitle(title);
        }
        else
        {
            super.setTitle(title);
        }
    }

    @Override
    public void showProgressDialog()
    {
        showProgressDialog(ResString.loading);
    }

    @Override
    public void showProgressDialog(int stringId)
    {
        showProgressDialog(getString(stringId));
    }

    /**
     * The message is set again before each show, so one dialog instance serves every message.
     */
    public void showProgressDialog(String message)
    {
        runOnSafeUiThread(() -> {
            loadingDialog.setMessage(message);
            loadingDialog.show();
        });
    }

    @Override
    public void toast(int stringId)
    {
        toast(stringId, Toast.LENGTH_LONG);
    }

    public void toast(int stringId, int duration)
    {
        toast(getString(stringId), duration);
    }

    public void toast(String msg)
    {
        toast(msg, Toast.LENGTH_LONG);
    }

    /**
     * Plain toasts go through toastInfo, so they carry the info icon.
     */
    public void toast(String msg, int duration)
    {
        toastInfo(msg, duration);
    }

    /**
     * Builds a custom toast centered on screen, its view sized to a square of toast_size pixels,
     * with the icon string in an IconTextView and the message in a TextView.
     */
    public void toast(String icon, String msg, int duration)
    {
        runOnSafeUiThread(() -> {
            Toast toast = new Toast(getApplicationContext());
            View mask = LayoutInflater.from(this).inflate(ResLayout.layout_toast, null);
            int size = getResources().getDimensionPixelSize(ResDimen.toast_size);
            mask.setLayoutParams(new ViewGroup.LayoutParams(size, size));

            IconTextView iv = mask.findViewById(ResId.icon_text);
            TextView tv = mask.findViewById(ResId.message_text);
            iv.setText(icon);
            tv.setText(msg);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(mask);
            toast.setDuration(duration);
            toast.show();
        });
    }

    /**
     * Each toastError, toastInfo, toastSuccess and toastWarning family defaults to LENGTH_LONG and
     * differs only in the icon string it passes to the three-argument toast.
     */
    public void toastError(int stringId)
    {
        toastError(stringId, Toast.LENGTH_LONG);
    }

    public void toastError(int stringId, int duration)
    {
        toastError(getString(stringId), duration);
    }

    public void toastError(String msg)
    {
        toastError(msg, Toast.LENGTH_LONG);
    }

    public void toastError(String msg, int duration)
    {
        toast(getString(ResString.icon_error), msg, duration);
    }

    public void toastInfo(int stringId)
    {
        toastInfo(stringId, Toast.LENGTH_LONG);
    }

    public void toastInfo(int stringId, int duration)
    {
        toastInfo(getString(stringId), duration);
    }

    public void toastInfo(String msg)
    {
        toastInfo(msg, Toast.LENGTH_LONG);
    }

    public void toastInfo(String msg, int duration)
    {
        toast(getString(ResString.icon_info), msg, duration);
    }

    public void toastSnack(View view, @StringRes int stringId)
    {
        toastSnack(view, stringId, Snackbar.LENGTH_LONG);
    }

    public void toastSnack(View view, @StringRes int stringId, int duration)
    {
        toastSnack(view, getString(stringId), duration);
    }

    public void toastSnack(View view, String msg)
    {
        toastSnack(view, msg, Snackbar.LENGTH_LONG);
    }

    public void toastSnack(View view, String msg, int duration)
    {
        toastSnack(view, msg, duration, null, null);
    }

    /**
     * Picks the anchor in order: the given view, the activity's content view, then the window's
     * decor view. The Material library's snackbar_text view is found by name through
     * getResourceId, allowed up to five lines and recolored, and the background is replaced; an
     * action button is added only when the action text is non-empty.
     */
    public void toastSnack(View view, String msg, int duration, String action, View.OnClickListener onActionClickListener)
    {
        runOnSafeUiThread(() -> {
            final View v = view == null ? getView(android.R.id.content) : view;
            final View vv = v == null ? getWindow().getDecorView() : v;
            Snackbar snack = Snackbar.make(vv, msg, duration);
            View mask = snack.getView();
            TextView tv = mask.findViewById(getResourceId(this, ResType.id, "snackbar_text"));
            tv.setMaxLines(5);
            tv.setTextColor(getResources().getColor(ResColor.snackbar_text));//设置字体颜色
            mask.setBackgroundResource(ResColor.snackbar_background);
            if (StringUtils.isNotEmpty(action))
                snack.setAction(action, onActionClickListener);
            snack.show();
        });
    }

    public void toastSnackAction(View view, @StringRes int stringId, @StringRes int actionStringId)
    {
        toastSnackAction(view, stringId, actionStringId, null);
    }

    public void toastSnackAction(View view, @StringRes int stringId, @StringRes int actionStringId, View.OnClickListener onActionClickListener)
    {
        toastSnackAction(view, getString(stringId), getString(actionStringId), onActionClickListener);
    }

    public void toastSnackAction(View view, String msg, String action)
    {
        toastSnackAction(view, msg, action, null);
    }

    public void toastSnackAction(View view, String msg, String action, View.OnClickListener onActionClickListener)
    {
        // The indefinite duration keeps the snackbar on screen until its action is tapped or it is
        // dismissed another way.
        toastSnack(view, msg, Snackbar.LENGTH_INDEFINITE, action, onActionClickListener);
    }

    @Override
    public void toastSuccess(int stringId)
    {
        toastSuccess(stringId, Toast.LENGTH_LONG);
    }

    public void toastSuccess(int stringId, int duration)
    {
        toastSuccess(getString(stringId), duration);
    }

    public void toastSuccess(String msg)
    {
        toastSuccess(msg, Toast.LENGTH_LONG);
    }

    public void toastSuccess(String msg, int duration)
    {
        toast(getString(ResString.icon_success), msg, duration);
    }

    public void toastWarning(int stringId)
    {
        toastWarning(stringId, Toast.LENGTH_LONG);
    }

    public void toastWarning(int stringId, int duration)
    {
        toastWarning(getString(stringId), duration);
    }

    public void toastWarning(String msg)
    {
        toastWarning(msg, Toast.LENGTH_LONG);
    }

    public void toastWarning(String msg, int duration)
    {
        toast(getString(ResString.icon_warning), msg, duration);
    }
}
