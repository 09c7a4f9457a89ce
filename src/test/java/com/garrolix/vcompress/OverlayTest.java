/*
 * Drives the overlay tools (add watermark, remove watermark, mosaic) and the watermark template
 * list under Robolectric. Each tool test reaches its screen through the main grid or an intent
 * carrying KVFP, adds a region or watermark through the screen's dialogs, presses OK, and compares
 * frames of input and output: gray and regionDiff cut the same box from both videos with ffmpeg
 * and average the per-pixel difference, so a large value means the box was drawn over and a small
 * one that it was left alone. exported waits for the output named after the input and for its
 * export record, and free and VIP logins check which features and charges apply.
 */
package com.garrolix.vcompress;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.common.activity.FileLibraryActivity;
import com.garrolix.vcompress.activity.CAccountCenterActivity;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.CMosaicActivity;
import com.garrolix.vcompress.activity.CWatermarkAddActivity;
import com.garrolix.vcompress.activity.CWatermarkRemoveActivity;
import com.garrolix.vcompress.activity.CWatermarkTemplatesActivity;
import com.garrolix.media.stub.Engine;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.account.model.MenuItem;
import app.dialogs.TimePickerDialog;
import app.resources.ResId;
import app.store.RecordDao;
import app.store.WatermarkDao;
import app.watermark.FontPickerDialog;
import app.watermark.MosaicDialog;
import app.watermark.WatermarkDialog;
import app.watermark.WatermarkRemoveDialog;
import model.TemplateItem;
import storage.PathUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay tools from their screens: add watermark, remove watermark, mosaic, watermark templates. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /** The machine's font, copied into the app's font folder as an imported font would be. */
    static void installFont(CApp app) throws Exception {
        // The font folder is created if missing; the copy is named dejavusans.ttf, the name later
        // asserted as the default font and as the template's font path.
        File dir = PathUtils.getFontDir(app);
        dir.mkdirs();
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), new File(dir, "dejavusans.ttf").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Mean absolute difference of the gray pixels of one region of a frame at t in two videos. */
    static double regionDiff(File a, File b, double t, int x, int y, int w, int h) throws Exception {
        // Both videos are cut at the same time and box, so the arrays have the same length, w*h,
        // which gray checks.
        byte[] pa = gray(a, t, x, y, w, h);
        byte[] pb = gray(b, t, x, y, w, h);
        long sum = 0;
        for (int i = 0; i < pa.length; i++) {
            // & 0xff reads each byte as 0-255; e.g. pixels of 200 and 50 add 150 to the sum.
            sum += Math.abs((pa[i] & 0xff) - (pb[i] & 0xff));
        }
        // The average difference per pixel, from 0 to 255; the tests treat more than 10 or 20 as
        // changed and less than 6 as untouched.
        return (double) sum / pa.length;
    }

    static byte[] gray(File f, double t, int x, int y, int w, int h) throws Exception {
        // The raw file is named after the input, so the next call for the same video overwrites
        // it.
        File raw = new File(TestSupport.mediaDir(), f.getName() + ".gray");
        // Seeks to t, takes one frame, crops w x h at x,y and converts it to 8-bit gray, written
        // raw with no header: one byte per pixel.
        TestSupport.run("ffmpeg", "-y", "-v", "error", "-ss", String.valueOf(t), "-i", f.getAbsolutePath(), "-frames:v", "1",
                "-vf", "crop=" + w + ":" + h + ":" + x + ":" + y + ",format=gray", "-f", "rawvideo", raw.getAbsolutePath());
        byte[] data = Files.readAllBytes(raw.toPath());
        // A crop that did not yield exactly w*h pixels stops the test here.
        assertEquals(w * h, data.length);
        return data;
    }

    static <T extends Dialog> T latest(Class<T> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is of the type and still showing.
        assertTrue("dialog " + type.getSimpleName() + " shown, got " + d, type.isInstance(d) && d.isShowing());
        return type.cast(d);
    }

    /** Taps the add button until the media info is in and a row appears (or a dialog opens). */
    static void tapAddUntil(Activity screen, BooleanSupplier done) {
        // The outer wait polls for up to 10 seconds; each round taps add only if the condition is
        // not yet met and then pauses 100 ms, so no extra row or dialog is added once it holds.
        assertTrue("add works once the media is probed", TestSupport.waitFor(() -> {
            if (!done.getAsBoolean()) {
                screen.findViewById(R.id.itv_add).performClick();
                TestSupport.waitFor(() -> false, 100);
            }
            return done.getAsBoolean();
        }, 10000));
    }

    /** The tool's output files for an input (named after it). */
    static File[] outputs(CApp app, File input) {
        // Drops the last extension and adds an underscore: wm.mp4 gives wm_. A name with no dot
        // stays whole.
        String prefix = input.getName().replaceFirst("\\.[^.]*$", "_");
        // listFiles gives null when the folder is missing, which is returned as an empty array.
        File[] f = new File(PathUtils.getOutputDir(app)).listFiles((d, n) -> n.startsWith(prefix));
        return f == null ? new File[0] : f;
    }

    /** Waits for the tool's output file and its export record of the given type. */
    static File exported(CApp app, File input, int type) {
        // Exactly one matching output file is required; more than one match also keeps the wait
        // going.
        assertTrue("output written", TestSupport.waitFor(() -> outputs(app, input).length == 1, 30000));
        File out = outputs(app, input)[0];
        RecordDao dao = new RecordDao(app, app.getDatabase());
        // Each round pauses 300 ms before querying, giving the record time to be written after the
        // file appears; the record must have the type and point at that same file.
        assertTrue("export record " + type, TestSupport.waitFor(() -> {
            TestSupport.waitFor(() -> false, 300);
            return dao.queryAll().stream().anyMatch(r -> r.getType() == type && out.equals(r.getFile()));
        }, 5000));
        return out;
    }

    /** Whether any toast so far showed the text (the app's toasts carry it in their own view). */
    static boolean toasted(String text) {
        // All toasts shown so far are searched, unlike toastText, which sees only the latest;
        // toasts without a view are skipped.
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            TextView m = t.getView() == null ? null : t.getView().findViewById(ResId.message_text);
            if (m != null && text.equals(m.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    static void setText(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /** Adds a region on the remove-watermark or mosaic screen and opens its dialog. */
    static <T extends Dialog> T addRegion(Activity screen, Class<T> type) {
        ViewGroup rows = screen.findViewById(R.id.ll_items);
        // Waits for the first region row, pauses 200 ms, then taps the row to open its edit dialog
        // of the given type.
        tapAddUntil(screen, () -> rows.getChildCount() == 1);
        TestSupport.waitFor(() -> false, 200);
        rows.getChildAt(0).performClick();
        return latest(type);
    }

    static void setBox(Dialog d, int left, int top, int width, int height) {
        // The box fields take pixels: left, top, width, height.
        setText(d, R.id.et_left, "" + left);
        setText(d, R.id.et_top, "" + top);
        setText(d, R.id.et_width, "" + width);
        setText(d, R.id.et_height, "" + height);
    }

    /** Taps a time field and confirms the time picker at the given second. */
    static void pickSecond(View field, int second) {
        // The field opens a TimePickerDialog, and only its seconds are set before confirming.
        field.performClick();
        TimePickerDialog picker = latest(TimePickerDialog.class);
        picker.setSecond(second);
        picker.findViewById(ResId.confirm).performClick();
    }

    /** Taps a tool on the main grid, answers its file pick with the video and starts the tool's screen. */
    static <T extends Activity> T fromGrid(int title, Class<T> type, File video) throws Exception {
        CMainActivity main = TestSupport.startApp();
        GridView grid = main.findViewById(R.id.gv_menus);
        int i = StartTest.toolTitles(main).indexOf(main.getString(title));
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
        // Unlike OutputToolsTest.openTool, the first started intent is always answered as a pick,
        // and the intent after it must start the expected screen class.
        Intent picker = TestSupport.nextStarted(main, 5000);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(FileLibraryActivity.KEY_SELECTED_FILES, new String[]{video.getAbsolutePath()}));
        Intent next = TestSupport.nextStarted(main, 5000);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Adds a new text watermark through the add button's chooser; returns its row. */
    static View addText(CWatermarkAddActivity screen) {
        ViewGroup rows = screen.findViewById(R.id.ll_items);
        int n = rows.getChildCount();
        // The dialog showing before the taps is remembered, so only a newly opened AlertDialog
        // ends the tapping.
        Dialog before = ShadowDialog.getLatestDialog();
        tapAddUntil(screen, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The chooser's positive button adds a text watermark row at the end.
        latest(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(() -> rows.getChildCount() == n + 1, 5000));
        // The new row sits at the old count n.
        return rows.getChildAt(n);
    }

    /** Adds a template from the menu: its type (0 text, 1 image) from the list, then its name. */
    static void addTemplate(CWatermarkTemplatesActivity screen, int type, String name) {
        // In the chooser list, type index 0 is text and 1 is image; the name then goes into the
        // input dialog that follows.
        shadowOf(screen).clickMenuItem(R.id.action_add);
        ListView types = latest(AlertDialog.class).getListView();
        types.performItemClick(types.getAdapter().getView(type, null, types), type, type);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(ResId.input)).setText(name);
        input.findViewById(ResId.confirm).performClick();
    }

    static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the newest dialog is an AlertDialog that is showing.
        return d instanceof AlertDialog && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void textWatermarkIsDrawnInTheCentre() throws Exception {
        // 10 points and not VIP.
        CApp app = TestSupport.loginWith("t8_overlay", 10, 0);
        installFont(app);
        File video = TestSupport.makeVideo("wm.mp4", 2, 320, 240, false);
        CWatermarkAddActivity screen = fromGrid(R.string.tjsy, CWatermarkAddActivity.class, video);
        // Waits until the screen reports previewing and Engine.state()[0] is 1 before adding
        // anything.
        assertTrue("preview starts", TestSupport.waitFor(() -> screen.isPreviewing() && Engine.state()[0] == 1, 10000));
        View row = addText(screen);

        row.performClick();
        WatermarkDialog edit = latest(WatermarkDialog.class);
        // The text WWWW at font size 60 is what the centre check later measures.
        setText(edit, R.id.et_text, "WWWW");
        setText(edit, R.id.et_font_size, "60");
        edit.findViewById(R.id.btn_save).performClick();
        // Saving renames the row to the watermark's text.
        assertEquals("WWWW", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());

        screen.findViewById(R.id.btn_ok).performClick();
        File out = exported(app, video, 22);
        assertEquals(2.0, TestSupport.duration(out), 0.2);
        // On a 320x240 frame, the 100x50 box at 110,95 is centred on 160,120; its mean difference
        // must exceed 20 while the 60x40 top-left corner stays under 6.
        assertTrue("text in the centre", regionDiff(video, out, 1, 110, 95, 100, 50) > 20);
        assertTrue("corner untouched", regionDiff(video, out, 1, 0, 0, 60, 40) < 6);
        // 10 down to 8: two points charged.
        assertTrue("points deducted", TestSupport.waitFor(() -> app.getUserInfo().getScore() == 8, 10000));
    }

    @Test
    public void vipPlacesImageForItsTimeWindowAndTextBottomLeft() throws Exception {
        // No points, VIP.
        CApp app = TestSupport.loginWith("t8_overlay_vip", 0, 30);
        installFont(app);
        File video = TestSupport.makeVideo("wm2.mp4", 2, 320, 240, false);
        File logo = TestSupport.makeImage("logo.png", 80, 60, "red");
        CWatermarkAddActivity screen = fromGrid(R.string.tjsy, CWatermarkAddActivity.class, video);

        // The new text row is switched to an image watermark in its dialog.
        addText(screen).performClick();
        WatermarkDialog image = latest(WatermarkDialog.class);
        image.findViewById(R.id.rb_type_image).performClick();
        image.findViewById(R.id.rl_image_path).performClick();
        Intent picker = TestSupport.nextStarted(screen, 5000);
        // The logo pick is answered directly, after which the image is expected as the only file
        // in the work folder.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(FileLibraryActivity.KEY_SELECTED_FILES, new String[]{logo.getAbsolutePath()}));
        File work = PathUtils.getWorkDir(app);
        assertTrue("image copied", TestSupport.waitFor(() -> work.list() != null && work.list().length == 1, 5000));
        ((SeekBar) image.findViewById(R.id.acsb_alpha)).setProgress(40);
        ((SeekBar) image.findViewById(R.id.acsb_rotation)).setProgress(90);
        // With an end time of 1 second, the image must show at 0.5 s and be gone at 1.5 s.
        pickSecond(image.findViewById(R.id.tv_jssj), 1);
        image.findViewById(R.id.btn_save).performClick();

        addText(screen).performClick();
        WatermarkDialog text = latest(WatermarkDialog.class);
        TextView font = text.findViewById(R.id.tv_font_file);
        assertEquals("dejavusans.ttf", font.getText().toString());
        font.performClick();
        RecyclerView fonts = latest(FontPickerDialog.class).findViewById(R.id.cv_fonts);
        // Two children with the one installed font; tapping child 0 starts a file pick, used here
        // to import a second font.
        assertTrue("fonts listed", TestSupport.waitFor(() -> fonts.getChildCount() == 2, 5000));
        fonts.getChildAt(0).performClick();
        picker = TestSupport.nextStarted(screen, 5000);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(FileLibraryActivity.KEY_SELECTED_FILES,
                new String[]{"/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf"}));
        // After the import a third child appears; the one showing DejaVu Serif is chosen, and the
        // font field then reads dejavuserif.ttf.
        assertTrue("font imported", TestSupport.waitFor(() -> fonts.getChildCount() == 3, 5000));
        for (int i = 1; i < 3; i++) {
            if ("DejaVu Serif".equals(((TextView) fonts.getChildAt(i).findViewById(R.id.tv_text)).getText().toString())) {
                fonts.getChildAt(i).performClick();
            }
        }
        assertEquals("dejavuserif.ttf", font.getText().toString());
        ((Spinner) text.findViewById(R.id.sp_x_pos)).setSelection(1);
        ((Spinner) text.findViewById(R.id.sp_y_pos)).setSelection(3);
        // Spinner positions 1 and 3 give the bottom-left placement that the checks below measure.
        text.findViewById(R.id.btn_save).performClick();

        screen.findViewById(R.id.btn_ok).performClick();
        File out = exported(app, video, 22);
        // The 40x40 box at 140,100 must change at 0.5 s and stay unchanged at 1.5 s, after the
        // image's end time.
        assertTrue("image in its window", regionDiff(video, out, 0.5, 140, 100, 40, 40) > 20);
        assertTrue("image gone after it", regionDiff(video, out, 1.5, 140, 100, 40, 40) < 6);
        // Rows 214 to 239 are the bottom 26 rows of the 240-high frame; the top-right box runs
        // from x 220 to the edge at 320.
        assertTrue("text bottom left", regionDiff(video, out, 1.5, 0, 214, 100, 26) > 10);
        assertTrue("text not top right", regionDiff(video, out, 1.5, 220, 0, 100, 26) < 6);
        assertEquals("VIP pays no points", Integer.valueOf(0), app.getUserInfo().getScore());
    }

    @Test
    public void freeUserGetsOneWatermarkAndNeedsPoints() throws Exception {
        // 1 point and not VIP.
        CApp app = TestSupport.loginWith("t8_overlay_free", 1, 0);
        installFont(app);
        File video = TestSupport.makeVideo("wm1.mp4", 1, 320, 240, false);
        // With one saved template, the add button opens a chooser listing saved templates, here a
        // single entry.
        new WatermarkDao(app.getDatabase()).insert(TemplateItem.parse("Saved"));
        // Built straight from an intent with KVFP set to the video path, skipping the grid.
        CWatermarkAddActivity screen = Robolectric.buildActivity(CWatermarkAddActivity.class,
                new Intent().putExtra("KVFP", video.getAbsolutePath())).setup().get();
        ViewGroup rows = screen.findViewById(R.id.ll_items);
        tapAddUntil(screen, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 1);
        ListView saved = latest(AlertDialog.class).getListView();
        saved.performItemClick(saved.getAdapter().getView(0, null, saved), 0, 0);
        assertTrue("saved template added", TestSupport.waitFor(() -> rows.getChildCount() == 1, 5000));
        assertEquals("Saved", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        Dialog last = ShadowDialog.getLatestDialog();
        // A second add is refused with the zdzcxqvip toast (arguments 1 and 8), and no new dialog
        // opens.
        screen.findViewById(R.id.itv_add).performClick();
        assertEquals(screen.getString(R.string.zdzcxqvip, 1, 8), TestSupport.toastText());
        assertTrue("no second chooser", ShadowDialog.getLatestDialog() == last);
        assertEquals(1, rows.getChildCount());

        screen.findViewById(R.id.btn_ok).performClick();
        // OK with 1 point against a cost of 2 shows the need-points alert.
        assertEquals(screen.getString(R.string.lib_plugins_ndjfyjbzhymjf, 2), alertMessage());
        // waitFor must time out: no output appears within a second.
        assertFalse(TestSupport.waitFor(() -> outputs(app, video).length > 0, 1000));
    }

    @Test
    public void removeWatermarkBlursTheMarkedBox() throws Exception {
        CApp app = TestSupport.loginWith("t8_overlay_vip", 0, 30);
        File video = TestSupport.makeVideo("logo.mp4", 2, 320, 240, false);
        CWatermarkRemoveActivity screen = fromGrid(R.string.qcsy, CWatermarkRemoveActivity.class, video);
        WatermarkRemoveDialog box = addRegion(screen, WatermarkRemoveDialog.class);
        // A 120x120 box from 20,20 covers x and y from 20 to 140; its end time is 1 second.
        setBox(box, 20, 20, 120, 120);
        pickSecond(box.findViewById(R.id.ll_jssj), 1);
        box.findViewById(R.id.btn_ok).performClick();
        TestSupport.waitFor(() -> false, 200);

        screen.findViewById(R.id.btn_ok).performClick();
        File out = exported(app, video, 3);
        assertEquals(2.0, TestSupport.duration(out), 0.2);
        // The 80x80 box at 40,40 lies inside the region, so it must change at 0.5 s and not at 1.5
        // s; the area at 200,160 lies outside the region.
        assertTrue("box blurred in its window", regionDiff(video, out, 0.5, 40, 40, 80, 80) > 10);
        assertTrue("box kept after it", regionDiff(video, out, 1.5, 40, 40, 80, 80) < 6);
        assertTrue("rest untouched", regionDiff(video, out, 0.5, 200, 160, 100, 60) < 6);
    }

    @Test
    public void removeWatermarkAsksNonVipToJoin() throws Exception {
        // 10 points and not VIP.
        CApp app = TestSupport.loginWith("t8_overlay_free2", 10, 0);
        File video = TestSupport.makeVideo("logo2.mp4", 1, 320, 240, false);
        CWatermarkRemoveActivity screen = Robolectric.buildActivity(CWatermarkRemoveActivity.class,
                new Intent().putExtra("KVFP", video.getAbsolutePath())).setup().get();
        ViewGroup rows = screen.findViewById(R.id.ll_items);
        tapAddUntil(screen, () -> rows.getChildCount() == 1);
        screen.findViewById(R.id.btn_ok).performClick();
        // A non-VIP user gets the cgnzszdhykf alert; there is no output, and the 10 points are
        // kept.
        assertEquals(screen.getString(R.string.cgnzszdhykf), alertMessage());
        assertFalse(TestSupport.waitFor(() -> outputs(app, video).length > 0, 1000));
        assertEquals(Integer.valueOf(10), app.getUserInfo().getScore());
    }

    @Test
    public void mosaicPixelatesTheMarkedBoxAndMutesItsWindow() throws Exception {
        CApp app = TestSupport.loginWith("t8_overlay_vip", 0, 30);
        File video = TestSupport.makeVideo("face.mp4", 2, 320, 240, true);
        CMosaicActivity screen = fromGrid(R.string.spdm, CMosaicActivity.class, video);
        MosaicDialog box = addRegion(screen, MosaicDialog.class);
        // The audio option is turned on and set to remove, so the region's time window is muted.
        box.findViewById(R.id.accb_audio).performClick();
        box.findViewById(R.id.rb_audio_remove).performClick();
        // The 140x110 box at 160,120 covers x 160-300 and y 120-230; the measured 100x80 at
        // 180,140 lies inside it, the 120x100 at 0,0 outside it.
        setBox(box, 160, 120, 140, 110);
        box.findViewById(R.id.btn_ok).performClick();
        TestSupport.waitFor(() -> false, 200);

        screen.findViewById(R.id.btn_ok).performClick();
        File out = exported(app, video, 17);
        assertEquals(2.0, TestSupport.duration(out), 0.2);
        assertTrue("box pixelated", regionDiff(video, out, 1, 180, 140, 100, 80) > 10);
        assertTrue("rest untouched", regionDiff(video, out, 1, 0, 0, 120, 100) < 6);
        // volumedetect reports max_volume in dB; silence shows as -91 or -inf.
        String volume = TestSupport.run("ffmpeg", "-v", "info", "-i", out.getAbsolutePath(), "-af", "volumedetect", "-f", "null", "-");
        assertTrue("audio muted: " + volume, volume.contains("max_volume: -91") || volume.contains("max_volume: -inf"));
    }

    @Test
    public void templateIsSavedEditedAndDeleted() throws Exception {
        // No points and not VIP.
        CApp app = TestSupport.loginWith("t8_overlay_tpl", 0, 0);
        installFont(app);
        CAccountCenterActivity center = Robolectric.buildActivity(CAccountCenterActivity.class).setup().get();
        List<MenuItem> entries = new ArrayList<>();
        center.buildMenuItems(entries);
        // The account center's menu entry with type 100003 opens the templates screen.
        center.onMenuItemClick(entries.stream().filter(e -> e.getType() == 100003).findFirst().get());
        Intent next = TestSupport.nextStarted(center, 5000);
        assertEquals(CWatermarkTemplatesActivity.class.getName(), next.getComponent().getClassName());
        CWatermarkTemplatesActivity screen = Robolectric.buildActivity(CWatermarkTemplatesActivity.class, next).setup().get();
        ListView list = screen.findViewById(R.id.lv_templates);
        WatermarkDao dao = new WatermarkDao(app.getDatabase());

        addTemplate(screen, 0, "Logo");
        // One template gives two list items, and with none left the list has one, so the list
        // always shows one item beyond the templates.
        assertTrue("saved", TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        List<TemplateItem> saved = dao.queryAll();
        assertEquals(1, saved.size());
        assertEquals("Logo", saved.get(0).getText());
        // The new template takes the installed font.
        assertTrue(saved.get(0).getFontPath().endsWith("dejavusans.ttf"));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        WatermarkDialog edit = latest(WatermarkDialog.class);
        setText(edit, R.id.et_text, "Edited");
        edit.findViewById(R.id.btn_save).performClick();
        // Editing updates the template in place, so there is still exactly one.
        assertTrue("edited", TestSupport.waitFor(() -> "Edited".equals(dao.queryAll().get(0).getText()), 5000));
        assertEquals(1, dao.queryAll().size());
        assertTrue(TestSupport.waitFor(() -> toasted(screen.getString(R.string.bccg)), 5000));

        shadowOf(screen).clickMenuItem(R.id.action_add);
        // A second template is refused for a free user with fvipzdbcdsgmb (arguments 1 and "8").
        assertEquals("free limit", screen.getString(R.string.fvipzdbcdsgmb, 1, "8"), TestSupport.toastText());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Edited", ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
        row.findViewById(R.id.itv_delete).performClick();
        // The delete asks for confirmation first.
        latest(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("deleted", TestSupport.waitFor(() -> dao.queryAll().isEmpty(), 5000));
        assertTrue(TestSupport.waitFor(() -> toasted(screen.getString(R.string.mbsccg)), 5000));
        assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000));

        addTemplate(screen, 1, "Picture");
        assertTrue("image template", TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        // An image template, chosen at index 1, is stored with type 2 and shown as tpsy in its
        // row.
        assertEquals(2, dao.queryAll().get(0).getType());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(screen.getString(R.string.tpsy), ((TextView) row.findViewById(R.id.tv_info)).getText().toString());
    }
}
