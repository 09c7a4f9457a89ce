package com.garrolix.vcompress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.CWelcomeActivity;
import com.garrolix.vcompress.kit.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.ViewIds;
import app.resources.ResId;
import app.login.AccountManager;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test steps: the stub server, the app's start from its launcher, login through the login
 * screen, media made by ffmpeg at run time, and ffprobe readings.
 */
public final class TestSupport {

    private static File mediaDir;

    private TestSupport() {
    }

    /** Starts the stub server once per JVM, on the port named by stub.server.port. */
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** Runs the main looper and waits until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** The latest toast's text: a plain toast's, or the message of the app's own toast view. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            TextView message = toast.getView().findViewById(ResId.message_text);
            return message == null ? null : message.getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity an activity started, waiting for it. */
    public static Intent nextStarted(Activity activity, long timeoutMs) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }

    /**
     * EncryptedPrefs keeps the first test's preferences for the whole JVM; each test's app has its
     * own, as a fresh install has (no saved login from another test).
     */
    public static void resetPrefs() throws Exception {
        Field prefs = EncryptedPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
    }

    /**
     * Starts the app from its launcher as a new user would: the agreement dialog is ticked and
     * confirmed, and the launcher opens the main screen. Returns the main screen.
     */
    public static CMainActivity startApp() throws Exception {
        startServer();
        resetPrefs();
        // FileProvider keeps the roots of the first test's folders; each test's app reads its own.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        // the pay channels are registered at each start, as a new process registers them once
        org.robolectric.util.ReflectionHelpers.setStaticField(app.pay.PayManager.class, "instance", null);
        // a new process has no player surface (earlier tests' screens are never stopped)
        com.garrolix.media.sdl.SDLActivity.isSurfaceRunning = false;
        // nor their previews: a preview still playing would pass for the next screen's
        endPreviews();
        ActivityController<CWelcomeActivity> welcome = Robolectric.buildActivity(CWelcomeActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.agreeCheckBox) != null) {
            ((AppCompatCheckBox) dialog.findViewById(R.id.agreeCheckBox)).setChecked(true);
            dialog.findViewById(R.id.confirmButton).performClick();
        }
        Intent main = nextStarted(welcome.get(), 20000);
        assertNotNull("the launcher opens the main screen", main);
        return Robolectric.buildActivity(CMainActivity.class, main).setup().get();
    }

    /** Ends the previews (player threads) that earlier tests' screens left running. */
    private static void endPreviews() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("SDLThread".equals(t.getName())) {
                t.interrupt();
                t.join(5000);
            }
        }
    }

    /** The app, started from its launcher if it is not initialized yet. */
    public static CApp app() throws Exception {
        CApp app = (CApp) RuntimeEnvironment.getApplication();
        if (!app.isInitialized()) {
            startApp();
        }
        return app;
    }

    /** Logs in through the login screen with account, password and the server's captcha. */
    public static UnifyLoginActivity login(String account, String password) throws Exception {
        app();
        UnifyLoginActivity login = Robolectric.buildActivity(UnifyLoginActivity.class).setup().get();
        ((EditText) login.findViewById(ViewIds.accountInput)).setText(account);
        ((EditText) login.findViewById(ViewIds.passwordInput)).setText(password);
        login.findViewById(ViewIds.captchaButton).performClick();
        // the image shows once this screen's captcha came, so an older one left on the server is not typed
        assertTrue("captcha issued", waitFor(() -> StubServer.captchaFor("127.0.0.1") != null
                && ((ImageView) login.findViewById(ViewIds.captchaImage)).getDrawable() != null, 10000));
        ((EditText) login.findViewById(ViewIds.captchaInput)).setText(StubServer.captchaFor("127.0.0.1"));
        login.findViewById(ViewIds.loginButton).performClick();
        waitFor(login::isFinishing, 10000);
        return login;
    }

    /**
     * Logs in and redeems a code made on the stub server, so the account has the given points and
     * VIP days (0 for none); the app's account info is refreshed afterwards.
     */
    public static CApp loginWith(String account, int score, int vipDays) throws Exception {
        login(account, "secret1");
        CApp app = app();
        String code = "T" + Long.toHexString(System.nanoTime());
        StubServer.addRedeemCode(code, vipDays, score, 1);
        boolean[] done = new boolean[2];
        AccountManager.getInstance().redeemCode(app, code, (ok, record, status) -> done[0] = true);
        waitFor(() -> done[0], 10000);
        AccountManager.getInstance().refreshAccountInfo(app, (ok, user) -> done[1] = true);
        waitFor(() -> done[1], 10000);
        return app;
    }

    /** A folder for media made at run time. */
    public static File mediaDir() throws Exception {
        if (mediaDir == null) {
            mediaDir = Files.createTempDirectory("vc-media").toFile();
        }
        return mediaDir;
    }

    /** A test video made by ffmpeg's lavfi sources: colour bars, optionally with a sine tone. */
    public static File makeVideo(String name, double seconds, int width, int height, boolean audio) throws Exception {
        File out = new File(mediaDir(), name);
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-hide_banner", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=25"));
        if (audio) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"));
        }
        cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-shortest", out.getAbsolutePath()));
        run(cmd.toArray(new String[0]));
        return out;
    }

    /** A test image (PNG or JPEG by the name's extension). */
    public static File makeImage(String name, int width, int height, String color) throws Exception {
        File out = new File(mediaDir(), name);
        run("ffmpeg", "-y", "-hide_banner", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=" + color + ":size=" + width + "x" + height, "-frames:v", "1", out.getAbsolutePath());
        return out;
    }

    /** A test audio file: a sine tone. */
    public static File makeAudio(String name, double seconds) throws Exception {
        File out = new File(mediaDir(), name);
        run("ffmpeg", "-y", "-hide_banner", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=660:duration=" + seconds, out.getAbsolutePath());
        return out;
    }

    /** One ffprobe value, e.g. probe(f, "format=duration") or probe(f, "stream=width"). */
    public static String probe(File file, String entries, String... select) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error"));
        if (select.length > 0) {
            cmd.addAll(Arrays.asList("-select_streams", select[0]));
        }
        cmd.addAll(Arrays.asList("-show_entries", entries, "-of", "default=nw=1:nk=1", file.getAbsolutePath()));
        return run(cmd.toArray(new String[0])).trim();
    }

    /** The media duration in seconds, by ffprobe. */
    public static double duration(File file) throws Exception {
        return Double.parseDouble(probe(file, "format=duration").split("\\s+")[0]);
    }

    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(buf);
        }
        String out = buf.toString(StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", cmd) + " failed: " + out);
        }
        return out;
    }
}
