/*
 * Drives the player screen under Robolectric with two inputs: a plain file path, and an encrypted
 * argument script with a title. Each test builds the activity from an Intent and checks the result
 * through the seek bar, the toolbar and the array from Engine.state(). Playback runs
 * asynchronously, so checks poll with TestSupport.waitFor.
 */
package com.garrolix.vcompress;

import android.content.Intent;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import com.garrolix.libs.android.plugins.utils.CryptoUtils;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.media.stub.Engine;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The player screen: a file or an encrypted script plays, its controls reach the engine, Back ends it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void fileReportsDurationAndControlsReachTheEngine() throws Exception {
        TestSupport.app();
        File video = TestSupport.makeVideo("play.mp4", 3, 320, 240, true);
        XgmPlayerActivity player = Robolectric.buildActivity(XgmPlayerActivity.class,
                new Intent().putExtra("KEY_DATA_2", video.getAbsolutePath())).setup().get();
        AppCompatSeekBar seek = player.findViewById(R.id.acsb_time);
        // The seek bar's maximum follows the clip length, so a 3 s video should give 3 once the
        // engine has opened it.
        assertTrue("duration shown", TestSupport.waitFor(() -> seek.getMax() == 3, 10000));

        player.findViewById(R.id.itv_pause).performClick();
        assertEquals(1.0, Engine.state()[1], 0);
        double at = Engine.state()[3];
        // A condition that is never true makes waitFor a plain 300 ms sleep, so a clock still
        // running would move past the 0.001 tolerance.
        TestSupport.waitFor(() -> false, 300);
        assertEquals(at, Engine.state()[3], 0.001);

        player.findViewById(R.id.itv_mute).performClick();
        assertEquals(1.0, Engine.state()[2], 0);
        player.findViewById(R.id.itv_backward).performClick();
        assertEquals(0.0, Engine.state()[3], 0.001);

        player.onBackPressed();
        assertTrue("Back ends the playback and the screen", TestSupport.waitFor(player::isFinishing, 10000));
        assertEquals(0.0, Engine.state()[0], 0);
    }

    @Test
    public void encryptedScriptPlaysWhatItCuts() throws Exception {
        TestSupport.app();
        File video = TestSupport.makeVideo("script clip.mp4", 3, 320, 240, false);
        // The path is quoted because the file name holds a space; the script cuts 1.5 s starting 1
        // s in, so slot 4 should read 1.5 and not 3.
        String script = CryptoUtils.encryptString("-ss 1 -i \"" + video.getAbsolutePath() + "\" -t 1.5");
        XgmPlayerActivity player = Robolectric.buildActivity(XgmPlayerActivity.class,
                new Intent().putExtra("KEY_DATA_3", script).putExtra("KEY_DATA_1", "Clip")).setup().get();
        assertEquals("Clip", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue("cut length shown", TestSupport.waitFor(() -> Engine.state()[4] == 1.5, 10000));
        // With only 1.5 s to play, the screen should close on its own within 5 s.
        assertTrue("ends by itself", TestSupport.waitFor(player::isFinishing, 5000));
    }
}
