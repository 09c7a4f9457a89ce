/*
 * Drives six output tools end to end under Robolectric: each test logs in with a point balance,
 * builds media files, taps the tool on the main grid, answers the file pick, fills in the tool
 * screen and presses its button. Results are checked three ways: the export record the tool saves
 * (looked up by type through RecordDao), the output file as probed by ffmpeg-based helpers, and
 * the point balance afterwards. openTool, picked, answerPick and pickOnScreen answer the file
 * library, while records, output, toastText and score read back what the app stored or showed.
 * Waits go through TestSupport.waitFor because the work finishes some time after the button press.
 */
package com.garrolix.vcompress;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.common.activity.FileLibraryActivity;
import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.media.stub.Engine;
import com.garrolix.vcompress.activity.CConcatenationActivity;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.CMakeM3U8Activity;
import com.garrolix.vcompress.activity.CMd5ChangeActivity;
import com.garrolix.vcompress.activity.CVideoAlbumActivity;
import com.garrolix.vcompress.activity.CVideoCoverActivity;
import com.garrolix.vcompress.activity.CVideoToImageActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import app.dialogs.SelectionDialog;
import app.login.AccountManager;
import app.media.LayoutAdapter;
import app.resources.ResId;
import app.store.RecordDao;
import app.transcode.FileEntry;
import records.ExportRecord;
import text.FileNameUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The output tools through their screens: M3U8, video to image, cover, MD5 change, album, concatenation. */
@RunWith(RobolectricTestRunner.class)
public class OutputToolsTest {

    /** Taps a tool in the main grid; a file pick it opens is answered with files. Returns the tool's intent. */
    static Intent openTool(CMainActivity main, int title, File... files) {
        // The grid position is found by matching the tool's title text in StartTest.toolTitles, so
        // the test does not depend on the order of the grid.
        GridView grid = main.findViewById(R.id.gv_menus);
        int i = StartTest.toolTitles(main).indexOf(main.getString(title));
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
        // A tap may start either the file library or the tool screen directly, and the class-name
        // check below tells which. Tools opened here with no files pick their files later on their
        // own screen.
        Intent next = TestSupport.nextStarted(main, 5000);
        assertNotNull(next);
        if (next.getComponent().getClassName().endsWith("FileLibraryActivity")) {
            // Answering the library with RESULT_OK and the paths makes the main screen start the
            // tool, so a second intent is awaited and returned.
            shadowOf(main).receiveResult(next, Activity.RESULT_OK, picked(files));
            next = TestSupport.nextStarted(main, 5000);
        }
        return next;
    }

    /** The file library's answer: the picked files. */
    static Intent picked(File... files) {
        // Absolute paths go under FileLibraryActivity.KEY_SELECTED_FILES; with no files the array
        // is empty, not null.
        String[] paths = new String[files.length];
        for (int k = 0; k < files.length; k++) {
            paths[k] = files[k].getAbsolutePath();
        }
        return new Intent().putExtra(FileLibraryActivity.KEY_SELECTED_FILES, paths);
    }

