/*
 * Drives each edit tool screen on a generated 2 s 320x240 clip with audio, logged in with 30
 * points. open() builds a screen with the clip path in "KVFP" and waits for the preview. export()
 * taps OK, waits for the new records and for the score to fall by the configured cost, and returns
 * the outputs oldest first. refused() expects a screen message and no record. touch, spin and
 * pickTime send MotionEvents and idle the main looper so wheels and the crop box react as to a
 * finger. yavg measures frame brightness to check picture content.
 */
package com.garrolix.vcompress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garrolix.libs.android.common.widgets.WheelView;
import com.garrolix.libs.android.common.widgets.crop.CropLayout;
import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;
import com.garrolix.media.stub.Engine;
import com.garrolix.vcompress.activity.CAspectRatioActivity;
import com.garrolix.vcompress.activity.CClipDurationActivity;
import com.garrolix.vcompress.activity.CCropViewActivity;
import com.garrolix.vcompress.activity.CFadeActivity;
import com.garrolix.vcompress.activity.CFlipActivity;
import com.garrolix.vcompress.activity.CReverseActivity;
import com.garrolix.vcompress.activity.CRotationActivity;
import com.garrolix.vcompress.activity.CSplitActivity;
import com.garrolix.vcompress.activity.CTempoActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.resources.ResId;
import app.store.RecordDao;
import records.ExportRecord;
import storage.PathUtils;

import static com.garrolix.vcompress.TestSupport.duration;
import static com.garrolix.vcompress.TestSupport.probe;
import static com.garrolix.vcompress.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nine edit tools of the main grid, each through its screen on a generated 2 s video: the
 * controls set the parameters, the preview runs, OK passes the score gate, the output lands in the
 * output folder with its record and the points are deducted. A mistake the screen checks is tried
 * first where the screen has one.
 */
@RunWith(RobolectricTestRunner.class)
public class EditToolsTest {

    /**
     * Set per test by setUp; reverseAsksForPointsWhenShort replaces it with a low-score login.
     */
    private CApp app;
    /**
     * fadeOnAClipUnderASecondOffersNoLength swaps in a shorter clip before opening its screen.
     */
    private File video;

    @Before
    public void setUp() throws Exception {
        // 30 points leave room for the tests that export twice, such as flip and reverse.
        app = TestSupport.loginWith("edit_tools", 30, 0);
        video = TestSupport.makeVideo("edit.mp4", 2, 320, 240, true);
    }

    /**
     * export() relies on queryAll listing the newest record first.
     */
    private List<ExportRecord> records() {
        return new RecordDao(app, app.getDatabase()).queryAll();
    }

    /** Opens a tool screen as the main grid does and waits for its preview to run. */
    private <T extends Activity> T open(Class<T> tool) {
        T screen = Robolectric.buildActivity(tool, new Intent().putExtra("KVFP", video.getAbsolutePath())).setup().get();
        // The wait gives up after 10 s and fails with "the preview runs".
        assertTrue("the preview runs", waitFor(() -> Engine.state()[0] == 1, 10000));
        // runs what the screen posted with its media info (e.g. the crop box) if the check came first
        settle();
        return screen;
    }

    /** Taps OK, waits for the records of one export and the deduction; returns the outputs, oldest first. */
    private List<File> export(Activity screen, String scoreKey, int type, int outputs) {
        // Score and cost are read before the tap, so the later wait knows the exact target. For
        // example, a cost of 2 from 30 means waiting for 28.
        int score = app.getUserInfo().getScore();
        int cost = app.getConfig().getInteger(scoreKey);
        // The count before the tap lets the wait spot exactly `outputs` new rows, even with
        // records from earlier exports in this test.
        int before = records().size();
        screen.findViewById(R.id.btn_ok).performClick();
        // Export runs in the background, so the wait allows up to 30 s.
        assertTrue("records saved", waitFor(() -> records().size() == before + outputs, 30000));
        assertTrue("points deducted", waitFor(() -> app.getUserInfo().getScore() == score - cost, 10000));
        List<File> files = new ArrayList<>();
        // The newest `outputs` records are this export's. Inserting each at index 0 reverses them:
        // with records [part2, part1, …] the result is [part1, part2], as split's checks need.
        for (ExportRecord r : records().subList(0, outputs)) {
            assertEquals(type, r.getType());
            assertTrue(r.getFile().exists());
            // Every output must sit directly in the output folder, not in a subfolder.
            assertEquals(new File(PathUtils.getOutputDir(app)), r.getFile().getParentFile());
            files.add(0, r.getFile());
        }
        return files;
    }

