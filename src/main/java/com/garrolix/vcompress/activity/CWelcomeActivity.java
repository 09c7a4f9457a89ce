/*
 * Launch screen that, once the presenter finishes its VIP check, imports a file handed to the app
 * through a share or view Intent before opening CMainActivity. Intent handling runs on a
 * background thread. It resolves a display name and size from the content resolver and copies the
 * stream into a new, non-colliding file in the app temp directory. While copying it posts
 * throttled status text to the UI thread. A dialog reports success or failure, and either button
 * continues to CMainActivity with an optional key taken from the share's title or text.
 */
package com.garrolix.vcompress.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolix.libs.android.plugins.activity.UserAgreementActivity;
import com.garrolix.vcompress.kit.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import presenter.LaunchPresenter;
import p5.WelcomePresenter;

import logging.Logger;
import utils.UriUtils;

import utils.FileUtils;
import app.utils.IoUtils;
import utils.StringUtils;
import v5.TextUtils;
import utils.ThreadUtils;

import storage.PathUtils;

public class CWelcomeActivity extends UserAgreementActivity implements UriUtils.Callback {
    private final static Logger LOG = Logger.getLogger(CWelcomeActivity.class);

    private ViewGroup rootLayout = null;
    private TextView statusText = null;
    private TextView copyrightText = null;
    private ImageView circleIcon = null;
    private ImageView logoIcon = null;

    @Override
    public ViewGroup getContainerView() {
        return rootLayout;
    }

    @Override
    public LaunchPresenter createPresenter() {
        return new WelcomePresenter(getApp(), this);
    }

    @Override
    public void onVipChecked() {
        // The import runs in the background because copying the stream can take a long time.
        // Without an Intent it goes straight to the main screen.
        Intent intent = getIntent();
        if (intent != null) {
            ThreadUtils.runInBackground(() -> {
                processIntent(intent);
            });
        } else {
            startMainActivity(null);
        }
    }

    @Override
    public void onProgress(Uri uri, File file, long readed, long total) {
        // Progress is shown as raw byte counts, for example "4096/10000".
        String str = StringUtils.format("%d/%d", readed, total);
        runOnSafeUiThread(() -> {
            showProgress(str);
        });
    }

    @Override
    public void onStart(Uri uri, File file) {
    }

    @Override
    public void onFinish(boolean success, Uri uri, File file) {
    }

    private void processIntent(Intent intent) {
        handleIntent(intent);
    }

    private void startMainActivity(String key) {
        Intent intent = new Intent(this, CMainActivity.class);
        // CLEAR_TOP plus finish() leaves CMainActivity as the next screen, with no welcome screen
        // behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The key is null unless a share Intent carried a title or text from which
        // TextUtils.extract produced something.
        intent.putExtra("KEU", key);
        startActivity(intent);
        finish();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String mimeType = intent.getType();
        // An Intent without an action has nothing to import.
        if (StringUtils.isEmpty(action)) {
            startMainActivity(null);
            return;
        }

        Uri uri = null;
        String name = null;
        // For a share, the extracted title (or the text when the title yields nothing) becomes the
        // key passed on to the main screen. It is not used as the file name.
        if (Intent.ACTION_SEND.equalsIgnoreCase(action)) {
            String intentSubject = intent.getStringExtra(Intent.EXTRA_TITLE);
            String intentText = intent.getStringExtra(Intent.EXTRA_TEXT);
            uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (StringUtils.isNotBlank(intentSubject)) {
                name = TextUtils.extract(intentSubject);
            }
            if (StringUtils.isEmpty(name) && StringUtils.isNotBlank(intentText)) {
                name = TextUtils.extract(intentText);
            }
        } else if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            // A view Intent carries the file in its data URI. Any other action leaves uri null, so
            // importUri just opens the main screen.
            uri = intent.getData();
        }

