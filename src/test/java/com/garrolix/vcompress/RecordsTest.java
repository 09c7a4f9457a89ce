/*
 * Covers the local export-record screen and the remote task screen, both opened from
 * account-center menu intents. Local tests first export a file through the flip screen, which adds
 * a row to the record database. They then drive the list through its rows, option dialogs and menu
 * items, and check the database, the file system and started intents. Remote tests first submit
 * text-to-speech tasks, then pull to refresh until the server's tasks appear. They check paging,
 * downloading, sharing and deletion against StubServer.
 */
package com.garrolix.vcompress;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.plugins.activity.AdWebFileServerActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.media.stub.Engine;
import com.garrolix.vcompress.activity.CFlipActivity;
import com.garrolix.vcompress.activity.CRecordActivity;
import com.garrolix.vcompress.activity.CRecordsRemoteActivity;
import com.garrolix.vcompress.activity.CTTSActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import adapter.BaseListAdapter;
import app.store.RecordDao;
import app.transcode.TranscodeTask;
import records.ExportRecord;
import stubserver.StubServer;

import static com.garrolix.vcompress.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The export records a tool saved (account center → records) and the account's media tasks on the
 * server (account center → remote tasks): listing, playing, renaming, downloading and deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Reads straight from the database through a new RecordDao, so checks see saved state rather
     * than what the list shows.
     */
    private static List<ExportRecord> records(CApp app) {
        return new RecordDao(app, app.getDatabase()).queryAll();
    }

    /** Flips a 1 s video horizontally through the flip screen; the exported file. */
    private static File exportWithFlip(CApp app) throws Exception {
        // The second argument is the length in seconds, giving a 1 s source.
        File video = TestSupport.makeVideo("records.mp4", 1, 320, 240, false);
        ActivityController<CFlipActivity> flip = Robolectric.buildActivity(CFlipActivity.class,
                new Intent().putExtra("KVFP", video.getAbsolutePath())).setup();
        // The OK button is pressed only after slot 0 of the engine state reads 1, which the
        // message calls the running preview.
        assertTrue("the preview runs", waitFor(() -> Engine.state()[0] == 1, 10000));
        ((CheckBox) flip.get().findViewById(R.id.acct_horizontall)).setChecked(true);
        // The count is taken before pressing OK so the wait looks for exactly one new record, even
        // if earlier records exist.
        int before = records(app).size();
        flip.get().findViewById(R.id.btn_ok).performClick();
        assertTrue("record saved", waitFor(() -> records(app).size() == before + 1, 30000));
        // The flip screen is torn down before returning so it does not stay alive while later
        // screens run.
        flip.pause().stop().destroy();
        // Returns the file of the record at index 0 of queryAll.
        return records(app).get(0).getFile();
    }

    private static <T> T openFromAccountCenter(int menu, Class<T> screen) {
        Intent intent = LibraryScreensTest.fromAccountCenter(menu);
        // Fails early if the menu entry leads to a different screen than the caller expects,
        // before that screen is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return screen.cast(Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), intent).setup().get());
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView builds a fresh row each time, so callers fetch the row again
        // after any change rather than reuse an older view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Picks an entry of the latest list dialog. */
    private static void choose(int which) {
        // The dialog may appear after the click returns, so this polls up to 5 s for the latest
        // dialog to be an AlertDialog with a list.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 5000));
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The position also serves as the item id; no row view is passed.
        items.performItemClick(null, which, which);
    }

    private static void toastShows(android.content.Context c, int message) {
        // The expected text doubles as the failure message, and the check compares against the
        // latest toast from anywhere in the app.
        assertTrue(c.getString(message), waitFor(() -> c.getString(message).equals(TestSupport.toastText()), 5000));
    }

    @Test
    public void exportIsListedPlayedRenamedAndDeleted() throws Exception {
        CApp app = TestSupport.loginWith("records_local", 20, 0);
        File out = exportWithFlip(app);

        CRecordActivity screen = openFromAccountCenter(100001, CRecordActivity.class);
        ListView list = screen.findViewById(R.id.lv_task);
        // Two entries are expected: a date header at position 0 and the record at position 1.
        assertTrue("header and record", waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(row(list, 0), R.id.tv_title));
        View item = row(list, 1);
        assertEquals(out.getName(), text(item, R.id.tv_name));
        // Only the prefix is compared, so the rest of the info line can vary; the 320x240 matches
        // the size of the source video.
        assertTrue(text(item, R.id.tv_vinfo), text(item, R.id.tv_vinfo).startsWith("h264, 320x240, 25.00fps"));
        // The action buttons stay hidden until a tap on the row expands it.
        assertEquals(View.GONE, item.findViewById(R.id.ll_btns).getVisibility());
        list.performItemClick(item, 1, 1);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.ll_btns).getVisibility());

        row(list, 1).findViewById(R.id.btn_play).performClick();
        Intent play = TestSupport.nextStarted(screen, 5000);
        assertEquals(XgmPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player gets the exported path under the same KEY_DATA_2 extra that PlayerTest uses
        // for plain files.
        assertEquals(out.getAbsolutePath(), play.getStringExtra("KEY_DATA_2"));
        row(list, 1).findViewById(R.id.btn_send).performClick();
        // The started intent wraps the share intent in EXTRA_INTENT, so the inner intent is read
        // out for the type and stream checks.
        Intent share = TestSupport.nextStarted(screen, 5000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertEquals(out.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        row(list, 1).findViewById(R.id.btn_more).performClick();
        // The third option leads to a text prompt, which AudioToolsTest.input fills with
        // "renamed".
        choose(2);
        AudioToolsTest.input("renamed");
        // The rename keeps the folder and adds the .mp4 extension, so the old path must be gone.
        File renamed = new File(out.getParentFile(), "renamed.mp4");
        assertTrue(renamed.exists());
        assertFalse(out.exists());
        assertEquals(renamed, records(app).get(0).getFile());
        assertEquals("renamed.mp4", text(row(list, 1), R.id.tv_name));

        row(list, 1).findViewById(R.id.btn_more).performClick();
        // The sixth option opens a second list dialog, and its first entry confirms the delete.
        choose(5);
        choose(0);
        assertTrue(records(app).isEmpty());
        assertFalse("the file goes with its record", renamed.exists());
        // Only the date header should remain after the last record is gone.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void missingFileIsRefusedAndClearingKeepsNoRecord() throws Exception {
        CApp app = TestSupport.loginWith("records_clear", 20, 0);
        File out = exportWithFlip(app);
        // The file is removed behind the record's back, so the record points to a missing file.
        assertTrue(out.delete());

        CRecordActivity screen = openFromAccountCenter(100001, CRecordActivity.class);
        ListView list = screen.findViewById(R.id.lv_task);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2, 10000));
        // A record whose file is missing shows the R.string.ysc text in brackets instead of its
        // name.
        assertEquals("[" + screen.getString(R.string.ysc) + "]", text(row(list, 1), R.id.tv_name));
        row(list, 1).findViewById(R.id.btn_play).performClick();
        toastShows(screen, R.string.wjybqlhsc);
        // Play on a missing file only shows a toast and must not start any activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(screen).clickMenuItem(R.id.action_ftp);
        assertEquals(AdWebFileServerActivity.class.getName(), TestSupport.nextStarted(screen, 5000).getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.action_clear);
        choose(1);
        // Clearing drops every record, and the list should go to 0 entries with the date header
        // gone as well.
        assertTrue("records cleared", waitFor(() -> records(app).isEmpty() && list.getAdapter().getCount() == 0, 10000));
        toastShows(screen, R.string.ysc);

        // The freshly opened screen is not kept; the old screen only supplies getString, since
        // toastShows reads the latest toast from anywhere in the app.
        openFromAccountCenter(100001, CRecordActivity.class);
        toastShows(screen, R.string.zwzhjl);
    }

    /** Submits texts through the text-to-speech screen, one task each. */
    private static void speak(String... texts) {
        // The activity is never destroyed; the tasks only need to reach the server.
        CTTSActivity tts = Robolectric.buildActivity(CTTSActivity.class).setup().get();
        RecyclerView voices = tts.findViewById(R.id.rv_voices);
        // Submitting waits until at least one voice is listed, since the voice list loads
        // asynchronously.
        assertTrue("voices loaded", waitFor(() -> voices.getAdapter().getItemCount() > 0, 10000));
        for (String text : texts) {
            ((EditText) tts.findViewById(R.id.et_text)).setText(text);
            tts.findViewById(R.id.btn_ok).performClick();
            // A 200 ms pause separates submissions so each click makes its own task.
            TestSupport.waitFor(() -> false, 200);
        }
    }

    @SuppressWarnings("unchecked")
    private static BaseListAdapter<TranscodeTask> adapter(CRecordsRemoteActivity screen) {
        return (BaseListAdapter<TranscodeTask>) ((ListView) screen.findViewById(R.id.lv_task)).getAdapter();
    }

    private static List<TranscodeTask> tasks(CRecordsRemoteActivity screen) {
        List<TranscodeTask> tasks = new ArrayList<>();
        for (TranscodeTask t : adapter(screen).getItems()) {
            // Type 0 marks task rows; footer rows (type 3) are left out, so counts cover tasks
            // only.
            if (t.getItemType() == 0) {
                tasks.add(t);
            }
        }
        return tasks;
    }

    private static int position(CRecordsRemoteActivity screen, int type) {
        List<TranscodeTask> items = adapter(screen).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemType() == type) {
                return i;
            }
        }
        // Returns -1 when no entry has the type, which the tests use to assert that no footer is
        // shown.
        return -1;
    }

    /** Pulls to refresh until the list shows what the condition asks for. */
    private static boolean refreshUntil(CRecordsRemoteActivity screen, java.util.function.BooleanSupplier shown) {
        return waitFor(() -> {
            // The list object is captured so the inner wait can notice when a refresh swaps in a
            // new list, compared by identity.
            List<TranscodeTask> before = adapter(screen).getItems();
            screen.onRefresh();
            // If a refresh does not swap the list object, this waits the full 3 s before checking,
            // and the outer wait retries until 30 s pass.
            waitFor(() -> adapter(screen).getItems() != before, 3000);
            return shown.getAsBoolean();
        }, 30000);
    }

    @Test
    public void speechTaskIsListedDownloadedPlayedAndDeleted() throws Exception {
        TestSupport.loginWith("records_remote", 10, 0);
        speak("Hello records");

        CRecordsRemoteActivity screen = openFromAccountCenter(100002, CRecordsRemoteActivity.class);
        // Tasks finish on the server in their own time, so refreshing continues until the one task
        // reports SUCCESS.
        assertTrue("the task finished", refreshUntil(screen, () -> tasks(screen).size() == 1
                && "SUCCESS".equals(tasks(screen).get(0).getStatus())));
        assertEquals("one page: no footer", -1, position(screen, 3));
        ListView list = screen.findViewById(R.id.lv_task);
        int at = position(screen, 0);
        String key = tasks(screen).get(0).getMediaOutputs().get(0).getPath();
        View item = row(list, at);
        // The row shows the key after its last '/'; for "a/b.wav" that is "b.wav", and a key with
        // no '/' shows whole because lastIndexOf gives -1 and the substring starts at 0.
        assertEquals(key.substring(key.lastIndexOf('/') + 1), text(item, R.id.tv_name));
        assertEquals("wav", text(item, R.id.tv_format));

        item.findViewById(R.id.btn_play).performClick();
        // Play downloads the output first, so the wait is longer here than for the local player.
        Intent play = TestSupport.nextStarted(screen, 10000);
        assertNotNull("the player opens the download", play);
        assertEquals(XgmPlayerActivity.class.getName(), play.getComponent().getClassName());
        File downloaded = new File(play.getStringExtra("KEY_DATA_2"));
        // The downloaded bytes must equal what the stub server stored under the key.
        assertArrayEquals(StubServer.storedObject(key), Files.readAllBytes(downloaded.toPath()));
        row(list, at).findViewById(R.id.btn_send).performClick();
        Intent share = TestSupport.nextStarted(screen, 5000).getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a content URI whose last segment is the downloaded file's name.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertEquals(downloaded.getName(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        row(list, at).findViewById(R.id.btn_more).performClick();
        choose(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("removed from the list", waitFor(() -> tasks(screen).isEmpty(), 10000));
        assertNull("and from the server", StubServer.storedObject(key));
        screen.onRefresh();
        // With no tasks left, a refresh shows the R.string.zwzhjl toast.
        toastShows(screen, R.string.zwzhjl);
    }

    @Test
    public void tasksComePageByPageUntilTheServerSaysLast() throws Exception {
        TestSupport.loginWith("records_pages", 30, 0);
        // Eleven tasks are one more than the ten the first page shows, so exactly one lands on a
        // second page.
        String[] texts = new String[11];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = "Task " + i;
        }
        speak(texts);

        CRecordsRemoteActivity screen = openFromAccountCenter(100002, CRecordsRemoteActivity.class);
        // The first page should hold ten tasks plus a footer row, since the server has more to
        // give.
        assertTrue("first page and a footer", refreshUntil(screen, () -> tasks(screen).size() == 10 && position(screen, 3) >= 0));
        ListView list = screen.findViewById(R.id.lv_task);
        int footer = position(screen, 3);
        assertEquals(screen.getString(R.string.lib_plugins_jzgd), text(row(list, footer), R.id.tv_title));
        // Tapping the footer fetches the next page and appends it rather than replacing the list.
        list.performItemClick(row(list, footer), footer, footer);
        assertTrue("second page appended", waitFor(() -> tasks(screen).size() == 11, 10000));
        // The server marks the second page as last, so no footer follows it.
        assertEquals("last page: no footer", -1, position(screen, 3));
    }

    @Test
    public void remoteTasksNeedLogin() throws Exception {
        // The app starts without any login, unlike the other tests, which call loginWith.
        TestSupport.startApp();
        Intent next = LibraryScreensTest.fromAccountCenter(100002);
        assertNotNull(next);
        // Without a login, the remote-task entry leads to the login screen instead of the task
        // list.
        assertEquals(UnifyLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
