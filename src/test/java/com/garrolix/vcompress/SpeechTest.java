/*
 * Drives the text-to-speech and speech-to-text screens under Robolectric against a stub server,
 * checking the cost shown before submission, the points taken afterwards and the files the tasks
 * produce. Both flows submit a task, wait for the confirmation text through submitted and read the
 * balance back with score. Then playOutputs opens the remote task list, waits until the expected
 * number of tasks report SUCCESS and collects the intents their play buttons start. Real audio is
 * made with espeak-ng and ffmpeg through TestSupport.run and measured with TestSupport.probe and
 * duration. The refusal tests check that nothing is charged.
 */
package com.garrolix.vcompress;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.CRecordsRemoteActivity;
import com.garrolix.vcompress.activity.CSTTActivity;
import com.garrolix.vcompress.activity.CTTSActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import adapter.BaseListAdapter;
import app.login.AccountManager;
import app.transcode.TranscodeTask;
import storage.PathUtils;

import static com.garrolix.vcompress.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text to speech and speech to text from the main grid: the server task each screen submits, its
 * points, and its output fetched from the remote task list (voices by espeak-ng, recognition by
 * pocketsphinx on the stub server).
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /** True when some text view of the activity's window shows the text (e.g. a snackbar). */
    private static boolean shows(View v, String text) {
        // Depth-first search of the view tree; it compares whole texts, so a view holding the text
        // inside a longer string does not count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void submitted(Activity screen) {
        // Waits up to 20 seconds for the window to show R.string.cjyrwcg in any of its views.
        String ok = screen.getString(R.string.cjyrwcg);
        assertTrue("task submitted", waitFor(() -> shows(screen.getWindow().getDecorView(), ok), 20000));
    }

    /** The account's points as the server now has them. */
    private static int score(CApp app) {
        boolean[] done = new boolean[1];
        // The wait's result is not asserted, so if the refresh does not answer within 10 seconds
        // the previous local score is returned.
        AccountManager.getInstance().refreshAccountInfo(app, (ok, user) -> done[0] = true);
        waitFor(() -> done[0], 10000);
        return app.getUserInfo().getScore();
    }

    private static CTTSActivity openTts(Intent intent) {
        CTTSActivity tts = Robolectric.buildActivity(CTTSActivity.class, intent).setup().get();
        RecyclerView voices = tts.findViewById(R.id.rv_voices);
        // Voices come from the server, and the screen is used only once at least one is listed.
        assertTrue("voices loaded", waitFor(() -> voices.getAdapter().getItemCount() > 0, 10000));
        return tts;
    }

    private static String say(CTTSActivity tts, String text) {
        ((EditText) tts.findViewById(R.id.et_text)).setText(text);
        // The label is read right after the text is set, so callers depend on it updating as the
        // text changes.
        return ((TextView) tts.findViewById(R.id.tv_char_score)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static List<TranscodeTask> tasks(CRecordsRemoteActivity screen) {
        List<TranscodeTask> tasks = new ArrayList<>();
        for (TranscodeTask t : ((BaseListAdapter<TranscodeTask>) ((ListView) screen.findViewById(R.id.lv_task)).getAdapter()).getItems()) {
            // Only rows of item type 0 are kept; rows of other types are left out.
            if (t.getItemType() == 0) {
                tasks.add(t);
            }
        }
        return tasks;
    }

    /**
     * Opens the remote task list, waits until it shows count finished tasks, and taps each row's
     * play button (newest first); the screens the downloads were handed to.
     */
    @SuppressWarnings("unchecked")
    private static List<Intent> playOutputs(int count) {
        Intent records = LibraryScreensTest.fromAccountCenter(100002);
        CRecordsRemoteActivity screen = Robolectric.buildActivity(CRecordsRemoteActivity.class, records).setup().get();
        // Each poll refreshes the list and pauses 300 ms through a waitFor whose condition never
        // holds, so the refresh can answer; polling lasts up to 30 seconds, until exactly count
        // tasks all report SUCCESS.
        assertTrue("tasks finished", waitFor(() -> {
            screen.onRefresh();
            waitFor(() -> false, 300);
            return tasks(screen).size() == count && tasks(screen).stream().allMatch(t -> "SUCCESS".equals(t.getStatus()));
        }, 30000));
        ListView list = screen.findViewById(R.id.lv_task);
        List<TranscodeTask> items = ((BaseListAdapter<TranscodeTask>) list.getAdapter()).getItems();
        List<Intent> opened = new ArrayList<>();
        // Positions run over the raw adapter items because getView takes adapter positions; rows
        // of other types are skipped, and the list is newest first, so index 0 is the latest task.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemType() == 0) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.btn_play).performClick();
                Intent next = TestSupport.nextStarted(screen, 10000);
                assertNotNull("the download is opened", next);
                opened.add(next);
            }
        }
        return opened;
    }

    @Test
    public void longerTextGivesLongerSpeechAndCostsItsCharacters() throws Exception {
        // 20 points to start: the two texts below cost 2 and 4, leaving 14.
        CApp app = TestSupport.loginWith("speech_tts", 20, 0);
        CMainActivity main = TestSupport.startApp();
        Intent next = LibraryScreensTest.clickTool(main, R.string.wzzyy);
        assertEquals(CTTSActivity.class.getName(), next.getComponent().getClassName());
        CTTSActivity tts = openTts(next);

        tts.findViewById(R.id.rb_english).performClick();
        RecyclerView voices = tts.findViewById(R.id.rv_voices);
        // rows are made when the list is laid out, which this host does not do by itself
        voices.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        voices.layout(0, 0, 480, 800);
        View english = voices.getLayoutManager().findViewByPosition(0);
        assertEquals("English (male)", ((TextView) english.findViewById(R.id.tv_name)).getText().toString());
        english.performClick();
        // the voice's sample is fetched from its demo address and played (Robolectric's player is told its length)
        File sample = new File(PathUtils.getDownloadDir(app), "voice_3.wav");
        // Robolectric's MediaPlayer needs media info registered for a data source before it can
        // prepare it; 1500 ms is declared for the path the sample is downloaded to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the app creates is captured, to check that exactly one is started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        english.findViewById(R.id.itv_play).performClick();
        assertTrue("sample plays", waitFor(() -> players.size() == 1
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 10000));
        // The downloaded sample itself, measured by TestSupport.duration, must last more than one
        // second.
        assertTrue(TestSupport.duration(sample) > 1);

        String one = "Hello there.";
        String two = "Hello there. The weather is fine today.";
        // The cost label begins with R.string.hfdsgjf formatted with 2 for the short text, and
        // with 4 for the longer one.
        assertTrue(say(tts, one).startsWith(tts.getString(R.string.hfdsgjf, 2)));
        tts.findViewById(R.id.btn_ok).performClick();
        submitted(tts);
        assertTrue(say(tts, two).startsWith(tts.getString(R.string.hfdsgjf, 4)));
        tts.findViewById(R.id.btn_ok).performClick();
        // Only the first submission is awaited through submitted; the second is confirmed by
        // polling the balance until 20 - 2 - 4 = 14.
        assertTrue("both charged", waitFor(() -> score(app) == 14, 10000));

        List<Intent> played = playOutputs(2);
        for (Intent p : played) {
            assertEquals(XgmPlayerActivity.class.getName(), p.getComponent().getClassName());
        }
        // Newest first: index 0 is the longer text, submitted second; KEY_DATA_2 holds the
        // downloaded file's path.
        File longer = new File(played.get(0).getStringExtra("KEY_DATA_2"));
        File shorter = new File(played.get(1).getStringExtra("KEY_DATA_2"));
        assertEquals("pcm_s16le", TestSupport.probe(longer, "stream=codec_name", "a:0"));
        double d1 = TestSupport.duration(shorter);
        double d2 = TestSupport.duration(longer);
        // The shorter output must run over half a second and the longer at least one second more.
        assertTrue(d1 + " s then " + d2 + " s", d1 > 0.5 && d2 > d1 + 1);
    }

    @Test
    public void spokenFileIsUploadedAndItsWordsComeBack() throws Exception {
        // 10 points to start: the 2-point cost leaves 8.
        CApp app = TestSupport.loginWith("speech_stt", 10, 0);
        CMainActivity main = TestSupport.startApp();
        Intent next = LibraryScreensTest.clickTool(main, R.string.yyzwz);
        assertEquals(CSTTActivity.class.getName(), next.getComponent().getClassName());
        CSTTActivity stt = Robolectric.buildActivity(CSTTActivity.class, next).setup().get();
        // tv_tips2 is filled from the loaded config, so non-empty text means the config has
        // arrived.
        assertTrue("config loaded", waitFor(() -> ((TextView) stt.findViewById(R.id.tv_tips2)).length() > 0, 10000));

        stt.findViewById(R.id.btn_pick_file).performClick();
        Intent pick = TestSupport.nextStarted(stt, 5000);
        assertEquals(AdFileLibraryActivity.class.getName(), pick.getComponent().getClassName());
        // The file is written into the picker's ROOT_PATH, so the library screen lists it when
        // built.
        File root = new File(pick.getStringExtra("ROOT_PATH"));
        root.mkdirs();
        File spoken = new File(root, "three.wav");
        TestSupport.run("espeak-ng", "-v", "en-us", "-w", spoken.getAbsolutePath(), "three three three");
        AdFileLibraryActivity library = Robolectric.buildActivity(AdFileLibraryActivity.class, pick).setup().get();
        ListView files = library.findViewById(R.id.lv_files);
        int at = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Rows are matched by comparing items with the File; with no match, at stays -1 and
            // the click below fails.
            if (spoken.equals(files.getAdapter().getItem(i))) {
                at = i;
            }
        }
        files.performItemClick(files.getAdapter().getView(at, null, files), at, at);
        library.findViewById(R.id.btn_ok).performClick();
        // Robolectric does not pass results between activities built separately, so the library's
        // result code and intent are delivered to the speech-to-text screen by hand.
        shadowOf(stt).receiveResult(pick, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        assertTrue("file shown", waitFor(() -> stt.findViewById(R.id.ll_infos).getVisibility() == View.VISIBLE, 10000));
        assertEquals("three.wav", ((TextView) stt.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(stt.getString(R.string.yjxhjf, 2), ((TextView) stt.findViewById(R.id.tv_cost_score)).getText().toString());

        stt.findViewById(R.id.btn_engine).performClick();
        ListView engines = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first engine listed in the dialog is chosen.
        engines.performItemClick(engines.getAdapter().getView(0, null, engines), 0, 0);
        ((AppCompatCheckBox) stt.findViewById(R.id.accb_timstamp)).setChecked(true);
        stt.findViewById(R.id.btn_ok).performClick();
        submitted(stt);
        assertEquals(8, score(app));

        // The single task's play button starts a chooser; the intent it wraps views the text.
        Intent chooser = playOutputs(1).get(0);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        Uri uri = view.getData();
        String text;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // (?s) lets .* cross lines; the first cue must start at 00:00:00, end before 10 seconds
        // and carry the word three after two spaces.
        assertTrue(text, text.matches("(?s)00:00:00\\.\\d{3} --> 00:00:0\\d\\.\\d{3}  three\n.*"));
    }

    @Test
    public void emptyTextIsRefusedBeforeAnyTask() throws Exception {
        CApp app = TestSupport.loginWith("speech_empty", 5, 0);
        CTTSActivity tts = openTts(new Intent());
        say(tts, "");
        tts.findViewById(R.id.btn_ok).performClick();
        assertEquals(tts.getString(R.string.srnrbnwk), TestSupport.toastText());
        // 501 characters is one over the 500 passed to R.string.zfscx.
        say(tts, "x".repeat(501));
        tts.findViewById(R.id.btn_ok).performClick();
        assertEquals(tts.getString(R.string.zfscx, 500), TestSupport.toastText());
        // Neither refusal charges anything: the balance stays 5.
        assertEquals(5, score(app));
    }

    @Test
    public void tooFewPointsAsksForMore() throws Exception {
        // One point is less than the 2 that the same text costs in the first test.
        CApp app = TestSupport.loginWith("speech_poor", 1, 0);
        CTTSActivity tts = openTts(new Intent());
        say(tts, "Hello there.");
        tts.findViewById(R.id.btn_ok).performClick();
        String getPoints = tts.getString(R.string.lib_plugins_hqjf);
        // The alert is recognized by the text of its positive button, R.string.lib_plugins_hqjf.
        assertTrue("the points alert offers to earn more", waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && getPoints.equals(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        }, 10000));
        assertEquals(1, score(app));
    }

    @Test
    public void audioOverTheServersMinutesIsRefused() throws Exception {
        TestSupport.loginWith("speech_long", 50, 0);
        File longer = new File(TestSupport.mediaDir(), "long.wav");
        // 601 seconds of silent 8 kHz mono 8-bit audio, one second over 10 minutes; at one byte
        // per sample the file is about 4.8 MB.
        TestSupport.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono", "-t", "601",
                "-c:a", "pcm_u8", longer.getAbsolutePath());
        // The path goes in through the KSFP extra, so the screen checks the file on opening, with
        // no picker.
        CSTTActivity stt = Robolectric.buildActivity(CSTTActivity.class,
                new Intent().putExtra("KSFP", longer.getAbsolutePath())).setup().get();
        // The expected message is R.string.dsfzynyp formatted with 10, which the 601-second file
        // exceeds as minutes.
        String refused = stt.getString(R.string.dsfzynyp, 10);
        assertTrue("refused", waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(android.R.id.message) != null
                    && refused.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
        }, 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the refusal must end the screen within 3 seconds.
        assertTrue("the screen ends", waitFor(stt::isFinishing, 3000));
    }
}
