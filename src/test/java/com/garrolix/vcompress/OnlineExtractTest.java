/*
 * Drives the detect and extract screens under Robolectric against a local stub server, checking
 * which media links are found, which rows are downloaded or recorded, and what files, records and
 * score result. Each test logs in through TestSupport, then opens COnlineDetectActivity with a
 * KVUL extra or CVideoExtractActivity with a KEIJ JSON array of rows, and polls with
 * TestSupport.waitFor because results appear only after a delay. The helpers form one path:
 * extract waits until the adapter has rows, runTasks taps OK and waits for the finished/available
 * label, and outputs then lists the files named online_extract. Output durations are compared with
 * ffprobe readings of the same source URL.
 */
package com.garrolix.vcompress;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.media.stub.Engine;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.COnlineDetectActivity;
import com.garrolix.vcompress.activity.CVideoExtractActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import app.remote.records.VideoExtractAdapter;
import common.ClipboardHelper;
import app.store.RecordDao;
import app.transcode.PlaybackSettings;
import records.ExportRecord;
import storage.PathUtils;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online detection of the media a link holds, and their download or recording on the extract screen. */
@RunWith(RobolectricTestRunner.class)
public class OnlineExtractTest {

    /**
     * Every media link points at the stub server, so URLs built here are the ones rows and records
     * are compared against.
     */
    static String url(String path) {
        return StubServer.baseUrl() + path;
    }

    /** The detect screen on a link, as the main screen's prompt opens it. */
    static COnlineDetectActivity detect(String path) {
        // setup() runs create, start and resume, so detection begins before this returns; the link
        // goes under KVUL, the extra the last test expects the main screen's prompt to pass on.
        return Robolectric.buildActivity(COnlineDetectActivity.class, new Intent().putExtra("KVUL", url(path))).setup().get();
    }