        importUri(uri, mimeType, name);
    }

    private void importUri(Uri uri, String mimeType, String key) {
        if (uri == null) {
            startMainActivity(key);
            return;
        }

        // The Intent's own type wins. The resolver's type is only a fallback, and it is lowercased
        // for the extension lookup below.
        if (StringUtils.isEmpty(mimeType)) {
            mimeType = getContentResolver().getType(uri);
        }

        if (StringUtils.isNotEmpty(mimeType)) {
            mimeType = mimeType.toLowerCase();
        }

        String name = null;
        // 100 MiB is used only as the percentage denominator when the provider reports no size.
        // For example, 50 MiB read shows 50.00%, and a larger file can pass 100%.
        long size = 100 * 1024 * 1024;

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read. Any exception while querying leaves name null and size
            // at its default.
            if (cursor != null && cursor.moveToNext()) {
                // 获取文件列的索引
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // 获取文件的实际显示名称
                name = cursor.getString(nameIndex);
                if (!cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closed after the try block, so the cursor is released whether or not the query threw.
        IoUtils.closeQuietly(cursor);

        if (StringUtils.isNotEmpty(name)) {
            // Keeps only the last path segment of the reported name. "." and ".." are dropped, so
            // the result cannot name the temp directory or its parent.
            name = new File(name).getName();
            if (".".equals(name) || "..".equals(name)) {
                name = null;
            }
        }

        // Second source for the name: the file name of the path that UriUtils resolves for the
        // URI.
        if (StringUtils.isEmpty(name)) {
            try {
                String path = UriUtils.getPath(getApp(), uri);
                if (StringUtils.isNotEmpty(path)) {
                    File file = new File(path);
                    name = file.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (StringUtils.isEmpty(name)) {
            name = "import_file";
        }

        // A name without a dot gets an extension derived from the MIME type, when one is known.
        if (!name.contains(".")) {
            if (StringUtils.isNotEmpty(mimeType)) {
                name = name + "." + FileUtils.getExtensionFromMimeType(mimeType);
            }
        }

        String dir = PathUtils.getTempDir(getApp());
        String fileSuffix = FileUtils.getSuffix(name);
        // The base is everything before the last dot. The suffix from FileUtils.getSuffix is
        // appended directly whenever the path or display name is built.
        String fileName = name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
        File dstFile = null;

        // Appends "_new" to the base until the path is free. For example, clip then clip_new then
        // clip_new_new, so an existing file is never overwritten.
        while (true) {
            dstFile = new File(dir + File.separator + fileName + fileSuffix);
            if (!dstFile.exists()) {
                break;
            }
            fileName = fileName + "_new";
        }

        String dialogTitle = null;
        String dialogMessage = null;
        boolean ok = false;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Timestamp used to throttle status updates during the copy.
            long scanTime = System.currentTimeMillis();
            inputStream = getContentResolver().openInputStream(uri);
            // The resolver can return null instead of throwing. That case becomes a failure with
            // its own message.
            if (inputStream == null) {
                dialogMessage = "open uri error";
            } else {
                outputStream = new FileOutputStream(dstFile.getAbsolutePath());

                // 循环读取（核心：避免一次性加载到内存）
                byte[] buffer = new byte[8192]; // 8KB缓冲区
                int bytesRead;
                long readed = 0;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead); // 写入目标文件
                    readed = readed + bytesRead;
                    long duration = System.currentTimeMillis() - scanTime;
                    // Posts at most one status update per 50 ms. The update shows the percent to
                    // two decimals, and the file name on the next line.
                    if (duration > 50) {
                        scanTime = System.currentTimeMillis();
                        String msg = getString(R.string.lib_common_zzdr, StringUtils.format("%.2f%%\n%s", Double.valueOf(readed * 100.0 / size), fileName + fileSuffix));
                        runOnSafeUiThread(() -> {
                            showStatus(msg);
                        });
                    }
                }
                dialogMessage = "未知错误";
                ok = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception's message becomes the detail shown in the failure dialog.
            dialogMessage = e.getMessage();
            ok = false;
        } finally {
            // Both streams are closed in finally, even if opening either one failed.
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(outputStream);
        }

        // Both outcomes continue to the main screen with the same key. Only the dialog text
        // differs.
        if (ok) {
            dialogTitle = getString(R.string.lib_plugins_wxts);
            dialogMessage = getString(R.string.wbwjdrcgts, fileName + fileSuffix);
            alert(dialogTitle, dialogMessage, getString(R.string.lib_common_qd), (dialog, which) -> {
                onImportAccepted(key, dialog, which);
            });
        } else {
            dialogTitle = getString(R.string.lib_common_wc);
            dialogMessage = getString(R.string.wbwjdrsbts, fileName + fileSuffix, dialogMessage);

            alert(dialogTitle, dialogMessage, getString(R.string.lib_common_qd), (dialog, which) -> {
                onImportRejected(key, dialog, which);
            });
        }
    }

    private void onImportAccepted(String key, DialogInterface dialog, int which) {
        startMainActivity(key);
    }

    private void onImportRejected(String key, DialogInterface dialog, int which) {
        startMainActivity(key);
    }

    private void showStatus(String msg) {
        // Only showStatus makes the status view visible. showProgress changes the text alone.
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(getString(R.string.zzdkwj, msg));
    }

    private void showProgress(String msg) {
        statusText.setText(getString(R.string.zzdkwj, msg));
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view lookups below depend on this layout being set first.
        setContentView(R.layout.activity_welcome);

        rootLayout = getView(R.id.layout_main);
        statusText = getView(R.id.tv_status);
        copyrightText = getView(R.id.tv_copyright);
        circleIcon = getView(R.id.icon_circle);

        Animation circleRotate = AnimationUtils.loadAnimation(this, R.anim.c_boot_circle_rotate);
        circleIcon.startAnimation(circleRotate);

        Calendar calendar = Calendar.getInstance();
        copyrightText.setText(getString(R.string.copy_right, "" + calendar.get(Calendar.YEAR)));
    }

}