    /**
     * Picks the files on the file library screen that opener started with pick (they are copied
     * into its folder first) and hands its answer back; returns the OK button's text.
     */
    static String pickOnScreen(Activity opener, Intent pick, File... files) throws Exception {
        // ROOT_PATH is the folder the library lists, so copying the files there (replacing
        // same-named copies) is what makes them show up as rows.
        File root = new File(pick.getStringExtra("ROOT_PATH"));
        root.mkdirs();
        for (File f : files) {
            Files.copy(f.toPath(), new File(root, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Unlike picked(), a real AdFileLibraryActivity is built from the opener's intent, so its
        // limits and button text are exercised.
        AdFileLibraryActivity library = Robolectric.buildActivity(AdFileLibraryActivity.class, pick).setup().get();
        ListView list = library.findViewById(R.id.lv_files);
        for (File f : files) {
            // Each file is matched to its row by name; a name listed twice would be tapped twice.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((File) list.getAdapter().getItem(i)).getName().equals(f.getName())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        TextView ok = library.findViewById(R.id.btn_ok);
        // The text is read before the tap, while it still reflects the selection.
        String text = ok.getText().toString();
        ok.performClick();
        // The library's result code and intent are handed to the opener under the original pick
        // intent, as the system would deliver them.
        shadowOf(opener).receiveResult(pick, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        return text;
    }

    /** Answers the file pick a tool screen opened. */
    static void answerPick(Activity screen, File... files) {
        // The next intent the tool screen starts is taken as its pick request and answered with
        // RESULT_OK and the files.
        Intent pick = TestSupport.nextStarted(screen, 5000);
        assertNotNull(pick);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked(files));
    }

    /**
     * A fresh RecordDao over the app's database is queried on each call, so a polling caller sees
     * records saved since its previous call; all records are read and then filtered by type.
     */
    static List<ExportRecord> records(CApp app, int type) {
        List<ExportRecord> out = new ArrayList<>();
        for (ExportRecord r : new RecordDao(app, app.getDatabase()).queryAll()) {
            if (r.getType() == type) {
                out.add(r);
            }
        }
        return out;
    }

    /** The text of the latest toast (the app's toasts are views with an icon and a message). */
    static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        // Null when no toast has been shown yet; otherwise the message is read from the toast's
        // own view through ResId.message_text.
        return t == null ? null : ((TextView) t.getView().findViewById(ResId.message_text)).getText().toString();
    }

    /** The newest export record of a type, waiting for it; else fails with what the screen said. */
    static File output(CApp app, int type) {
        // Polls for up to 30 seconds for a record of the type. On timeout the assertion message
        // carries the latest toast and the latest dialog's message (or the dialog itself when it
        // has no message view), which shows what the tool reported.
        boolean done = TestSupport.waitFor(() -> !records(app, type).isEmpty(), 30000);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d == null ? null : d.findViewById(android.R.id.message);
        assertTrue("no output; toast: " + toastText() + ", dialog: "
                + (msg == null ? d : msg.getText()), done);
        // Takes the first matching record in queryAll's order and returns its file.
        return records(app, type).get(0).getFile();
    }

    static int score(CApp app) {
        Integer s = app.getUserInfo().getScore();
        // A user with no score counts as 0, so waits such as score(app) == 8 do not fail on null
        // unboxing.
        return s == null ? 0 : s;
    }

    @Test
    public void m3u8PlaylistAndSegments() throws Exception {
        // Starts with 10 points; the final wait for 8 means this tool charges 2.
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t7m3u8", 10, 0);
        File video = TestSupport.makeVideo("m3u8in.mp4", 3, 320, 240, true);
        Intent it = openTool(main, R.string.m3u8cj, video);
        CMakeM3U8Activity tool = Robolectric.buildActivity(CMakeM3U8Activity.class, it).setup().get();
        EditText name = tool.findViewById(R.id.et_name);
        // The name field is filled once the video has been read, so the settings are typed only
        // after that.
        assertTrue(TestSupport.waitFor(() -> name.getText().length() > 0, 10000));
        ((EditText) tool.findViewById(R.id.et_duration)).setText("1");
        ((EditText) tool.findViewById(R.id.et_prefix)).setText("http://cdn.example/v/");
        // A segment length of 1 on a 3-second video means 3 segments, each named after the input
        // plus an index, with the typed prefix placed before each segment name in the playlist.
        tool.findViewById(R.id.btn_ok).performClick();
        File zip = output(app, 13);
        long segments;
        String playlist;
        // The result is one zip holding the .ts segments and m3u8in.m3u8; try-with-resources
        // closes it before the asserts run.
        try (ZipFile z = new ZipFile(zip)) {
            segments = z.stream().filter(e -> e.getName().endsWith(".ts")).count();
            playlist = new String(z.getInputStream(z.getEntry("m3u8in.m3u8")).readAllBytes());
        }
        assertEquals(3, segments);
        assertTrue(playlist, playlist.contains("http://cdn.example/v/m3u8in0.ts"));
        assertTrue(TestSupport.waitFor(() -> score(app) == 8, 10000));
    }

    /** Opens a label's selection dialog, turns its wheel to an entry and confirms it. */
    static void select(Activity screen, int label, int index) {
        // The label opens a SelectionDialog; setSelectedIndex stands in for turning the wheel, and
        // confirm applies the choice.
        screen.findViewById(label).performClick();
        SelectionDialog d = (SelectionDialog) ShadowDialog.getLatestDialog();
        d.setSelectedIndex(index);
        d.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void videoToGifWithFrameRateAndScale() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t7gif", 10, 0);
        // A 2-second 320x240 video without sound.
        File video = TestSupport.makeVideo("gifin.mp4", 2, 320, 240, false);
        Intent it = openTool(main, R.string.spzdt, video);
        CVideoToImageActivity tool = Robolectric.buildActivity(CVideoToImageActivity.class, it).setup().get();
        ViewGroup crops = tool.findViewById(R.id.cl_crops);
        // Waits for the first crop choice to appear.
        assertTrue(TestSupport.waitFor(() -> crops.getChildCount() > 0, 10000));
        // the full-frame crop comes a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Entry 13 of the frame-rate wheel shows 10 fps (checked just below), entry 50 of the
        // scale wheel turns 320x240 into 160x120, and format entry 0 gives a GIF; the probes after
        // the export confirm each value.
        select(tool, R.id.tv_fps, 13);
        select(tool, R.id.tv_scale, 50);
        select(tool, R.id.tv_format, 0);
        assertEquals(tool.getString(R.string.zlgs, "10"), ((TextView) tool.findViewById(R.id.tv_fps)).getText().toString());
        tool.findViewById(R.id.btn_ok).performClick();
        // A type-16 record is expected; the balance going from 10 to 9 at the end means one point
        // was charged.
        File gif = output(app, 16);
        assertTrue(gif.getName().endsWith(".gif"));
        assertEquals("gif", TestSupport.probe(gif, "stream=codec_name"));
        assertEquals("10/1", TestSupport.probe(gif, "stream=r_frame_rate"));
        assertEquals("160", TestSupport.probe(gif, "stream=width"));
        assertEquals("120", TestSupport.probe(gif, "stream=height"));
        assertTrue(TestSupport.waitFor(() -> score(app) == 9, 10000));
    }

    @Test
    public void coverFromCurrentFrameAsIntro() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t7cover", 10, 0);
        // A 2.6-second video with sound; its probed length, not 2.6, is the reference for the
        // preview check and for the output length.
        File video = TestSupport.makeVideo("coverin.mp4", 2.6, 320, 240, true);
        double length = TestSupport.duration(video);
        Intent it = openTool(main, R.string.spfm, video);
        CVideoCoverActivity tool = Robolectric.buildActivity(CVideoCoverActivity.class, it).setup().get();
        // this screen's preview (of this length) has played half a second
        assertTrue(TestSupport.waitFor(() -> Math.abs(Engine.state()[4] - length) < 0.01 && Engine.state()[3] > 0.5, 10000));
        // Tapping the image area offers a list of cover sources; item 0 is taken, and iv_img
        // becomes visible once the cover is set.
        tool.findViewById(R.id.fl_image).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        types.getListView().performItemClick(null, 0, 0);
        assertTrue(TestSupport.waitFor(() -> tool.findViewById(R.id.iv_img).getVisibility() == View.VISIBLE, 10000));
        ((CompoundButton) tool.findViewById(R.id.accb_enhance_mode)).setChecked(true);
        ((EditText) tool.findViewById(R.id.et_duration)).setText("1");
        // With enhance mode on and a 1-second duration, the output keeps the cover as an attached
        // MJPEG picture in stream v:1 and runs about length + 1 seconds, e.g. 2.6 + 1 = 3.6 within
        // 0.2.
        tool.findViewById(R.id.btn_ok).performClick();
        File out = output(app, 25);
        assertEquals("1", TestSupport.probe(out, "stream_disposition=attached_pic", "v:1"));
        assertEquals("mjpeg", TestSupport.probe(out, "stream=codec_name", "v:1"));
        assertEquals(length + 1, TestSupport.duration(out), 0.2);
        assertTrue(TestSupport.waitFor(() -> score(app) == 9, 10000));
    }

    static String rowText(RecyclerView list, int row, int id) {
        // Null when the row is not laid out, which is why callers wait for the holder first.
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(row);
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void md5ChangedForSeveralFiles() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t7md5", 10, 0);
        File video = TestSupport.makeVideo("md5in.mp4", 2, 320, 240, true);
        File audio = TestSupport.makeAudio("md5in.m4a", 2);
        // Opened without files: this screen adds files through its add menu item, which answerPick
        // then answers.
        Intent it = openTool(main, R.string.md5xg);
        CMd5ChangeActivity tool = Robolectric.buildActivity(CMd5ChangeActivity.class, it).setup().get();
        shadowOf(tool).clickMenuItem(R.id.action_add);
        answerPick(tool, video, audio);
        RecyclerView list = tool.findViewById(R.id.rv_audios);
        // Two rows, one per picked file.
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2, 10000));
        tool.findViewById(R.id.btn_next).performClick();
        // Waits for both type-27 records before checking the row states.
        assertTrue(TestSupport.waitFor(() -> records(app, 27).size() == 2, 30000));
        // the last row is marked done after its record is saved
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null
                && tool.getString(R.string.zhcg).equals(rowText(list, 1, R.id.tv_status)), 5000);
        for (int row = 0; row < 2; row++) {
            assertEquals(tool.getString(R.string.zhcg), rowText(list, row, R.id.tv_status));
        }
        for (ExportRecord r : records(app, 27)) {
            File out = r.getFile();
            // The source is matched by extension: an .mp4 output comes from the video, anything
            // else from the audio.
            File src = out.getName().endsWith(".mp4") ? video : audio;
            // The content must change, so the output's MD5 has to differ from the source's.
            assertNotEquals(FileNameUtils.md5(src), FileNameUtils.md5(out));
            // every stream is kept
            assertEquals(TestSupport.probe(src, "stream=codec_type"), TestSupport.probe(out, "stream=codec_type"));
            // the tail half second is cut away (a copied video ends on a whole frame group)
            assertEquals(TestSupport.duration(src) - 0.5, TestSupport.duration(out), 0.25);
        }
        // Two files take 10 points down to 8, one point per file.
        assertTrue(TestSupport.waitFor(() -> score(app) == 8, 10000));
    }

    /** The average colour {r, g, b} of the frame at t seconds. */
    static int[] rgbAt(File video, double t) throws Exception {
        // One shared frame.ppm in the media folder, which -y overwrites on each call.
        File ppm = new File(TestSupport.mediaDir(), "frame.ppm");
        // ffmpeg seeks to t, takes one frame, scales it to a single pixel (which averages the
        // frame) and writes it as an rgb24 PPM.
        TestSupport.run("ffmpeg", "-y", "-v", "error", "-ss", "" + t, "-i", video.getAbsolutePath(), "-frames:v", "1",
                "-vf", "scale=1:1", "-pix_fmt", "rgb24", ppm.getAbsolutePath());
        byte[] b = Files.readAllBytes(ppm.toPath());
        // A 1x1 rgb24 PPM ends with exactly three pixel bytes after its header, so the last three
        // bytes are r, g and b; & 255 turns Java's signed bytes into 0-255.
        return new int[]{b[b.length - 3] & 255, b[b.length - 2] & 255, b[b.length - 1] & 255};
    }

    @Test
    public void albumFromPhotosDraggedAndDeleted() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t7album", 10, 0);
        // Three solid 320x240 images.
        File red = TestSupport.makeImage("red.png", 320, 240, "red");
        File green = TestSupport.makeImage("green.png", 320, 240, "green");
        File blue = TestSupport.makeImage("blue.png", 320, 240, "blue");
        Intent it = openTool(main, R.string.spxc);
        CVideoAlbumActivity tool = Robolectric.buildActivity(CVideoAlbumActivity.class, it).setup().get();
        answerPick(tool, red, green, blue);
        RecyclerView photos = tool.findViewById(R.id.rv_photos);
        assertTrue(TestSupport.waitFor(() -> photos.getAdapter().getItemCount() == 3
                && photos.findViewHolderForAdapterPosition(2) != null, 10000));
        // The width field takes the photos' width, 320.
        assertEquals("320", ((EditText) tool.findViewById(R.id.et_width)).getText().toString());
        // drag the red photo from the first place to the last: green, blue, red
        ItemTouchHelper touch = (ItemTouchHelper) photos.getItemDecorationAt(0);
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ((ItemTouchHelper.Callback) f.get(touch)).onMove(photos, photos.findViewHolderForAdapterPosition(0),
                photos.findViewHolderForAdapterPosition(2));
        // waitFor with a condition that is never true just lets 200 ms pass, so the move is
        // applied.
        TestSupport.waitFor(() -> false, 200);
        // delete the photo now in the middle (blue)
        photos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the positive button confirms the delete, two photos remain: green, then red.
        assertTrue(TestSupport.waitFor(() -> photos.getAdapter().getItemCount() == 2, 5000));
        ((EditText) tool.findViewById(R.id.et_image_duration)).setText("1");
        // One second per image, so two images make 2.0 seconds, and frames at 0.5 and 1.5 fall in
        // the first and second image.
        tool.findViewById(R.id.btn_ok).performClick();
        File out = output(app, 23);
        assertEquals(2.0, TestSupport.duration(out), 0.1);
        assertEquals("320", TestSupport.probe(out, "stream=width", "v:0"));
        int[] first = rgbAt(out, 0.5);
        int[] second = rgbAt(out, 1.5);
        // The colour checks leave room for encoding: green above 100 with red and blue below 60,
        // then red above 200 with the others below 60.
        assertTrue("green first: " + Arrays.toString(first), first[1] > 100 && first[0] < 60 && first[2] < 60);
        assertTrue("red second: " + Arrays.toString(second), second[0] > 200 && second[1] < 60 && second[2] < 60);
        assertTrue(TestSupport.waitFor(() -> score(app) == 8, 10000));
    }

    @Test
    public void vipPicksAnyNumberOfPhotosAtOnce() throws Exception {
        CMainActivity main = TestSupport.startApp();
        // Zero points but 30 as the third argument, as in the other VIP tests.
        TestSupport.loginWith("t7albumvip", 0, 30);
        File red = TestSupport.makeImage("vred.png", 64, 48, "red");
        File green = TestSupport.makeImage("vgreen.png", 64, 48, "green");
        CVideoAlbumActivity tool = Robolectric.buildActivity(CVideoAlbumActivity.class, openTool(main, R.string.spxc)).setup().get();
        Intent pick = TestSupport.nextStarted(tool, 5000);
        // For this VIP user the album screen asks the library for -1 as its file limit.
        assertEquals(-1, pick.getIntExtra("KEY_REQUEST_MAX_FILES", 0));
        // pickOnScreen runs the real library, and its OK button text must be album_picker_ok_any
        // with the count 2.
        assertEquals(tool.getString(R.string.album_picker_ok_any, 2), pickOnScreen(tool, pick, red, green));
        RecyclerView photos = tool.findViewById(R.id.rv_photos);
        assertTrue(TestSupport.waitFor(() -> photos.getAdapter().getItemCount() == 2, 10000));
    }

    @Test
    public void concatenationJoinsInListOrder() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t7concat", 10, 0);
        File a = TestSupport.makeVideo("concat_a.mp4", 2, 320, 240, true);
        // A 2-second 320x240 clip and a 1-second 160x120 clip, both with sound.
        File b = TestSupport.makeVideo("concat_b.mp4", 1, 160, 120, true);
        Intent it = openTool(main, R.string.sppj);
        CConcatenationActivity tool = Robolectric.buildActivity(CConcatenationActivity.class, it).setup().get();
        answerPick(tool, a, b);
        ListView list = tool.findViewById(R.id.lv_audios);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 10000)); // 2 files and the footer
        // Moving row 0 down puts concat_b first; after idling 300 ms the row view is fetched fresh
        // from the adapter so the new order is read.
        list.getAdapter().getView(0, null, list).findViewById(R.id.itv_down).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView firstName = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_name);
        assertEquals("concat_b.mp4", firstName.getText().toString());
        tool.findViewById(R.id.btn_next).performClick();
        // 2 + 1 = 3 seconds within 0.15; the output is 320 wide even though the clip now first is
        // 160 wide, and its audio is AAC.
        File out = output(app, 12);
        assertEquals(3.0, TestSupport.duration(out), 0.15);
        assertEquals("320", TestSupport.probe(out, "stream=width", "v:0"));
        assertEquals("aac", TestSupport.probe(out, "stream=codec_name", "a:0"));
        assertTrue(TestSupport.waitFor(() -> score(app) == 8, 10000));
    }

    @Test
    public void concatenationOfASilentClipWithASoundClipIsRefused() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t7concatmute", 10, 0);
        // One clip without sound and one with.
        File a = TestSupport.makeVideo("concat_mute.mp4", 1, 160, 120, false);
        File b = TestSupport.makeVideo("concat_sound.mp4", 1, 160, 120, true);
        CConcatenationActivity tool = Robolectric.buildActivity(CConcatenationActivity.class, openTool(main, R.string.sppj)).setup().get();
        answerPick(tool, a, b);
        ListView list = tool.findViewById(R.id.lv_audios);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 3, 10000));
        tool.findViewById(R.id.btn_next).performClick();
        // The tool refuses with the clsb alert, and afterwards there is no type-12 record and the
        // 10 points are kept.
        assertTrue(TestSupport.waitFor(() -> tool.getString(R.string.clsb).equals(OverlayTest.alertMessage()), 10000));
        assertTrue(records(app, 12).isEmpty());
        assertEquals(10, score(app));
    }

    @Test
    public void m3u8RefusesZeroSegmentsAndShortPoints() throws Exception {
        CMainActivity main = TestSupport.startApp();
        // Only 1 point and a 1-second silent video.
        CApp app = TestSupport.loginWith("t7m3u8short", 1, 0);
        File video = TestSupport.makeVideo("m3u8short.mp4", 1, 320, 240, false);
        CMakeM3U8Activity tool = Robolectric.buildActivity(CMakeM3U8Activity.class,
                openTool(main, R.string.m3u8cj, video)).setup().get();
        EditText name = tool.findViewById(R.id.et_name);
        assertTrue(TestSupport.waitFor(() -> name.getText().length() > 0, 10000));
        ((EditText) tool.findViewById(R.id.et_duration)).setText("0");
        // A segment length of 0 is rejected with the fdscbxdy0 toast before any work starts.
        tool.findViewById(R.id.btn_ok).performClick();
        assertTrue(TestSupport.waitFor(() -> tool.getString(R.string.fdscbxdy0).equals(toastText()), 10000));
        // 1 point where the tool costs 2: the need-points dialog, no work
        ((EditText) tool.findViewById(R.id.et_duration)).setText("1");
        tool.findViewById(R.id.btn_ok).performClick();
        // Lets 300 ms pass for the need-points dialog to show.
        TestSupport.waitFor(() -> false, 300);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The message carries the cost, 2.
        assertEquals(tool.getString(R.string.lib_plugins_ndjfyjbzhymjf, 2), msg.getText().toString());
        // Another half second gives any started job time to save a record, so the empty check
        // below holds meaning.
        TestSupport.waitFor(() -> false, 500);
        assertTrue(records(app, 13).isEmpty());
        assertEquals(1, score(app));
    }

    @Test
    public void md5LeavingMidwayCancelsTheRestAndChargesOnlySuccesses() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t7md5stop", 10, 0);
        // Three files: a video and two audios, 2 seconds each.
        File[] files = {TestSupport.makeVideo("stop1.mp4", 2, 320, 240, true), TestSupport.makeAudio("stop2.m4a", 2),
                TestSupport.makeAudio("stop3.m4a", 2)};
        // The controller is kept so that the screen can later be driven through pause, stop and
        // destroy.
        ActivityController<CMd5ChangeActivity> screen = Robolectric.buildActivity(CMd5ChangeActivity.class,
                openTool(main, R.string.md5xg)).setup();
        CMd5ChangeActivity tool = screen.get();
        shadowOf(tool).clickMenuItem(R.id.action_add);
        answerPick(tool, files);
        RecyclerView list = tool.findViewById(R.id.rv_audios);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3, 10000));
        // The adapter's FileEntry items are copied into a list now, so their statuses can still be
        // read after the screen is destroyed.
        List<FileEntry> entries = new ArrayList<>(((LayoutAdapter<FileEntry>) list.getAdapter()).getItems());
        tool.findViewById(R.id.btn_next).performClick();
        // Back asks first, then the screen closes while the files are being worked on
        tool.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Destroying the screen while files are still being worked on is what cancels the rest.
        screen.pause().stop().destroy();
        // Waits until every entry's status is above 2, which the test treats as finished; status 3
        // counts as a success.
        assertTrue(TestSupport.waitFor(() -> entries.stream().allMatch(e -> e.getStatus() > 2), 10000));
        assertEquals("the last file is cancelled", 5, entries.get(2).getStatus());
        long done = entries.stream().filter(e -> e.getStatus() == 3).count();
        // Gives any record still being saved 1.5 seconds before the count is compared.
        TestSupport.waitFor(() -> false, 1500);
        // Only the successful files get a record.
        assertEquals(done, records(app, 27).size());
        boolean[] refreshed = {false};
        // The account info is refreshed and awaited before the score is read; the callback only
        // flags completion.
        AccountManager.getInstance().refreshAccountInfo(app, (ok, user) -> refreshed[0] = true);
        TestSupport.waitFor(() -> refreshed[0], 10000);
        // One point per successful file, e.g. one success leaves 10 - 1 = 9.
        assertEquals(10 - done, score(app));
    }
}
