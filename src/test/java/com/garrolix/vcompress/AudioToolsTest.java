/*
 * Tests open each tool from the main grid, answer its file picker with media made by TestSupport,
 * drive the tool's list rows and dialogs, then inspect the exported file with TestSupport.probe
 * and duration. The helpers chain: open taps the grid title and answers the first pick, pick
 * answers any picker, rows and waitRows read a list through its header adapter, and records polls
 * the record database for exports of one type and checks where they were written. Accounts come
 * from TestSupport.loginWith, and scoreBecomes checks the points left after each paid export.
 * Durations are compared with a 0.15-second tolerance.
 */
package com.garrolix.vcompress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.common.activity.FileLibraryActivity;
import com.garrolix.vcompress.activity.CAudioMixActivity;
import com.garrolix.vcompress.activity.CAudioRemoveActivity;
import com.garrolix.vcompress.activity.CAudioTracksActivity;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.CSubtitleActivity;
import com.garrolix.vcompress.activity.CSyncActivity;
import com.garrolix.vcompress.activity.CTasksActivity;
import com.garrolix.vcompress.activity.CVideoMergeActivity;
import com.garrolix.vcompress.kit.R;
import com.garrolix.vcompress.services.ProccessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import app.dialogs.InputDialog;
import app.store.RecordDao;
import app.transcode.MediaConfig;
import records.ExportRecord;
import storage.PathUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio and composition tools from the main grid, on media made by ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class AudioToolsTest {

    /** Answers the file picker the activity has just opened with files. */
    static void pick(Activity a, File... files) {
        // The picker must be the next started activity; it is answered through the shadow with
        // RESULT_OK and the absolute paths under the library's selected-files key.
        Intent picker = TestSupport.nextStarted(a, 5000);
        assertTrue(picker.getComponent().getClassName().endsWith("FileLibraryActivity"));
        String[] paths = java.util.Arrays.stream(files).map(File::getAbsolutePath).toArray(String[]::new);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(FileLibraryActivity.KEY_SELECTED_FILES, paths));
    }

    /** Taps a tool in the main grid, answers its file pick, and starts the tool's screen. */
    static <T extends Activity> T open(CMainActivity main, int title, Class<T> type, File... files) {
        // Finding the tool by title keeps the test independent of grid order, and the assertion
        // names the title when the tool is missing.
        List<String> titles = StartTest.toolTitles(main);
        int i = titles.indexOf(main.getString(title));
        assertTrue(main.getString(title) + " in the grid", i >= 0);
        GridView grid = main.findViewById(R.id.gv_menus);
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
        // With no files, main starts the tool without a pick and the test answers the tool's own
        // picker, as audioRemoveQueuesTasksThatDropChosenTracks does.
        if (files.length > 0) {
            pick(main, files);
        }
        Intent next = TestSupport.nextStarted(main, 5000);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The tool is built from the exact intent main started, so its extras reach the activity.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static ListAdapter rows(Activity a, int list) {
        // The ListView's adapter is a HeaderViewListAdapter because the list has header or footer
        // views; reading the wrapped adapter makes position 0 the first data row.
        return ((HeaderViewListAdapter) ((ListView) a.findViewById(list)).getAdapter()).getWrappedAdapter();
    }

    static void waitRows(Activity a, int list, int n) {
        // Rows load in the background, so the count is polled until it equals n exactly.
        assertTrue("rows: " + n, TestSupport.waitFor(() -> rows(a, list).getCount() == n, 10000));
    }

    static <T extends Dialog> T dialog(Class<T> type) {
        // Waits until the latest dialog has the asked type; an older dialog of another type does
        // not satisfy it.
        assertTrue(TestSupport.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()), 5000));
        return type.cast(ShadowDialog.getLatestDialog());
    }

    static void input(String text) {
        InputDialog d = dialog(InputDialog.class);
        d.getInputField().setText(text);
        d.findViewById(R.id.confirm).performClick();
    }

    /** Waits until the latest toast shows a text. */
    static void toastShows(String text) {
        // Compares against the latest toast only, so an earlier toast with the same text does not
        // count once a newer one shows.
        assertTrue(text, TestSupport.waitFor(() -> text.equals(TestSupport.toastText()), 5000));
    }

    static List<ExportRecord> records(CApp app, int type, int n) {
        List<ExportRecord> out = new ArrayList<>();
        // The waitFor result is ignored; the count assertion below reports a timeout along with
        // the number found. out is cleared on each poll so records are not counted twice.
        TestSupport.waitFor(() -> {
            out.clear();
            // Each poll opens a new RecordDao, queries every record and keeps those of the asked
            // type.
            for (ExportRecord r : new RecordDao(app, app.getDatabase()).queryAll()) {
                if (r.getType() == type) {
                    out.add(r);
                }
            }
            return out.size() >= n;
        }, 20000);
        // Exactly n: the poll stops at n or more, so extra exports of the same type also fail
        // here.
        assertEquals(n, out.size());
        for (ExportRecord r : out) {
            assertTrue(r.getFile().exists());
            // Every export must exist and sit directly in the app's output directory.
            assertEquals(PathUtils.getOutputDir(app), r.getFile().getParent());
        }
        return out;
    }

    static void scoreBecomes(CApp app, int score) {
        assertTrue("points " + score, TestSupport.waitFor(() -> app.getUserInfo().getScore() == score, 10000));
    }

    static double streamDuration(File f, String stream) throws Exception {
        // probe returns the duration of one stream as text, parsed as seconds.
        return Double.parseDouble(TestSupport.probe(f, "stream=duration", stream));
    }

    @Test
    public void audioTracksPutsSourceTrackFirstThenPickedOne() throws Exception {
        CMainActivity main = TestSupport.startApp();
        // Logs in with 3 points; this export costs 1, so scoreBecomes expects 2.
        CApp app = TestSupport.loginWith("t9tracks", 3, 0);
        File src = TestSupport.makeVideo("tracks.mp4", 2, 320, 240, true);
        CAudioTracksActivity a = open(main, R.string.spyg, CAudioTracksActivity.class, src);
        // After the pick the source's own track shows as the single row.
        waitRows(a, R.id.pslv_tracks, 1);
        shadowOf(a).clickMenuItem(R.id.action_add);
        pick(a, TestSupport.makeAudio("tone1.wav", 1));
        waitRows(a, R.id.pslv_tracks, 2);
        ListAdapter rows = rows(a, R.id.pslv_tracks);
        ListView list = a.findViewById(R.id.pslv_tracks);
        // After the up tap on row 1 the test waits for row 0 to have no file path; the output then
        // has the 2-second source audio first and the 1-second tone second.
        rows.getView(1, null, list).findViewById(R.id.itv_up).performClick();
        assertTrue(TestSupport.waitFor(() -> ((MediaConfig) rows.getItem(0)).getFilePath() == null, 5000));
        a.findViewById(R.id.btn_ok).performClick();
        File out = records(app, 15, 1).get(0).getFile();
        // probe prints one line per stream: one video and two audio streams.
        assertEquals("video\naudio\naudio", TestSupport.probe(out, "stream=codec_type"));
        assertEquals(2.0, streamDuration(out, "a:0"), 0.15);
        assertEquals(1.0, streamDuration(out, "a:1"), 0.15);
        scoreBecomes(app, 2);
    }

    @Test
    public void topTrackCannotMoveUp() throws Exception {
        TestSupport.loginWith("t9top", 3, 0);
        File src = TestSupport.makeVideo("top.mp4", 1, 320, 240, true);
        // The tool is built directly with the source path under the "KVFP" extra, skipping the
        // grid and the picker.
        CAudioTracksActivity a = Robolectric.buildActivity(CAudioTracksActivity.class,
                new Intent().putExtra("KVFP", src.getAbsolutePath())).setup().get();
        waitRows(a, R.id.pslv_tracks, 1);
        ListView list = a.findViewById(R.id.pslv_tracks);
        rows(a, R.id.pslv_tracks).getView(0, null, list).findViewById(R.id.itv_up).performClick();
        // Moving the top row up is refused with a toast.
        toastShows(a.getString(R.string.yjzzdbwfzsy));
    }

    @Test
    public void audioMixAddsDelayedQuieterTrack() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t9mix", 5, 0);
        File src = TestSupport.makeVideo("mix.mp4", 2, 320, 240, true);
        CAudioMixActivity a = open(main, R.string.yphh, CAudioMixActivity.class, src);
        waitRows(a, R.id.pslv_tracks, 1);
        shadowOf(a).clickMenuItem(R.id.action_add);
        pick(a, TestSupport.makeAudio("tone2.wav", 2));
        waitRows(a, R.id.pslv_tracks, 2);
        ListView list = a.findViewById(R.id.pslv_tracks);
        rows(a, R.id.pslv_tracks).getView(0, null, list).findViewById(R.id.ll_delay).performClick();
        // Sets a 1-second delay on row 0.
        input("1");
        rows(a, R.id.pslv_tracks).getView(0, null, list).findViewById(R.id.ll_volume).performClick();
        AlertDialog volume = dialog(AlertDialog.class);
        ((SeekBar) volume.findViewById(R.id.acsb_volume)).setProgress(50);
        // The SeekBar at 50 is confirmed with the positive button; the wait below expects a volume
        // of 0.5.
        volume.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaConfig picked = (MediaConfig) rows(a, R.id.pslv_tracks).getItem(0);
        assertTrue(TestSupport.waitFor(() -> picked.getVolume() == 0.5, 10000));
        assertEquals(1.0, picked.getDelay(), 0);
        a.findViewById(R.id.btn_ok).performClick();
        File out = records(app, 18, 1).get(0).getFile();
        assertEquals("video\naudio", TestSupport.probe(out, "stream=codec_type"));
        // A 2-second track delayed by 1 second ends at 1 + 2 = 3 seconds, while the video keeps
        // its 2 seconds.
        assertEquals(3.0, streamDuration(out, "a:0"), 0.15);
        assertEquals(2.0, streamDuration(out, "v:0"), 0.15);
        // 5 points drop to 3, so this export costs 2.
        scoreBecomes(app, 3);
    }

    @Test
    public void audioRemoveQueuesTasksThatDropChosenTracks() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t9remove", 3, 0);
        File a1 = TestSupport.makeVideo("rm1.mp4", 2, 320, 240, true);
        File a2 = TestSupport.makeVideo("rm2.mp4", 2, 320, 240, true);
        // Opened with no files, so the tool's own picker is answered next.
        CAudioRemoveActivity a = open(main, R.string.qcyp, CAudioRemoveActivity.class);
        pick(a, a1);
        // Each picked video gives two rows, so the second pick brings the count to four.
        waitRows(a, R.id.lv_audios, 2);
        shadowOf(a).clickMenuItem(R.id.action_add);
        pick(a, a2);
        waitRows(a, R.id.lv_audios, 4);
        ListAdapter rows = rows(a, R.id.lv_audios);
        assertEquals(2, ((MediaConfig) rows.getItem(0)).getType());
        ListView list = a.findViewById(R.id.lv_audios);
        // Only row 3 is tapped; the checks below expect the rm1 output without audio and the rm2
        // output with it.
        list.performItemClick(rows.getView(3, null, list), 3, 3);
        a.findViewById(R.id.btn_next).performClick();
        Intent tasksIntent = TestSupport.nextStarted(a, 10000);
        assertEquals(CTasksActivity.class.getName(), tasksIntent.getComponent().getClassName());
        CTasksActivity tasks = Robolectric.buildActivity(CTasksActivity.class, tasksIntent).setup().get();
        tasks.findViewById(R.id.btn_ok).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ProccessService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the service start, so the service is created and run by hand
        // with flags 0 and start id 1.
        Robolectric.buildService(ProccessService.class, service).create().startCommand(0, 1);
        // One record per queued file, two in all.
        List<ExportRecord> done = records(app, 2, 2);
        for (ExportRecord r : done) {
            boolean first = r.getFile().getName().startsWith("rm1");
            assertEquals(first ? "video" : "video\naudio", TestSupport.probe(r.getFile(), "stream=codec_type"));
            assertEquals(2.0, TestSupport.duration(r.getFile()), 0.15);
        }
    }

    @Test
    public void syncDelaysAudioAgainstVideo() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t9sync", 5, 0);
        File src = TestSupport.makeVideo("sync.mp4", 2, 320, 240, true);
        CSyncActivity a = open(main, R.string.ysptb, CSyncActivity.class, src);
        TextView delay = a.findViewById(R.id.tv_delay);
        // The click is repeated on each poll until an InputDialog shows, so the test waits out the
        // tool's loading.
        assertTrue(TestSupport.waitFor(() -> {
            delay.performClick();
            return ShadowDialog.getLatestDialog() instanceof InputDialog;
        }, 10000));
        input("5");
        // 5 is out of range and gives a toast; the next input goes to whichever InputDialog is
        // latest.
        toastShows(a.getString(R.string.sjccfw));
        input("0.5");
        assertEquals(a.getString(R.string.dsmxs, 0.5), delay.getText().toString());
        a.findViewById(R.id.btn_ok).performClick();
        File out = records(app, 21, 1).get(0).getFile();
        assertEquals(2.0, streamDuration(out, "v:0"), 0.15);
        // A 0.5-second delay makes the audio 2 + 0.5 = 2.5 seconds while the video stays at 2.
        assertEquals(2.5, streamDuration(out, "a:0"), 0.15);
        // 5 points drop to 4: this export costs 1.
        scoreBecomes(app, 4);
    }

    @Test
    public void videoMergeTilesTwoClipsOnImageBackground() throws Exception {
        CMainActivity main = TestSupport.startApp();
        // Zero points but a non-zero third argument; videoMergeNeedsVip shows the same export
        // refused with 10 points and a third argument of 0.
        CApp app = TestSupport.loginWith("t9merge", 0, 30);
        File c1 = TestSupport.makeVideo("merge1.mp4", 2, 320, 240, true);
        File c2 = TestSupport.makeVideo("merge2.mp4", 1, 160, 120, true);
        CVideoMergeActivity a = open(main, R.string.hmhc, CVideoMergeActivity.class, c1);
        waitRows(a, R.id.lv_items, 1);
        shadowOf(a).clickMenuItem(R.id.action_add);
        pick(a, c2);
        waitRows(a, R.id.lv_items, 2);
        // Choosing the image background opens a picker, answered with a 64x64 red image.
        a.findViewById(R.id.rb_image).performClick();
        pick(a, TestSupport.makeImage("bg.png", 64, 64, "red"));
        a.findViewById(R.id.fl_v_3).performClick();
        ListView list = a.findViewById(R.id.lv_items);
        list.performItemClick(rows(a, R.id.lv_items).getView(1, null, list), 1, 1);
        Dialog edit = dialog(app.watermark.VideoMergeItemDialog.class);
        ((EditText) edit.findViewById(R.id.et_delay)).setText("2");
        // Row 1, the 1-second clip, gets a 2-second delay.
        edit.findViewById(R.id.btn_ok).performClick();
        TextView pos = rows(a, R.id.lv_items).getView(1, null, list).findViewById(R.id.tv_postion);
        assertEquals(a.getString(R.string.hcwzxx, 0, 120, 320, 120), pos.getText().toString());
        a.findViewById(R.id.btn_ok).performClick();
        File out = records(app, 19, 1).get(0).getFile();
        assertEquals("video\naudio", TestSupport.probe(out, "stream=codec_type"));
        assertEquals("320\n240", TestSupport.probe(out, "stream=width,height", "v:0"));
        // The delayed clip ends at 2 + 1 = 3 seconds, after the 2-second first clip, so the output
        // lasts 3 seconds at the first clip's 320x240.
        assertEquals(3.0, TestSupport.duration(out), 0.15);
    }

    @Test
    public void videoMergeNeedsVip() throws Exception {
        TestSupport.loginWith("t9mergefree", 10, 0);
        File c1 = TestSupport.makeVideo("mergefree.mp4", 1, 320, 240, true);
        CVideoMergeActivity a = Robolectric.buildActivity(CVideoMergeActivity.class,
                new Intent().putExtra("KVFP", c1.getAbsolutePath())).setup().get();
        waitRows(a, R.id.lv_items, 1);
        a.findViewById(R.id.btn_ok).performClick();
        AlertDialog d = dialog(AlertDialog.class);
        // The refusal is a dialog with that message; no export is checked.
        assertEquals(a.getString(R.string.cgnzszdhykf), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    /** Gray pixels of the lower quarter of the frame at 1 s. */
    static byte[] lowerQuarter(File f) throws Exception {
        // crop=320:60:0:180 keeps the bottom 60 rows of a 320x240 frame (180 + 60 = 240); one gray
        // frame at 1 second is written raw to standard output, 320 * 60 = 19200 bytes.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "1", "-i", f.getAbsolutePath(), "-vf",
                "crop=320:60:0:180,format=gray", "-frames:v", "1", "-f", "rawvideo", "-").start();
        try (InputStream in = p.getInputStream()) {
            // The output is read fully before waitFor, so the process cannot block on a full pipe.
            byte[] b = in.readAllBytes();
            p.waitFor();
            return b;
        }
    }

    @Test
    public void subtitleStyledEventAsStreamAndBurnedIn() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t9sub", 5, 0);
        File fonts = PathUtils.getFontDir(app);
        fonts.mkdirs();
        // A system font is copied into the app's font directory so the style dialog has a default
        // font to show.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), new File(fonts, "dejavusans.ttf").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File src = TestSupport.makeVideo("sub.mp4", 2, 320, 240, true);
        CSubtitleActivity a = open(main, R.string.spzm, CSubtitleActivity.class, src);
        // the style dialog shows the default font once the video and the font are loaded
        assertTrue(TestSupport.waitFor(() -> {
            a.findViewById(R.id.fab_ass).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(R.id.tv_font_file) != null
                    && ((TextView) d.findViewById(R.id.tv_font_file)).getText().toString().startsWith("DejaVu");
        }, 10000));
        Dialog style = ShadowDialog.getLatestDialog();
        ((EditText) style.findViewById(R.id.et_font_size)).setText("40");
        style.findViewById(R.id.btn_save).performClick();
        shadowOf(a).clickMenuItem(R.id.action_add);
        RecyclerView list = a.findViewById(R.id.rv_subtitles);
        assertEquals(1, list.getAdapter().getItemCount());
        // The RecyclerView is measured and laid out by hand so it has a child view; without layout
        // getChildAt(0) returns null.
        list.measure(320, 480);
        list.layout(0, 0, 320, 480);
        list.getChildAt(0).performClick();
        // Tapping the event opens an input dialog for its text.
        input("Hello");

        a.findViewById(R.id.rb_soft).performClick();
        a.findViewById(R.id.btn_ok).performClick();
        File soft = records(app, 24, 1).get(0).getFile();
        assertEquals("video\naudio\nsubtitle", TestSupport.probe(soft, "stream=codec_type"));
        // The subtitle stream is converted to ASS text to check the event text and a style line
        // with the font name and size 40.
        String ass = TestSupport.run("ffmpeg", "-v", "error", "-i", soft.getAbsolutePath(), "-map", "0:s:0", "-f", "ass", "-");
        assertTrue(ass, ass.contains("Hello") && ass.contains("DejaVu Sans, 40,"));
        // 5 points drop to 3: each subtitle export costs 2.
        scoreBecomes(app, 3);

        a.findViewById(R.id.rb_hard).performClick();
        a.findViewById(R.id.btn_ok).performClick();
        // Two type-24 records now exist; the test takes get(0) as the burned-in one, the file
        // without a subtitle stream.
        File hard = records(app, 24, 2).get(0).getFile();
        assertEquals("video\naudio", TestSupport.probe(hard, "stream=codec_type"));
        assertEquals(2.0, TestSupport.duration(hard), 0.15);
        byte[] before = lowerQuarter(src);
        byte[] after = lowerQuarter(hard);
        long diff = 0;
        for (int i = 0; i < before.length; i++) {
            // & 0xff turns the signed bytes into 0..255 gray levels before the difference is
            // taken.
            diff += Math.abs((before[i] & 0xff) - (after[i] & 0xff));
        }
        // The mean difference per pixel uses integer division and must exceed 5, e.g. a sum of
        // 96000 over 19200 pixels gives exactly 5 and fails.
        assertTrue("text drawn: " + diff / before.length, diff / before.length > 5);
        // 3 points drop to 1.
        scoreBecomes(app, 1);
    }

    @Test
    public void subtitleExportWithoutEventsIsRefused() throws Exception {
        TestSupport.loginWith("t9subempty", 5, 0);
        File src = TestSupport.makeVideo("subempty.mp4", 1, 320, 240, false);
        CSubtitleActivity a = Robolectric.buildActivity(CSubtitleActivity.class,
                new Intent().putExtra("KVFP", src.getAbsolutePath())).setup().get();
        // performClick returns true when a click listener ran; the poll repeats until the style
        // dialog is the latest one.
        assertTrue(TestSupport.waitFor(() -> a.findViewById(R.id.fab_ass).performClick()
                && ShadowDialog.getLatestDialog() instanceof app.watermark.AssStyleDialog, 10000));
        a.findViewById(R.id.btn_ok).performClick();
        // Exporting with no subtitle events is refused with a toast.
        toastShows(a.getString(R.string.hxmysmkycld));
    }
}
