/*
 * Drives whole transcode runs the way a user would: tool tap, file pick, template choice, then the
 * tasks screen. ProccessService is run by hand, and ffprobe checks what it wrote. The tests share
 * the CApp's task list and state. The status values they rely on are 1 after queuing, 2 while
 * running, 3 when done and 5 after a cancel; app state is 1 while the queue runs and 0 when idle.
 * The last two tests build a template in the editor and check how it is saved, used, deleted or
 * refused.
 */
package com.garrolix.vcompress;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garrolix.vcompress.activity.CFormatFormatTemplateActivity;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.CTasksActivity;
import com.garrolix.vcompress.activity.CTranscodeActivity;
import com.garrolix.vcompress.kit.R;
import com.garrolix.vcompress.services.ProccessService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.dialogs.InputDialog;
import app.store.FormatDao;
import app.transcode.OutputFormat;
import com.garrolix.vcompress.entity.Format;
import app.transcode.TranscodeOptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Transcode from the main grid, the task queue run by ProccessService, and the tasks screen. */
@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {

    /**
     * Opens the transcode screen from the grid with the files, picks the template (null: keeps the
     * one the screen pre-selects, which must be ext's), presses next.
     */
    static CTasksActivity queue(CMainActivity main, String ext, String name1, File... files) throws Exception {
        // Convert format asks for any number of files: all of them are picked on the library screen
        GridView grid = main.findViewById(R.id.gv_menus);
        // The tool is found by its title rather than a fixed position, so reordering the grid does
        // not break it.
        int at = StartTest.toolTitles(main).indexOf(main.getString(R.string.gszh));
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, 0);
        Intent pick = TestSupport.nextStarted(main, 5000);
        // The picker screen is expected to confirm with the text for exactly files.length picked
        // files.
        assertEquals(main.getString(R.string.album_picker_ok_any, files.length), OutputToolsTest.pickOnScreen(main, pick, files));
        Intent it = TestSupport.nextStarted(main, 5000);
        assertEquals(CTranscodeActivity.class.getName(), it.getComponent().getClassName());
        CTranscodeActivity tool = Robolectric.buildActivity(CTranscodeActivity.class, it).setup().get();
        ListView list = tool.findViewById(R.id.lv_templates);
        // Templates load asynchronously, so the list is polled until it has at least one row.
        assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        int pos = -1;
        // There is no break, so if several rows match, the last one wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            OutputFormat f = (OutputFormat) list.getAdapter().getItem(i);
            // Only type 0 rows with the wanted extension count; with name1 null, the match is the
            // row the screen already marked selected.
            if (f.getType() == 0 && f.getExtension().equals(ext)
                    && (name1 == null ? f.isSelected() : f.getResolutionName1().equals(name1))) {
                pos = i;
            }
        }
        assertTrue("template " + ext + " " + name1 + " listed", pos >= 0);
        // With name1 null nothing is clicked, so the screen's own pre-selection is what gets
        // queued.
        if (name1 != null) {
            list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        }
        tool.findViewById(R.id.btn_next).performClick();
        // Twenty seconds, since pressing next may first prepare the queued tasks.
        Intent next = TestSupport.nextStarted(tool, 20000);
        assertNotNull(next);
        assertEquals(CTasksActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CTasksActivity.class, next).setup().get();
    }

    /** Presses start on the tasks screen and runs the service the app starts, as the host would. */
    static void start(CApp app, CTasksActivity tasks) {
        tasks.findViewById(R.id.btn_ok).performClick();
        // State 1 shows the queue has started; only then is the service intent checked for.
        TestSupport.waitFor(() -> app.getState() == 1, 10000);
        // Robolectric records started services instead of running them, so the test creates the
        // service and delivers the intent with startId 1.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the app starts ProccessService", service);
        Robolectric.buildService(ProccessService.class, service).create().startCommand(0, 1);
    }

    static boolean allIn(CApp app, int state) {
        for (TranscodeOptions t : app.getTasks()) {
            if (t.getStatus() != state) {
                return false;
            }
        }
        // An empty list returns false, so an emptied queue never counts as all in a state.
        return !app.getTasks().isEmpty();
    }

    @Test
    public void videoAndGifToMkv() throws Exception {
        CMainActivity main = TestSupport.startApp();
        // Ten points to start with; the score check below expects 4 after the three tasks.
        CApp app = TestSupport.loginWith("t5trans", 10, 0);
        File a = TestSupport.makeVideo("tra.mp4", 2, 320, 240, true);
        File b = new File(TestSupport.mediaDir(), "trb.gif");
        TestSupport.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=320x240:rate=10", b.getAbsolutePath());
        File c = TestSupport.makeVideo("trd.mp4", 1, 160, 120, true);
        // The tasks are assumed to keep file order: index 0 is the 2 s mp4 with audio and index 1
        // is the 1 s GIF.
        CTasksActivity tasks = queue(main, "mkv", "Original", a, b, c);
        assertEquals(3, app.getTasks().size());
        assertTrue(allIn(app, 1));
        start(app, tasks);
        // Every task at status 3 and app state back to 0 means the whole queue finished.
        assertTrue(TestSupport.waitFor(() -> allIn(app, 3) && app.getState() == 0, 20000));
        List<TranscodeOptions> done = app.getTasks();
        for (TranscodeOptions t : done) {
            File out = t.getFile();
            assertTrue(out.getName(), out.getName().endsWith(".mkv"));
            assertTrue(TestSupport.probe(out, "format=format_name").contains("matroska"));
            assertEquals("h264", TestSupport.probe(out, "stream=codec_name", "v:0"));
        }
        // Only the first input has a sine track; the GIF has no audio stream to check.
        assertEquals("aac", TestSupport.probe(done.get(0).getFile(), "stream=codec_name", "a:0"));
        assertEquals(2.0, TestSupport.duration(done.get(0).getFile()), 0.2);
        assertEquals(1.0, TestSupport.duration(done.get(1).getFile()), 0.2);
        assertEquals(3, OutputToolsTest.records(app, 1).size());
        // 10 minus 6 for the three conversions; the score updates asynchronously, hence the wait.
        assertTrue(TestSupport.waitFor(() -> OutputToolsTest.score(app) == 4, 10000));
        // The tasks screen refreshes on the main looper's clock, so one second is advanced before
        // reading the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Button ok = tasks.findViewById(R.id.btn_ok);
        assertEquals(tasks.getString(R.string.zzzhz, 3, 3), ok.getText().toString());
    }

    @Test
    public void cancelRunningTaskLeavesNoOutput() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t5cancel", 10, 0);
        // Three seconds at 1080P keeps the task running long enough to be cancelled mid-run.
        File a = TestSupport.makeVideo("trc.mp4", 3, 320, 240, true);
        CTasksActivity tasks = queue(main, "mp4", "1080P", a);
        TranscodeOptions task = app.getTasks().get(0);
        start(app, tasks);
        // Status 2 means the service has picked the task up and is converting.
        assertTrue(TestSupport.waitFor(() -> task.getStatus() == 2, 5000));
        // while it runs, the main screen opens the tasks screen at start
        CMainActivity again = Robolectric.buildActivity(CMainActivity.class).setup().get();
        // A fresh main screen redirects to the tasks screen while a task runs.
        assertEquals(CTasksActivity.class.getName(), TestSupport.nextStarted(again, 10000).getComponent().getClassName());
        // the screen polls the queue every second (on the paused looper's clock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Start stays disabled during a run.
        assertFalse(tasks.findViewById(R.id.btn_ok).isEnabled());
        ListView list = tasks.findViewById(R.id.lv_task);
        View row = list.getAdapter().getView(0, null, list);
        // A running row's status ends in a percentage.
        assertTrue(((TextView) row.findViewById(R.id.tv_status)).getText().toString().endsWith("%"));
        row.findViewById(R.id.itv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> app.getState() == 0, 10000));
        // After the confirmed delete, the task is at status 5 and out of the queue, and neither
        // its file nor its output path remains on disk.
        assertEquals(5, task.getStatus());
        assertTrue(app.getTasks().isEmpty());
        assertFalse(task.getFile().exists());
        assertFalse(new File(task.getOutputPath()).exists());
        // A cancelled conversion adds no type 1 record.
        assertTrue(OutputToolsTest.records(app, 1).isEmpty());
    }

    /** The transcode screen's menu opens the template editor; a new mkv template is named and saved. */
    static CFormatFormatTemplateActivity newTemplate(CMainActivity main, String name) throws Exception {
        // One second without audio, since this clip is only used to open the tool.
        File a = TestSupport.makeVideo("trt.mp4", 1, 320, 240, false);
        Intent it = OutputToolsTest.openTool(main, R.string.gszh, a);
        CTranscodeActivity tool = Robolectric.buildActivity(CTranscodeActivity.class, it).setup().get();
        shadowOf(tool).clickMenuItem(R.id.action_template);
        Intent next = TestSupport.nextStarted(tool, 5000);
        assertEquals(CFormatFormatTemplateActivity.class.getName(), next.getComponent().getClassName());
        CFormatFormatTemplateActivity ed = Robolectric.buildActivity(CFormatFormatTemplateActivity.class, next).setup().get();
        ViewGroup chips = ed.findViewById(R.id.ll_formats);
        assertTrue(TestSupport.waitFor(() -> chips.getChildCount() > 0, 10000));
        // Format chips are tagged with their extension, which is how mkv is picked.
        chips.findViewWithTag("mkv").performClick();
        ed.findViewById(R.id.btn_new_template).performClick();
        InputDialog input = (InputDialog) ShadowDialog.getLatestDialog();
        input.getInputField().setText(name);
        input.findViewById(R.id.confirm).performClick();
        Spinner presets = ed.findViewById(R.id.sp_preset);
        Spinner vcodecs = ed.findViewById(R.id.sp_vcodec);
        // The preset spinner holds just the new template, and the codec spinner has filled with
        // choices.
        assertTrue(TestSupport.waitFor(() -> presets.getCount() == 1 && vcodecs.getCount() > 1, 10000));
        assertEquals(name, presets.getItemAtPosition(0));
        return ed;
    }

    static List<Format> userTemplates(CApp app) {
        // Reads the stored templates straight from the database, bypassing the editor's views.
        return new FormatDao(app.getDatabase()).queryByName("mkv");
    }

    static void select(Spinner spinner, String item) {
        // No break: the last equal item is selected.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // Waits up to a second for the spinner to report the item; a missing item is not asserted
        // here.
        TestSupport.waitFor(() -> item.equals(spinner.getSelectedItem()), 1000);
    }

    @Test
    public void templateSavedUsedAndDeleted() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t5tmpl", 10, 0);
        CFormatFormatTemplateActivity ed = newTemplate(main, "Small");
        ((EditText) ed.findViewById(R.id.et_width)).setText("160");
        ((EditText) ed.findViewById(R.id.et_height)).setText("120");
        select(ed.findViewById(R.id.sp_vcodec), "vp9");
        // the channel rule: aac stops at stereo, flac offers up to 7.1
        select(ed.findViewById(R.id.sp_acodec), "aac");
        assertEquals(View.GONE, ed.findViewById(R.id.rb_5_1).getVisibility());
        select(ed.findViewById(R.id.sp_acodec), "flac");
        assertEquals(View.VISIBLE, ed.findViewById(R.id.rb_5_1).getVisibility());
        ed.findViewById(R.id.rb_5_1).performClick();
        ed.findViewById(R.id.btn_ok).performClick();
        // Saving is asynchronous; width 160 shows the edited values, not just the row made at
        // naming, reached the database.
        assertTrue(TestSupport.waitFor(() -> userTemplates(app).size() == 1 && userTemplates(app).get(0).getWidth() == 160, 5000));
        Format saved = userTemplates(app).get(0);
        assertEquals("vp9", saved.getVideoCodec());
        assertEquals("flac", saved.getAudioCodec());
        // Six channels is what the 5.1 button stores.
        assertEquals(6, saved.getAudioChannels());
        assertFalse(saved.isPreset());

        // listed and pre-selected on the transcode screen; its settings reach the output
        File a = TestSupport.makeVideo("trs.mp4", 1, 320, 240, true);
        // name1 null: the new template must already be pre-selected for mkv.
        CTasksActivity tasks = queue(main, "mkv", null, a);
        start(app, tasks);
        assertTrue(TestSupport.waitFor(() -> allIn(app, 3) && app.getState() == 0, 20000));
        File out = app.getTasks().get(0).getFile();
        // ffprobe prints width and height on separate lines; the carriage return is removed so
        // Windows line ends compare equal.
        assertEquals("160\n120", TestSupport.probe(out, "stream=width,height", "v:0").replace("\r", ""));
        assertEquals("vp9", TestSupport.probe(out, "stream=codec_name", "v:0"));
        assertEquals("flac", TestSupport.probe(out, "stream=codec_name", "a:0"));
        assertEquals("6", TestSupport.probe(out, "stream=channels", "a:0"));

        // Deleting from the editor removes both the database row and the spinner entry.
        ed.findViewById(R.id.tv_delete_config).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> userTemplates(app).isEmpty(), 5000));
        Spinner presets = ed.findViewById(R.id.sp_preset);
        assertTrue(TestSupport.waitFor(() -> presets.getCount() == 0, 5000));
    }

    @Test
    public void oddWidthRefused() throws Exception {
        CMainActivity main = TestSupport.startApp();
        CApp app = TestSupport.loginWith("t5odd", 10, 0);
        CFormatFormatTemplateActivity ed = newTemplate(main, "Odd");
        ((EditText) ed.findViewById(R.id.et_width)).setText("321");
        ed.findViewById(R.id.btn_ok).performClick();
        // The refusal message shows as a toast.
        assertEquals(ed.getString(R.string.kgbxsedbs), TestSupport.toastText());
        // Runs the looper half a second so any late save would land before the check.
        TestSupport.waitFor(() -> false, 500);
        // The row written when the template was named keeps width 0; the refused 321 was never
        // stored.
        assertEquals(0, userTemplates(app).get(0).getWidth());
    }
}