    /** Taps OK expecting the screen's own message and no export. */
    private void refused(Activity screen, int message) {
        int before = records().size();
        screen.findViewById(R.id.btn_ok).performClick();
        toasted(screen, message);
        // Compares record counts only, so it holds whatever earlier tests left in the table.
        assertEquals(before, records().size());
    }

    private static void toasted(Activity screen, int message) {
        assertTrue(waitFor(() -> screen.getString(message).equals(TestSupport.toastText()), 5000));
    }

    private static void settle() {
        // Runs what is queued on the main looper, plus anything posted with a delay of up to 100
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down time and event time are the same; metaState 0 means no modifier keys.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool after dispatch; it must not be used again.
        e.recycle();
        // Idling after each event lets the view run any work it posted before the next event
        // arrives.
        settle();
    }

    /** Turns a wheel to the given row with a drag, as a finger would. */
    private static void spin(WheelView wheel, int row) {
        // The row height is taken as 16 sp × 2.4. This must match how WheelView spaces its rows;
        // if that changes, the drag lands on another row and the assertion below fails.
        float rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                wheel.getResources().getDisplayMetrics()) * 2.4f;
        // Moving to a higher row drags up. For example, from row 0 to row 1 gives dy = −rowHeight,
        // so the finger moves from y 500 up by one row.
        float dy = (wheel.getSelectedPosition() - row) * rowHeight;
        touch(wheel, MotionEvent.ACTION_DOWN, 10, 500);
        touch(wheel, MotionEvent.ACTION_MOVE, 10, 500 + dy);
        touch(wheel, MotionEvent.ACTION_UP, 10, 500 + dy);
        // Confirms the drag landed exactly on the wanted row before the picker is confirmed.
        assertEquals(row, wheel.getSelectedPosition());
    }

    /** Opens a time row's picker, sets seconds and milliseconds, and confirms. */
    private static void pickTime(Activity screen, int row, int second, int millis) {
        screen.findViewById(row).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog's wheels are found through ResId, because their ids come from the dialog's
        // own layout.
        spin(d.findViewById(ResId.secondWheel), second);
        spin(d.findViewById(ResId.millisWheel), millis);
        d.findViewById(ResId.confirm).performClick();
        settle();
    }

    /** Mean luma of a frame (negative counts from the end), after the given filters ("" or "crop=...,"). */
    private static double yavg(File f, String filters, int frame) throws Exception {
        // The file is opened through a lavfi movie source. The given filters run first, then
        // signalstats, and the csv=p=0 output prints one YAVG value per frame. Splitting on
        // whitespace turns these into a list.
        String[] lines = TestSupport.run("ffprobe", "-v", "error", "-f", "lavfi", "-i", "movie=" + f.getAbsolutePath()
                + "," + filters + "signalstats", "-show_entries", "frame_tags=lavfi.signalstats.YAVG", "-of", "csv=p=0").trim().split("\\s+");
        // A negative frame counts from the end. For example, −1 reads lines[length − 1], the last
        // frame.
        return Double.parseDouble(lines[frame < 0 ? lines.length + frame : frame]);
    }

    @Test
    public void clipKeepsTheChosenRange() throws Exception {
        CClipDurationActivity screen = open(CClipDurationActivity.class);
        // An end of 0 s is picked before any start is set, and the screen must refuse it with the
        // jssjbxdykssj toast.
        pickTime(screen, R.id.ll_jssj, 0, 0);
        toasted(screen, R.string.jssjbxdykssj);
        pickTime(screen, R.id.ll_kssj, 0, 500);
        // Start 0.5 s and end 1.5 s keep a 1.0 s range, which the duration check below expects.
        pickTime(screen, R.id.ll_jssj, 1, 500);
        // The end row shows the chosen end formatted as 00:00:01.50 inside the jssjgs text.
        assertEquals(screen.getString(R.string.jssjgs, "00:00:01.50"),
                ((TextView) screen.findViewById(R.id.tv_jssj)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.accb_precise)).setChecked(true);
        // With precise cutting on, the cut should land near 1.0 s instead of at a keyframe. Record
        // type 4 marks a clip.
        File out = export(screen, "clip_duration_score", 4, 1).get(0);
        assertEquals(1.0, duration(out), 0.1);
    }

    @Test
    public void clipDeletesTheChosenRange() throws Exception {
        CClipDurationActivity screen = open(CClipDurationActivity.class);
        // The range from 0.5 s to 1.0 s is cut out, so 2.0 − 0.5 = 1.5 s should remain.
        pickTime(screen, R.id.ll_kssj, 0, 500);
        pickTime(screen, R.id.ll_jssj, 1, 0);
        int before = records().size();
        // btn_remove exports directly, so export() is not used and the score is not checked here.
        screen.findViewById(R.id.btn_remove).performClick();
        assertTrue("record saved", waitFor(() -> records().size() == before + 1, 30000));
        // queryAll lists the newest record first, so index 0 is the output of this removal.
        File out = records().get(0).getFile();
        assertEquals(4, records().get(0).getType());
        assertEquals(1.5, duration(out), 0.1);
        // Removing a range must keep both streams of the source.
        assertEquals("video\naudio", probe(out, "stream=codec_type"));
    }

    @Test
    public void splitByDecimalDurationMakesParts() throws Exception {
        CSplitActivity screen = open(CSplitActivity.class);
        EditText number = screen.findViewById(R.id.et_number);
        ((RadioGroup) screen.findViewById(R.id.rg_type)).check(R.id.rb_by_count);
        // Splitting into one part is refused with fdgsbxdy1 while the by-count mode is checked.
        number.setText("1");
        refused(screen, R.string.fdgsbxdy1);
        ((RadioGroup) screen.findViewById(R.id.rg_type)).check(R.id.rb_by_duration);
        // 1.5 s pieces of a 2 s clip give 2 parts, which tv_info reports as count 2 and
        // 00:00:01.50.
        number.setText("1.5");
        assertEquals(screen.getString(R.string.yjfgwwgyp, 2, "00:00:01.50"),
                ((TextView) screen.findViewById(R.id.tv_info)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.accb_precise)).setChecked(true);
        // Two outputs are awaited. The first part is 1.5 s and the second part holds the remaining
        // 0.5 s.
        List<File> parts = export(screen, "split_score", 11, 2);
        assertEquals(1.5, duration(parts.get(0)), 0.1);
        assertEquals(0.5, duration(parts.get(1)), 0.1);
    }

    @Test
    public void cropMakesTheSizeItShows() throws Exception {
        CCropViewActivity screen = open(CCropViewActivity.class);
        CropLayout layout = screen.findViewById(R.id.cl_crops);
        // The crop box is the first child of CropLayout, and its touch events drive the resize.
        View box = layout.getChildAt(0);
        // drag the bottom-right corner to an odd size; the last move repeats so the text sees the laid-out box
        float x = box.getWidth() - 10;
        float y = box.getHeight() - 10;
        touch(box, MotionEvent.ACTION_DOWN, x, y);
        touch(box, MotionEvent.ACTION_MOVE, x - 151, y - 171);
        touch(box, MotionEvent.ACTION_MOVE, x - 151, y - 171);
        touch(box, MotionEvent.ACTION_UP, x - 151, y - 171);
        // The output is compared with the pixel size the screen shows, not with the drag distance.
        // This way the test does not depend on how screen pixels map to video pixels.
        Matcher m = Pattern.compile("width (\\d+) of 320, height (\\d+) of 240")
                .matcher(((TextView) screen.findViewById(R.id.tv_postion)).getText());
        assertTrue(m.find());
        File out = export(screen, "crop_view_score", 5, 1).get(0);
        assertEquals(m.group(1) + "\n" + m.group(2), probe(out, "stream=width,height", "v:0"));
        // The drag must have shrunk the crop below the source's 320 px width.
        assertTrue(Integer.parseInt(m.group(1)) < 320);
    }

    @Test
    public void aspectRatioPadsToCustomSize() throws Exception {
        CAspectRatioActivity screen = open(CAspectRatioActivity.class);
        RadioGroup ratios = screen.findViewById(R.id.rg_ratio);
        // The last radio button is the custom option, and choosing it opens the size dialog.
        ratios.getChildAt(ratios.getChildCount() - 1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_width)).setText("401");
        d.findViewById(R.id.btn_ok).performClick();
        // A width of 401 is refused with kdbxsos. The same dialog is filled in again below, so a
        // refusal must leave it open.
        toasted(screen, R.string.kdbxsos);
        ((EditText) d.findViewById(R.id.et_width)).setText("400");
        d.findViewById(R.id.btn_ok).performClick();
        // The accepted width 400 closes the dialog.
        assertFalse(d.isShowing());
        File out = export(screen, "aspect_ratio_score", 6, 1).get(0);
        // The output is 400 wide and keeps the source height of 240.
        assertEquals("400\n240", probe(out, "stream=width,height", "v:0"));
    }

    @Test
    public void rotationByCustomDegreeGrowsTheFrame() throws Exception {
        CRotationActivity screen = open(CRotationActivity.class);
        // rb_zdy opens the degree dialog. A degree of 0 is refused with jdbxdyl, and 30 is then
        // accepted in the same dialog.
        screen.findViewById(R.id.rb_zdy).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_degree)).setText("0");
        d.findViewById(R.id.btn_ok).performClick();
        toasted(screen, R.string.jdbxdyl);
        ((EditText) d.findViewById(R.id.et_degree)).setText("30");
        d.findViewById(R.id.btn_ok).performClick();
        // bounding box of 320x240 turned by 30 degrees, rounded up to even sides
        File out = export(screen, "rotation_score", 8, 1).get(0);
        // Width is 320·cos30 + 240·sin30 ≈ 277.1 + 120 = 397.1, which rounds up to 398. Height is
        // 320·sin30 + 240·cos30 ≈ 160 + 207.8 = 367.8, which rounds up to 368.
        assertEquals("398\n368", probe(out, "stream=width,height", "v:0"));
    }

    @Test
    public void flipMirrorsTheFrame() throws Exception {
        CFlipActivity screen = open(CFlipActivity.class);
        // OK with no direction checked is refused with qxzfzfs.
        refused(screen, R.string.qxzfzfs);
        ((CheckBox) screen.findViewById(R.id.acct_horizontall)).setChecked(true);
        // Horizontal flip costs flip_score, and record type 7 marks a flip.
        File out = export(screen, "flip_score", 7, 1).get(0);
        // the settings' file-name timestamp (on by default) adds the time, as its example shows
        assertTrue(out.getName(), out.getName().matches("edit_flip_video_\\d{6}\\.mp4"));
        // Mirroring keeps the frame size.
        assertEquals("320\n240", probe(out, "stream=width,height", "v:0"));
        // the left half now holds what was on the right
        assertEquals(yavg(video, "crop=160:240:160:0,", 0), yavg(out, "crop=160:240:0:0,", 0), 2);
        // The test needs the source's left half to differ from its right half by more than 20 in
        // brightness. Otherwise the match above would prove nothing.
        assertTrue(Math.abs(yavg(video, "crop=160:240:0:0,", 0) - yavg(out, "crop=160:240:0:0,", 0)) > 20);
        // With the timestamp pref off, the same export gets the plain name.
        EncryptedPrefs.getInstance(app).putBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", false);
        try {
            // A second export on the same screen costs points again; the 30-point login covers
            // both.
            assertEquals("edit_flip_video.mp4", export(screen, "flip_score", 7, 1).get(0).getName());
        } finally {
            // EncryptedPrefs outlives this test's app, so the pref is removed even if a check
            // fails, giving later tests the default back.
            EncryptedPrefs.getInstance(app).remove("PREF_KEY_FILE_NAME_TIMESTAMP");
        }
    }

    @Test
    public void reverseKeepsOrDropsTheAudio() throws Exception {
        CReverseActivity screen = open(CReverseActivity.class);
        File out = export(screen, "reverse_score", 10, 1).get(0);
        assertEquals("video\naudio", probe(out, "stream=codec_type"));
        // Reversing keeps the frame count of the source's video stream.
        assertEquals(probe(video, "stream=nb_frames", "v:0"), probe(out, "stream=nb_frames", "v:0"));
        ((CheckBox) screen.findViewById(R.id.accb_no_audio)).setChecked(true);
        // The second export on the same screen drops the audio when accb_no_audio is checked.
        out = export(screen, "reverse_score", 10, 1).get(0);
        assertEquals("video", probe(out, "stream=codec_type"));
        // Dropping audio leaves the 2 s length unchanged.
        assertEquals(2.0, duration(out), 0.1);
    }

    @Test
    public void reverseAsksForPointsWhenShort() throws Exception {
        // A 1-point login replaces setUp's 30, so the reverse cost shown below cannot be paid.
        app = TestSupport.loginWith("edit_tools_short", 1, 0);
        CReverseActivity screen = open(CReverseActivity.class);
        screen.findViewById(R.id.btn_ok).performClick();
        // The needed points, 2, are formatted into the lib_plugins_ndjfyjbzhymjf message the
        // dialog must show.
        String need = screen.getString(R.string.lib_plugins_ndjfyjbzhymjf, 2);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && need.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 5000));
        // Nothing is exported and the single point stays untouched.
        assertTrue(records().isEmpty());
        assertEquals(1, (int) app.getUserInfo().getScore());
    }

    @Test
    public void tempoSpeedsUp() throws Exception {
        CTempoActivity screen = open(CTempoActivity.class);
        ((SeekBar) screen.findViewById(R.id.acsb_tempo)).setProgress(100);
        // Progress 100 on the seek bar shows as x1.50 after the speed label.
        assertEquals(screen.getString(R.string.speed) + "(x1.50)",
                ((TextView) screen.findViewById(R.id.tv_param)).getText().toString());
        File out = export(screen, "tempo_score", 9, 1).get(0);
        // A 2 s clip at 1.5× speed lasts 2 / 1.5 ≈ 1.33 s.
        assertEquals(2 / 1.5, duration(out), 0.1);
    }

    @Test
    public void fadeOutOnlyDarkensTheEnd() throws Exception {
        CFadeActivity screen = open(CFadeActivity.class);
        // OK with no fade length chosen is refused with swxzsj.
        refused(screen, R.string.swxzsj);
        screen.findViewById(R.id.tv_fade_out).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Row 1 of the fade-out wheel picks the first length above row 0.
        spin(d.findViewById(ResId.wheel), 1);
        d.findViewById(ResId.confirm).performClick();
        ((CheckBox) screen.findViewById(R.id.acct_audio)).setChecked(true);
        // Record type 20 marks a fade; acct_audio makes the fade apply to the sound as well.
        File out = export(screen, "video_fade_score", 20, 1).get(0);
        assertEquals(2.0, duration(out), 0.1);
        // A luma average below 25 on the last frame means the end has faded toward black.
        assertTrue(yavg(out, "", -1) < 25);
        // no fade-in was chosen (0 s): the start keeps the source's brightness
        assertEquals(yavg(video, "", 0), yavg(out, "", 0), 3);
    }

    @Test
    public void fadeOnAClipUnderASecondOffersNoLength() throws Exception {
        // A 0.5 s clip replaces setUp's video before the screen opens.
        video = TestSupport.makeVideo("edit_short.mp4", 0.5, 320, 240, true);
        CFadeActivity screen = open(CFadeActivity.class);
        screen.findViewById(R.id.tv_fade_out).performClick();
        // The fade-out picker is confirmed without turning its wheel, so no length gets set. OK
        // must then be refused as if nothing were chosen.
        ShadowDialog.getLatestDialog().findViewById(ResId.confirm).performClick();
        refused(screen, R.string.swxzsj);
    }
}
