/*
 * Checks the compress tool end to end under Robolectric. First it checks the media engine's probe
 * on a generated clip. Then it follows the main grid's tool entry: it opens the file library, and
 * the library's result makes the main screen start the compress screen with the picked path in the
 * "KVFP" extra. Last it checks that screen's size form and its refusals. The compress tests share
 * open(), which returns only once the screen reports previewing and Engine.state()[0] is 1.
 * Outputs are found by name prefix in the output folder and checked through TestSupport's duration
 * and probe helpers and the RecordDao table.
 */
package com.garrolix.vcompress;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrolix.media.MediaInfo;
import com.garrolix.media.MediaTools;
import com.garrolix.media.stub.Engine;
import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.vcompress.activity.CCompressActivity;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.store.RecordDao;
import records.ExportRecord;
import storage.PathUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media engine's probe, file picking from the main grid, and the compress tool from its screen. */
@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    @Test
    public void probeGivesSizeDurationAndStreams() throws Exception {
        TestSupport.app();
        // The clip is built with the trailing flag set, and the asserts below expect one audio
        // stream beside the video, so this probe covers both stream lists.
        File video = TestSupport.makeVideo("probe.mp4", 2, 320, 240, true);
        MediaInfo info = MediaTools.probeMedia(video.getAbsolutePath());
        // The 0.1 s tolerance lets a container duration differ a little from the nominal 2 s
        // without failing.
        assertEquals(2.0, info.getDurationSecond(), 0.1);
        assertEquals(1, info.getVideos().size());
        assertEquals(320, info.getVideos().get(0).getWidth());
        assertEquals(240, info.getVideos().get(0).getHeight());
        assertEquals("h264", info.getVideos().get(0).getVideoCodec());
        assertEquals(1, info.getAudios().size());
        // Stream indexes count across the whole file, so with the video at index 0 the single
        // audio stream reports index 1.
        assertEquals(1, info.getAudios().get(0).getStreamIndex());
    }

    @Test
    public void pickerReturnsTheChosenVideoToTheTool() throws Exception {
        TestSupport.loginWith("compress_pick", 10, 0);
        CMainActivity main = TestSupport.startApp();
        GridView grid = main.findViewById(R.id.gv_menus);
        // The grid position is looked up by the tool's wjys title, so the test keeps working if
        // the grid's order changes.
        int compress = StartTest.toolTitles(main).indexOf(main.getString(R.string.wjys));
        // performItemClick needs a row view; getView with a null convertView builds a fresh one
        // for that position.
        grid.performItemClick(grid.getAdapter().getView(compress, null, grid), compress, 0);
        // The next started activity is awaited for up to 5 s, because the grid click may start the
        // picker only after other work. It must be the file library, not the compress screen
        // itself.
        Intent pick = TestSupport.nextStarted(main, 5000);
        assertEquals(AdFileLibraryActivity.class.getName(), pick.getComponent().getClassName());

        // The library lists the folder named in the picker intent's ROOT_PATH extra. The files
        // must therefore be in place before the library activity is built below, since it reads
        // its list on setup.
        File root = new File(pick.getStringExtra("ROOT_PATH"));
        root.mkdirs();
        File video = TestSupport.makeVideo("picked clip.mp4", 1, 320, 240, false);
        File chosen = new File(root, video.getName());
        // The name "picked clip.mp4" has a space, so the path handed on to the tool must survive
        // spaces intact.
        Files.copy(video.toPath(), chosen.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A text file sits beside the video so the listing can be checked to hold only video
        // files.
        Files.write(new File(root, "notes.txt").toPath(), "not a video".getBytes());

        // The library is built from the very intent main started, so it sees the same ROOT_PATH
        // and any other extras.
        AdFileLibraryActivity library = Robolectric.buildActivity(AdFileLibraryActivity.class, pick).setup().get();
        ListView list = library.findViewById(R.id.lv_files);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        assertFalse(names.contains("notes.txt"));
        // The row is found by name, not by position, because the folder may hold other files and
        // the sort order is not fixed here.
        int at = names.indexOf(chosen.getName());
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        library.findViewById(R.id.btn_ok).performClick();
        // Tapping OK after a choice must end the library screen; its result code and intent are
        // then read from its shadow.
        assertTrue(library.isFinishing());

        // receiveResult hands the library's result to main as the answer to the pick request,
        // which is what makes main start the compress tool.
        shadowOf(main).receiveResult(pick, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        Intent tool = TestSupport.nextStarted(main, 5000);
        assertEquals(CCompressActivity.class.getName(), tool.getComponent().getClassName());
        // The tool gets the absolute path of the copy under the library root, not the path of the
        // generated original.
        assertEquals(chosen.getAbsolutePath(), tool.getStringExtra("KVFP"));
    }

    /** Opens the screen on a video and waits until its preview runs (media info and surface known). */
    static CCompressActivity open(File video) {
        // The path goes in the "KVFP" extra, the same key the main screen uses when it starts the
        // tool after a pick.
        CCompressActivity screen = Robolectric.buildActivity(CCompressActivity.class,
                new Intent().putExtra("KVFP", video.getAbsolutePath())).setup().get();
        // the thread started with the surface ends at once while the media info is still loading
        assertTrue("preview starts", TestSupport.waitFor(() -> screen.isPreviewing() && Engine.state()[0] == 1, 10000));
        // Callers may touch the form only after this returns, because the preview wait above fails
        // the test after 10 s.
        return screen;
    }

    @Test
    public void compressToTargetSizeGivesSmallerFileAndRecord() throws Exception {
        // The login gives 10 points, and the deduction check at the end expects 8 after one
        // compress.
        CApp app = TestSupport.loginWith("compress_user", 10, 0);
        File video = TestSupport.makeVideo("big.mp4", 2, 320, 240, false);
        CCompressActivity screen = open(video);

        ((EditText) screen.findViewById(R.id.et_size)).setText("4");
        // The unit button opens an AlertDialog list. The KB row is located by its text in
        // file_size_unit, so the array's order does not matter. With "4" entered, the target
        // becomes 4 KB.
        screen.findViewById(R.id.btn_unit).performClick();
        ListView units = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int kb = Arrays.asList(screen.getResources().getStringArray(R.array.file_size_unit)).indexOf("KB");
        units.performItemClick(units.getAdapter().getView(kb, null, units), kb, kb);
        assertEquals("KB", ((TextView) screen.findViewById(R.id.btn_unit)).getText().toString());
        // OK starts the compress in the background; nothing below can be checked until the result
        // dialog appears.
        screen.findViewById(R.id.btn_ok).performClick();

        String done = screen.getString(R.string.clwc);
        // The wait is up to 20 s for a showing dialog that has a message view and whose title is
        // the clwc string, so an unrelated dialog does not end the wait early.
        assertTrue("result shown", TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null
                    && ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().equals(done);
        }, 20000));

        // The output is named from the input's base name "big" followed by "_". Exactly one match
        // is expected, so no other big_ file may sit in the output folder.
        File[] outputs = new File(PathUtils.getOutputDir(app)).listFiles((dir, name) -> name.startsWith("big_"));
        assertEquals(1, outputs.length);
        File out = outputs[0];
        // Only "smaller than the source" is checked, not the 4 KB target itself, so encoder
        // overhead cannot fail the test.
        assertTrue(out.length() < video.length());
        assertEquals(2.0, TestSupport.duration(out), 0.2);
        assertEquals("h264", TestSupport.probe(out, "stream=codec_name", "v:0"));
        List<ExportRecord> records = new RecordDao(app, app.getDatabase()).queryAll();
        // Type 26 is the record type this tool writes, and the record must point at the very
        // output file found above.
        assertTrue(records.stream().anyMatch(r -> r.getType() == 26 && out.equals(r.getFile())));
        // The deduction lands asynchronously, so it is awaited. For example, 10 points minus 2
        // leaves the 8 checked here.
        assertTrue("points deducted", TestSupport.waitFor(() -> app.getUserInfo().getScore() == 8, 10000));
    }

    @Test
    public void emptySizeIsRefused() throws Exception {
        TestSupport.loginWith("compress_empty", 10, 0);
        CCompressActivity screen = open(TestSupport.makeVideo("empty.mp4", 1, 320, 240, false));
        ((EditText) screen.findViewById(R.id.et_size)).setText("");
        // An empty size must be refused before any export starts.
        screen.findViewById(R.id.btn_ok).performClick();
        String refused = screen.getString(R.string.wjdxcw);
        assertTrue(TestSupport.waitFor(() -> refused.equals(TestSupport.toastText()), 10000));
        // The refusal leaves the record table empty; the login at the top of this test gives a
        // fresh one.
        assertEquals(0, new RecordDao(screen, screen.getApp().getDatabase()).queryAll().size());
    }

    @Test
    public void missingFileEndsTheScreen() throws Exception {
        TestSupport.app();
        // open() is not used, because a screen on a missing file never previews and the wait would
        // fail. The path points to a folder that does not exist.
        CCompressActivity screen = Robolectric.buildActivity(CCompressActivity.class,
                new Intent().putExtra("KVFP", "/nowhere/gone.mp4")).setup().get();
        // During setup itself, the screen shows the wjbcz toast and marks itself finishing.
        assertEquals(screen.getString(R.string.wjbcz), TestSupport.toastText());
        assertTrue(screen.isFinishing());
    }
}
