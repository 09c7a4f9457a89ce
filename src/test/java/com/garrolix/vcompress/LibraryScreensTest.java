/*
 * Reaches each library screen the way the app opens it, then builds the target activity from the
 * captured intent and checks what it loads or starts next. clickTool and fromAccountCenter make
 * the intents from the main grid and the account center menu. pickTheOnePicture registers a
 * one-row media store and a stream for its picture, runs the album picker and hands its result
 * back to the opener. Tests that change EncryptedPrefs, the offered update or FileProvider's cache
 * undo it in finally, because these outlive a single test.
 */
package com.garrolix.vcompress;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garrolix.libs.android.common.activity.ImageViewerActivity;
import com.garrolix.libs.android.common.activity.WebViewActivity;
import com.garrolix.libs.android.plugins.activity.AdAlbumPickerActivity;
import com.garrolix.libs.android.plugins.activity.AdFeedbackActivity;
import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.libs.android.plugins.activity.AdImageViewerActivity;
import com.garrolix.libs.android.plugins.activity.AdWebFileServerActivity;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;
import com.garrolix.libs.android.plugins.ad.activity.AppRecommendActivity;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.vcompress.activity.CAboutUsActivity;
import com.garrolix.vcompress.activity.CAccountCenterActivity;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.COtherSettingActivity;
import com.garrolix.vcompress.activity.CWelcomeActivity;
import com.garrolix.vcompress.kit.R;
import com.tencent.beacon.event.open.BeaconEvent;
import com.tencent.beacon.event.open.BeaconReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import storage.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import app.account.model.MenuItem;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library screens as the app reaches them: web pages (tutorial push action, agreement link,
 * terms from the about screen), the main screen's banner action, recommended apps, settings, the
 * web file server, the image viewer, feedback with its album picker, the update offered at launch
 * and the rating prompt; analytics events through the Beacon stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    static Intent clickTool(CMainActivity main, int titleRes) {
        GridView grid = main.findViewById(R.id.gv_menus);
        int index = StartTest.toolTitles(main).indexOf(main.getString(titleRes));
        // The test fails with a message if the title is missing, instead of clicking position −1.
        assertTrue("tool on the grid", index >= 0);
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, 0);
        // The returned intent is the one the tool's tap started; the caller builds the screen from
        // it.
        return TestSupport.nextStarted(main, 5000);
    }

    /** Taps the account center's menu entry of the given type; the screen it starts. */
    static Intent fromAccountCenter(int type) {
        // A fresh account center is built for each call; buildMenuItems fills the list the same
        // way the screen does.
        CAccountCenterActivity center = Robolectric.buildActivity(CAccountCenterActivity.class).setup().get();
        List<MenuItem> items = new ArrayList<>();
        center.buildMenuItems(items);
        // Entries are matched by their type code (for example 100008, 100005 or 7). Only the first
        // match is used, and no match fails at the next assert.
        MenuItem item = items.stream().filter(i -> i.getType() == type).findFirst().orElse(null);
        assertNotNull("menu entry " + type, item);
        // The click goes through the screen's own handler, so the started intent carries whatever
        // extras that handler adds.
        center.onMenuItemClick(item);
        return TestSupport.nextStarted(center, 5000);
    }

    @Test
    public void tutorialPushActionOpensItsPage() throws Exception {
        CMainActivity main = TestSupport.startApp();
        // The cjwt grid entry starts the web view screen, not a tool screen.
        Intent next = clickTool(main, R.string.cjwt);
        assertEquals(AdWebViewActivity.class.getName(), next.getComponent().getClassName());
        AdWebViewActivity page = Robolectric.buildActivity(AdWebViewActivity.class, next).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // The page URL points at TestSupport's local server, so the web view loads the server's
        // tutorial page.
        assertEquals("http://127.0.0.1:18089/static/tutorial.html", shadowOf(web).getLastLoadedUrl());
        // The toolbar title is checked as "Tutorial", the page title this entry sets.
        assertEquals("Tutorial", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void agreementLinkOpensPrivacyPage() throws Exception {
        // The welcome screen and its privacy page need the local server running.
        TestSupport.startServer();
        // A first launch (EncryptedPrefs outlives earlier tests' apps in this JVM).
        EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication()).putBoolean("APP_USER_AGREEMENT", false);
        // With the agreement pref false, setup shows the agreement dialog, which is read right
        // after.
        Robolectric.buildActivity(CWelcomeActivity.class).setup();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.content);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // The test relies on the second link in the agreement text starting the privacy page,
        // which is checked through the URL below.
        links[1].onClick(text);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The page must load exactly the privacy URL that CApp builds.
        assertEquals(((CApp) page.getApplication()).buildPrivacyUrl(), url);
    }

    @Test
    public void bannerActionOpensItsLink() throws Exception {
        CMainActivity main = TestSupport.startApp();
        ViewPager banner = main.findViewById(R.id.vp_banner);
        // Banner pages appear only after the banner data loads, so the wait allows up to 10 s.
        assertTrue(TestSupport.waitFor(() -> banner.getChildCount() > 0, 10000));
        banner.getChildAt(0).findViewById(R.id.iv_image).performClick();
        Intent next = TestSupport.nextStarted(main, 10000);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // Tapping the first banner image sends an ACTION_VIEW intent for the link the server gives
        // that banner.
        assertEquals("http://127.0.0.1:18089/media/page.html", next.getDataString());
    }

    @Test
    public void recommendedAppOpensItsLink() throws Exception {
        CMainActivity main = TestSupport.startApp();
        Intent next = clickTool(main, R.string.gdgn);
        AppRecommendActivity screen = Robolectric.buildActivity(AppRecommendActivity.class, next).setup().get();
        RecyclerView list = screen.findViewById(R.id.appList);
        // A RecyclerView creates no rows until it is measured and laid out, so a 480×800 layout is
        // forced before reading row 0.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        // The row title comes from the recommended-apps data the local server returns.
        assertEquals("Sample media", ((TextView) row.findViewById(R.id.appTitle)).getText().toString());
        row.performClick();
        Intent chooser = TestSupport.nextStarted(screen, 10000);
        // The row click starts a chooser, and the real VIEW intent sits inside it in EXTRA_INTENT.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/media/page.html"));
    }

    @Test
    public void aboutOpensTermsAndRecordsEvents() throws Exception {
        TestSupport.startApp();
        // 100008 is the account center entry that opens the about screen.
        Intent about = fromAccountCenter(100008);
        CAboutUsActivity screen = Robolectric.buildActivity(CAboutUsActivity.class, about).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tv_version)).getText().toString().startsWith("v"));
        // Events already reported are counted first, so only the events caused by this tap are
        // checked.
        int before = BeaconReport.getInstance().getReportedEvents().size();
        screen.findViewById(R.id.tv_terms).performClick();
        Intent page = TestSupport.nextStarted(screen, 10000);
        assertEquals(AdWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The terms page goes to the web view with its URL in the KEY_URL extra.
        assertTrue(page.getStringExtra("KEY_URL").contains("/app/protocol/terms/"));
        List<String> codes = BeaconReport.getInstance().getReportedEvents().stream().skip(before)
                .map(BeaconEvent::getCode).collect(Collectors.toList());
        // Both event codes must be among the new events; their order and any extra events do not
        // matter.
        assertTrue(codes.toString(), codes.containsAll(List.of("point_160", "btn_terms")));
    }

    @Test
    public void settingsPersistAndCacheIsMeasured() throws Exception {
        TestSupport.startApp();
        Intent intent = fromAccountCenter(100005);
        // The controller is kept so this screen can be destroyed before a second instance reads
        // the stored settings.
        ActivityController<COtherSettingActivity> c = Robolectric.buildActivity(COtherSettingActivity.class, intent).setup();
        COtherSettingActivity screen = c.get();
        SwitchCompat timestamp = screen.findViewById(R.id.sc_timestamp);
        try {
            ((SwitchCompat) screen.findViewById(R.id.sc_auto_save_album)).setChecked(false);
            // Turning the timestamp off asks first: cancel keeps it on, confirm turns it off.
            timestamp.setChecked(false);
            // button2 is the dialog's negative button. Idling 1.1 s runs any delayed work before
            // the switch is checked.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            assertTrue(timestamp.isChecked());
            timestamp.setChecked(false);
            // button1 is the positive button, which confirms turning the timestamp off.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            // The first screen is fully torn down, so the second instance can only show what was
            // persisted.
            c.pause().stop().destroy();

            COtherSettingActivity again = Robolectric.buildActivity(COtherSettingActivity.class, intent).setup().get();
            assertFalse(((SwitchCompat) again.findViewById(R.id.sc_auto_save_album)).isChecked());
            assertFalse(((SwitchCompat) again.findViewById(R.id.sc_timestamp)).isChecked());
            // With the timestamp off, the filename example shows the plain file.mp3 name inside
            // the lr text.
            assertEquals(again.getString(R.string.lr, "file.mp3"), ((TextView) again.findViewById(R.id.tv_filename_eg)).getText().toString());

            // the cache goes; the work folder keeps the pictures saved templates point at
            File cached = new File(PathUtils.getCacheDir(again), "old.jpg");
            // This file sits in the work folder, which clearing the cache must leave in place.
            File kept = new File(PathUtils.getWorkDir(again), "template.png");
            cached.getParentFile().mkdirs();
            kept.getParentFile().mkdirs();
            Files.write(cached.toPath(), new byte[10]);
            Files.write(kept.toPath(), new byte[10]);
            // Clearing reports the freed size in a toast that starts with "Freed ", awaited for up
            // to 5 s.
            again.findViewById(R.id.rl_clear_cache).performClick();
            assertTrue(TestSupport.waitFor(() -> TestSupport.toastText() != null
                    && TestSupport.toastText().startsWith("Freed "), 5000));
            assertFalse(cached.exists());
            assertTrue(kept.exists());
        } finally {
            // EncryptedPrefs outlives the test's app in this JVM: later tests get the defaults back.
            EncryptedPrefs.getInstance(screen).remove("PREF_KEY_AUTO_SAVE_TO_ALBUM");
            // Both prefs the test changed are removed, even if an assert above fails.
            EncryptedPrefs.getInstance(screen).remove("PREF_KEY_FILE_NAME_TIMESTAMP");
        }
    }

    static String http(String method, String url, byte[] body) throws Exception {
        // A plain connection is used, not the app's own clients, so the server is tested as an
        // outside device would reach it.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        // The status is read first to choose a stream. For a code of 400 or more, getInputStream
        // would throw, so the error body is read instead, which gives results like "403
        // Forbidden".
        int code = conn.getResponseCode();
        try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The machine's own non-loopback IPv4 address, where a PC on its network reaches it. */
    static String ownAddress() throws Exception {
        // The first interface that is up with a non-loopback IPv4 address wins. The server screen
        // shows the Wi-Fi address, so loopback would not match.
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (nif.isUp() && !a.isLoopbackAddress() && a instanceof Inet4Address) {
                    return a.getHostAddress();
                }
            }
        }
        // Without such an address the sharing test cannot run, so it fails here.
        throw new AssertionError("no network address");
    }

    @Test
    public void importedPictureKeepsItsNameAndTheWebServerSharesTheFolder() throws Exception {
        TestSupport.startApp();
        // The shared folder holds one 1234-byte file whose name has a space, to check the URL
        // encoding in the listing.
        File folder = Files.createTempDirectory("vc-share").toFile();
        Files.write(new File(folder, "clip one.mp4").toPath(), new byte[1234]);
        Intent library = new Intent(RuntimeEnvironment.getApplication(), AdFileLibraryActivity.class).putExtra("ROOT_PATH", folder.getAbsolutePath())
                .putExtra("KEY_MODE", 2);
        AdFileLibraryActivity lib = Robolectric.buildActivity(AdFileLibraryActivity.class, library).setup().get();

        // Import: the album picker's picture lands under its own name
        File image = TestSupport.makeImage("dog.png", 64, 48, "yellow");
        // The import menu starts the album picker for a result; its intent is taken from the
        // shadow and handed to pickTheOnePicture.
        shadowOf(lib).clickMenuItem(R.id.action_import);
        pickTheOnePicture(lib, shadowOf(lib).getNextStartedActivityForResult().intent, image);
        File imported = new File(folder, "dog.png");
        // The copy may finish after the result returns, so the test waits until the imported file
        // reaches the source's length.
        assertTrue(TestSupport.waitFor(() -> imported.length() == image.length(), 5000));
        // The folder now holds the clip and dog.png.
        assertEquals(2, folder.list().length);

        // a picture whose reading breaks off halfway leaves no part-file and is named in an error
        shadowOf(lib).clickMenuItem(R.id.action_import);
        // The stream holds 20000 bytes but throws once the total asked for passes 8192. With an 8
        // KB buffer, the first read succeeds and the second fails.
        pickTheOnePicture(lib, shadowOf(lib).getNextStartedActivityForResult().intent,
                () -> new FilterInputStream(new ByteArrayInputStream(new byte[20000])) {
                    // This counts bytes requested, not bytes returned, so the failure point
                    // depends only on the reader's buffer sizes.
                    int asked;

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        if ((asked += len) > 8192) {
                            throw new IOException("connection lost");
                        }
                        return super.read(b, off, len);
                    }
                });
        // The error toast names the file and carries the exception's message.
        String error = lib.getString(R.string.wbwjdrsbts, "dog.png", "connection lost");
        assertTrue(TestSupport.waitFor(() -> error.equals(TestSupport.toastText()), 5000));
        // Still two files: neither a partial copy nor a second dog file may be left.
        assertEquals(2, folder.list().length);

        shadowOf(lib).clickMenuItem(R.id.action_web_server);
        Intent next = TestSupport.nextStarted(lib, 10000);
        assertEquals(AdWebFileServerActivity.class.getName(), next.getComponent().getClassName());

        String host = ownAddress();
        // The machine's own address is set as the Wi-Fi address, so the server screen shows an
        // address that a real connection can reach.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(host));
        shadowOf((WifiManager) lib.getApplicationContext().getSystemService(Activity.WIFI_SERVICE)).setConnectionInfo(wifi);
        ActivityController<AdWebFileServerActivity> c = Robolectric.buildActivity(AdWebFileServerActivity.class, next).setup();
        // A condition that is never true simply lets 300 ms pass while the server starts.
        TestSupport.waitFor(() -> false, 300);
        String address = "http://" + host + ":8888";
        // The screen shows the address on port 8888.
        assertEquals(address, ((TextView) c.get().findViewById(R.id.address_text)).getText().toString());
        try {
            String listing = http("GET", address + "/", null);
            // The listing must be a 200 that contains the space-encoded clip name and the imported
            // picture.
            assertTrue(listing, listing.startsWith("200 ") && listing.contains("clip%20one.mp4") && listing.contains("dog.png"));
            // A PUT creates the file in the shared folder, answers 201 and stores the body
            // unchanged.
            assertTrue(http("PUT", address + "/notes.txt", "hello".getBytes()).startsWith("201 "));
            assertEquals("hello", new String(Files.readAllBytes(new File(folder, "notes.txt").toPath())));
            assertEquals("200 hello", http("GET", address + "/notes.txt", null));
            // An encoded "../" is refused with 403, so requests cannot reach outside the shared
            // folder.
            assertEquals("403 Forbidden", http("GET", address + "/..%2Fsecret.txt", null));
        } finally {
            // The screen is torn down even when a check above fails.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void imageOpensInViewer() throws Exception {
        TestSupport.startApp();
        File image = TestSupport.makeImage("viewer.png", 320, 240, "red");
        // The viewer takes a JSON array of image URIs from a file, passed by path with the index
        // to show.
        File list = new File(TestSupport.mediaDir(), "uris.json");
        Files.write(list.toPath(), ("[\"" + Uri.fromFile(image) + "\"]").getBytes());
        Intent intent = new Intent().putExtra("IMAGE_URIS_JSON_FILES", list.getAbsolutePath()).putExtra("SELECTED_INDEX", 0);
        ImageViewerActivity viewer = Robolectric.buildActivity(AdImageViewerActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        assertEquals(1, pager.getAdapter().getCount());
        SubsamplingScaleImageView page = pager.getChildAt(0).findViewById(R.id.scale_image_view);
        // Image sizes are known only after the image decodes in the background, so the check waits
        // for 320×240.
        assertTrue(TestSupport.waitFor(() -> page.getSWidth() == 320 && page.getSHeight() == 240, 5000));
    }

    /** The device's media store with one picture. */
    public static class OnePictureStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // With no projection, the cursor uses three default columns. Row id 7 matches the "7"
            // that pickTheOnePicture appends to the picture URI.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME});
            cursor.addRow(new Object[]{7L, "dog.png", "Camera"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI in this store reports as a PNG.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The picker only reads from this store, so inserts, deletes and updates do nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks, on the album picker that opener started, the media store's one picture (image's content). */
    static Uri pickTheOnePicture(Activity opener, Intent pick, File image) {
        // Wraps the file in a supplier. Supplier cannot throw checked exceptions, so a missing
        // file is rethrown unchecked.
        return pickTheOnePicture(opener, pick, () -> {
            try {
                // Each call opens a new stream, so the picture can be read more than once.
                return new FileInputStream(image);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static Uri pickTheOnePicture(Activity opener, Intent pick, Supplier<InputStream> content) {
        // The store is registered under MediaStore's authority, so the picker's image query finds
        // exactly one row.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new OnePictureStore());
        Uri picture = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // Opening the picture URI through the content resolver returns the supplier's stream,
        // which makes the file's bytes, or a failing stream, the picture's content.
        shadowOf(opener.getContentResolver()).registerInputStreamSupplier(picture, content);
        ActivityController<AdAlbumPickerActivity> pc = Robolectric.buildActivity(AdAlbumPickerActivity.class, pick).setup();
        GridView grid = pc.get().findViewById(R.id.gv_images);
        // The picker loads its grid in the background, so the test waits up to 5 s for the single
        // row.
        assertTrue(TestSupport.waitFor(() -> grid.getAdapter().getCount() == 1, 5000));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        pc.get().findViewById(R.id.btn_ok).performClick();
        assertTrue(pc.get().isFinishing());
        // The picker's result is handed to the opener as the answer to its request, the way the
        // platform would return it.
        shadowOf(opener).receiveResult(pick, shadowOf(pc.get()).getResultCode(), shadowOf(pc.get()).getResultIntent());
        // The URI is returned so callers can compare it with what their screen received.
        return picture;
    }

    @Test
    public void feedbackPageGetsAPickedPicture() throws Exception {
        TestSupport.startApp();
        File image = TestSupport.makeImage("shot.png", 64, 48, "blue");
        Intent intent = fromAccountCenter(7);
        AdFeedbackActivity feedback = Robolectric.buildActivity(AdFeedbackActivity.class, intent).setup().get();
        WebView web = feedback.findViewById(R.id.web_view);
        // The feedback screen loads the server's about page.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/media/about.html"));

        // A one-slot array holds the callback's result, because the lambda can only capture
        // effectively final variables.
        Uri[][] delivered = new Uri[1][];
        ValueCallback<Uri[]> pageCallback = uris -> delivered[0] = uris;
        // Returning true means the screen takes over the page's file chooser and starts the album
        // picker for a result.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, pageCallback, null));
        Intent pick = shadowOf(feedback).getNextStartedActivityForResult().intent;
        assertEquals(AdAlbumPickerActivity.class.getName(), pick.getComponent().getClassName());

        Uri picture = pickTheOnePicture(feedback, pick, image);
        // The page callback must receive exactly the one picked URI.
        assertEquals(1, delivered[0].length);
        assertEquals(picture, delivered[0][0]);
    }

    /** A returning user's launch while the server offers a newer version, up to the update prompt. */
    static CWelcomeActivity launchWithUpdate() {
        // Agreement already given, so the first dialog at launch is the update prompt, not the
        // agreement.
        EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication()).putBoolean("APP_USER_AGREEMENT", true);
        CWelcomeActivity welcome = Robolectric.buildActivity(CWelcomeActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt's message is the text the server offers with the update.
        assertEquals("New tools", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        return welcome;
    }

    @Test
    public void acceptedUpdateIsDownloadedAndOpened() throws Exception {
        TestSupport.startServer();
        // Version 999 is offered so the update counts as newer than the app.
        StubServer.offerUpdate(999, "New tools");
        try {
            // The host as on a device: Downloads lies under the external storage root (Robolectric
            // keeps them apart), and FileProvider reads its roots afresh, as in a new process.
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
            ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
            // The helper leaves the update prompt showing; button1 accepts it.
            CWelcomeActivity welcome = launchWithUpdate();
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            Intent open = TestSupport.nextStarted(welcome, 10000);
            assertNotNull("the downloaded package is opened", open);
            // The two encoded literals stay as they are: the file's extension and the mime type.
            assertEquals("YXBwbGljYXRpb24vdm5kLmFuZHJvaWQucGFja2FnZS1hcmNoaXZl", open.getType());
            File apk = new File(downloads, "appvendor/apks/updateLmFwaw==");
            // The URI opened is the FileProvider path of the file saved in Downloads.
            assertTrue(open.getData().getPath().endsWith("/appvendor/apks/updateLmFwaw=="));
            // The saved file must hold exactly the body the server sends for version 999.
            assertEquals("stand-in update package, version 999", new String(Files.readAllBytes(apk.toPath())));
            // the download thread opens the package; the screen's end is posted after it
            assertTrue(TestSupport.waitFor(welcome::isFinishing, 5000));
        } finally {
            // The offer is withdrawn, and FileProvider's cache is cleared again, so later tests
            // start without an update and with the default roots.
            StubServer.offerUpdate(0, "");
            ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        }
    }

    @Test
    public void declinedUpdateGoesOnToMainScreen() throws Exception {
        TestSupport.startServer();
        StubServer.offerUpdate(999, "New tools");
        try {
            CWelcomeActivity welcome = launchWithUpdate();
            // button2 declines the update, and the launch goes on to the main screen.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
            Intent next = TestSupport.nextStarted(welcome, 10000);
            assertEquals(CMainActivity.class.getName(), next.getComponent().getClassName());
        } finally {
            StubServer.offerUpdate(0, "");
        }
    }

    @Test
    public void ratingPromptOnEighthVipVisit() throws Exception {
        // Zero points but 30 for the trailing login value. The comment below treats this user as a
        // VIP, whose main-screen visits are counted.
        TestSupport.loginWith("library-rater", 0, 30);
        // Removing the count starts this run at zero.
        EncryptedPrefs.getInstance(RuntimeEnvironment.getApplication()).remove("KEY_USE_COUNT");
        int before = BeaconReport.getInstance().getReportedEvents().size();
        // A VIP's visits to the main screen are counted; the eighth one asks for a rating.
        ActivityController<CMainActivity> c = Robolectric.buildActivity(CMainActivity.class).setup();
        CMainActivity main = c.get();
        // Setup makes the first visit, and each pause and resume adds one. The seven loop passes
        // reach visit 8, and before each resume no prompt may be showing.
        for (int i = 1; i < 8; i++) {
            assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
            c.pause().resume();
        }
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.evaluateMessage), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // button2 declines the rating; the plg_alt_nevl event is awaited for up to 2 s.
        prompt.findViewById(android.R.id.button2).performClick();
        assertTrue(TestSupport.waitFor(() -> BeaconReport.getInstance().getReportedEvents().stream().skip(before)
                .anyMatch(e -> e.getCode().equals("plg_alt_nevl")), 2000));
        // After declining, the stored visit count reads 1 instead of 8.
        assertEquals(1, (int) EncryptedPrefs.getInstance(main).getInteger("KEY_USE_COUNT", 0));
    }
}