    static VideoExtractAdapter rows(CVideoExtractActivity screen) {
        ListView list = screen.findViewById(R.id.lv_audios);
        // ListView wraps its adapter in a HeaderViewListAdapter only when it has header or footer
        // views, so this cast relies on the list carrying one; getWrappedAdapter reaches the
        // VideoExtractAdapter that holds the row objects.
        return (VideoExtractAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The extract screen on a KEIJ list, once its rows are listed. */
    static CVideoExtractActivity extract(Intent intent) {
        CVideoExtractActivity screen = Robolectric.buildActivity(CVideoExtractActivity.class, intent).setup().get();
        // Fails after 5000 ms if the adapter stays empty, so every test using this starts with at
        // least one listed row.
        assertTrue("rows listed", TestSupport.waitFor(() -> rows(screen).getCount() > 0, 5000));
        return screen;
    }

    /** Taps OK and waits until every chosen row ended (the button then shows finished/available). */
    static void runTasks(CVideoExtractActivity screen, int finished, int available) {
        Button ok = screen.findViewById(R.id.btn_ok);
        ok.performClick();
        // The expected label is formatted from the same zzzhz resource, e.g. finished 2 and
        // available 2 in the two-media test; contentEquals then compares it with the button's
        // CharSequence text.
        String done = screen.getString(R.string.zzzhz, finished, available);
        // The 20000 ms limit is the longest wait here, since the downloads and recordings run
        // inside it.
        assertTrue("tasks end", TestSupport.waitFor(() -> done.contentEquals(ok.getText()), 20000));
    }

    static List<File> outputs(CApp app) {
        // Only names starting with online_extract count, so other files in the output directory
        // don't change the counts asserted later; listFiles returns null for a missing or
        // unreadable directory, which becomes an empty list.
        File[] files = new File(PathUtils.getOutputDir(app)).listFiles((d, n) -> n.startsWith("online_extract"));
        return files == null ? List.of() : Arrays.asList(files);
    }

    static double sourceDuration(String path) throws Exception {
        // ffprobe reads the stub URL itself; nw=1:nk=1 drops the section wrapper and key so only
        // the number is printed, and trim removes the trailing newline before parsing.
        return Double.parseDouble(TestSupport.run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", url(path)).trim());
    }

    static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when there is no latest dialog, it is not an AlertDialog, or it is no longer
        // showing, so tests can assert that no prompt is up.
        return d instanceof AlertDialog && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void pageWithTwoMediaIsDetectedAndBothDownloaded() throws Exception {
        CApp app = TestSupport.loginWith("extract_user", 10, 30);
        COnlineDetectActivity detect = detect("/media/page.html");
        TextView found = detect.findViewById(R.id.tv_found);
        String two = detect.getString(R.string.online_detect_found, 2);
        // Matched by prefix, so text after the formatted count does not break the check.
        assertTrue("two media found", TestSupport.waitFor(() -> found.getText().toString().startsWith(two), 15000));
        detect.findViewById(R.id.btn_ok).performClick();
        Intent next = TestSupport.nextStarted(detect, 10000);
        assertEquals(CVideoExtractActivity.class.getName(), next.getComponent().getClassName());

        CVideoExtractActivity screen = extract(next);
        // Only rows of type 0 are kept, and their URLs are compared as a set so their listing
        // order does not matter.
        List<PlaybackSettings> items = rows(screen).getItems().stream().filter(r -> r.getType() == 0).collect(Collectors.toList());
        assertEquals(Set.of(url("/media/sample.mp4"), url("/media/sample.m4a")),
                items.stream().map(PlaybackSettings::getUrl).collect(Collectors.toSet()));
        runTasks(screen, 2, 2);
        assertTrue(items.stream().allMatch(r -> r.getStatus() == 3));
        // Each row is expected to reach status 3 with its downloaded byte count equal to its
        // length.
        assertTrue("downloaded size counts every byte", items.stream().allMatch(r -> r.getDownloadedBytes() == r.getLength()));

        List<File> files = outputs(app);
        assertEquals(2, files.size());
        File video = files.stream().filter(f -> f.getName().endsWith(".mp4")).findFirst().get();
        File audio = files.stream().filter(f -> f.getName().endsWith(".m4a")).findFirst().get();
        // A truncated download would miss its source duration by more than the 0.01 second
        // tolerance.
        assertEquals(sourceDuration("/media/sample.mp4"), TestSupport.duration(video), 0.01);
        assertEquals(sourceDuration("/media/sample.m4a"), TestSupport.duration(audio), 0.01);
        assertEquals("h264", TestSupport.probe(video, "stream=codec_name", "v:0"));
        List<ExportRecord> records = new RecordDao(app, app.getDatabase()).queryAll();
        // Counts only records of type 14 whose file is one of the two outputs.
        assertEquals(2, records.stream().filter(r -> r.getType() == 14 && files.contains(r.getFile())).count());
        // The score must still be 10 after both tasks, the same number passed to loginWith.
        assertEquals("VIP pays no points", Integer.valueOf(10), app.getUserInfo().getScore());
    }

    @Test
    public void onlineSourceIsRecordedThroughTheEngine() throws Exception {
        CApp app = TestSupport.loginWith("extract_live", 0, 30);
        JSONObject live = new JSONObject();
        live.put("dz", url("/media/sample.mp4"));
        live.put("ol", true);
        // Each row is a JSON object with dz as its link and here ol set to true; KEIJ holds a JSON
        // array of such objects, each serialised to a string first.
        CVideoExtractActivity screen = extract(new Intent().putExtra("KEIJ", new JSONArray(List.of(live.toJSONString())).toJSONString()));
        double source = sourceDuration("/media/sample.mp4");
        ListView list = screen.findViewById(R.id.lv_audios);
        // getView builds the row view for position 0 outside the list's layout so its play control
        // can be clicked directly.
        rows(screen).getView(0, null, list).findViewById(R.id.itv_play).performClick();
        Intent play = TestSupport.nextStarted(screen, 5000);
        assertEquals(XgmPlayerActivity.class.getName(), play.getComponent().getClassName());
        Robolectric.buildActivity(XgmPlayerActivity.class, play).setup();
        // The test expects element 4 of Engine.state() to come within 0.01 of the ffprobe duration
        // once the player has opened the source.
        assertTrue("the player opens the source", TestSupport.waitFor(() -> Math.abs(Engine.state()[4] - source) < 0.01, 10000));

        runTasks(screen, 1, 1);
        assertEquals(3, rows(screen).getItem(0).getStatus());
        List<File> files = outputs(app);
        assertEquals(1, files.size());
        // The recording is allowed 0.1 seconds off the source, ten times the download tolerance.
        assertEquals(source, TestSupport.duration(files.get(0)), 0.1);
        // ffprobe prints one codec_type per line, so after joining, the output must hold exactly a
        // video stream followed by an audio stream.
        assertEquals("video,audio", TestSupport.probe(files.get(0), "stream=codec_type").replace("\n", ","));
        assertTrue(new RecordDao(app, app.getDatabase()).queryAll().stream().anyMatch(r -> r.getType() == 14));
    }

    @Test
    public void pageWithoutMediaEndsInNothingChosen() throws Exception {
        TestSupport.loginWith("extract_none", 10, 30);
        COnlineDetectActivity detect = detect("/media/about.html");
        // A condition that never holds makes this a plain 2000 ms pause, giving detection time to
        // finish before the empty label is checked.
        TestSupport.waitFor(() -> false, 2000);
        assertEquals("", ((TextView) detect.findViewById(R.id.tv_found)).getText().toString());
        detect.findViewById(R.id.btn_ok).performClick();
        // With nothing found, OK shows the swxzspwj toast and starts no activity.
        assertEquals(detect.getString(R.string.swxzspwj), TestSupport.toastText());
        assertNull(shadowOf(detect).getNextStartedActivity());

        // a stream link of a scheme that is neither listed nor http finds nothing and crashes nothing
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on any thread without its own handler; the finally block
        // restores the previous handler so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            COnlineDetectActivity rtmpts = Robolectric.buildActivity(COnlineDetectActivity.class,
                    new Intent().putExtra("KVUL", "rtmpts://127.0.0.1/live/cam")).setup().get();
            // Returns early once a crash is caught, otherwise waits the full 2000 ms.
            TestSupport.waitFor(() -> crash[0] != null, 2000);
            assertNull(crash[0]);
            assertEquals("", ((TextView) rtmpts.findViewById(R.id.tv_found)).getText().toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void nonVipIsAskedToJoinAndNothingStarts() throws Exception {
        // The third loginWith argument is 0 here, where the tests that produce files pass 30.
        CApp app = TestSupport.loginWith("extract_free", 10, 0);
        JSONObject item = new JSONObject();
        item.put("dz", url("/media/sample.m4a"));
        CVideoExtractActivity screen = extract(new Intent().putExtra("KEIJ", new JSONArray(List.of(item.toJSONString())).toJSONString()));
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(screen.getString(R.string.cgnzszdhykf), alertMessage());
        // No output may appear within 1000 ms, and the row keeps status 1, as in the
        // deselected-row test.
        assertFalse(TestSupport.waitFor(() -> !outputs(app).isEmpty(), 1000));
        assertEquals(1, rows(screen).getItem(0).getStatus());
    }

    @Test
    public void deselectedRowsAreNotStarted() throws Exception {
        TestSupport.loginWith("extract_none_chosen", 10, 30);
        JSONObject item = new JSONObject();
        item.put("dz", url("/media/sample.m4a"));
        CVideoExtractActivity screen = extract(new Intent().putExtra("KEIJ", new JSONArray(List.of(item.toJSONString())).toJSONString()));
        ListView list = screen.findViewById(R.id.lv_audios);
        // The row is listed selected, so one click on position 0 deselects it.
        list.performItemClick(null, 0, 0);
        assertFalse(rows(screen).getItem(0).isSelected());
        screen.findViewById(R.id.btn_ok).performClick();
        assertEquals(screen.getString(R.string.swxzspwj), TestSupport.toastText());
        assertEquals(1, rows(screen).getItem(0).getStatus());
    }

    @Test
    public void clipboardLinkIsOfferedOnce() throws Exception {
        CApp app = TestSupport.app();
        String link = url("/media/page.html");
        ClipboardHelper.copy(app, link);
        ActivityController<CMainActivity> main = Robolectric.buildActivity(CMainActivity.class).setup();
        // Advancing the main looper by 1100 ms lets delayed main-thread work run, after which the
        // jcdlj prompt with the link must be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(app.getString(R.string.jcdlj, link), alertMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Pausing and resuming with the same link still on the clipboard must not raise the prompt
        // again.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull("the same link is not offered again", alertMessage());
    }

    @Test
    public void mainScreenOpensDetectionFromItsGridAndForASharedLink() throws Exception {
        TestSupport.loginWith("extract_main", 0, 0);
        CMainActivity home = TestSupport.startApp();
        GridView grid = home.findViewById(R.id.gv_menus);
        // The tool is found by its title rather than a fixed index, so a reordered grid does not
        // break the test.
        int at = StartTest.toolTitles(home).indexOf(home.getString(R.string.zxtq));
        // performItemClick needs a view, so getView builds one for that position.
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, 0);
        assertEquals(COnlineDetectActivity.class.getName(), TestSupport.nextStarted(home, 10000).getComponent().getClassName());

        String link = url("/media/page.html");
        // A link passed under KEU raises the same jcdlj prompt as one found on the clipboard.
        CMainActivity main = Robolectric.buildActivity(CMainActivity.class, new Intent().putExtra("KEU", link)).setup().get();
        assertEquals(main.getString(R.string.jcdlj, link), alertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the prompt must start the detect screen with the link under KVUL, the extra
        // detect() also uses.
        Intent next = TestSupport.nextStarted(main, 10000);
        assertEquals(COnlineDetectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getStringExtra("KVUL"));
    }
}
