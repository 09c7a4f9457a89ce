/*
 * Tests the app's start through TestSupport.startApp, which resets per-JVM state, accepts the
 * agreement and returns the main screen. The tests then read that screen's tool grid and toolbar.
 * toolTitles gives each tool's label in adapter order, and the tap test uses a title's index to
 * click that same cell. The shared-link test starts the launcher screen a second time, with an
 * ACTION_SEND intent, after startApp has already run.
 */
package com.garrolix.vcompress;

import android.content.Intent;
import android.view.Menu;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garrolix.libs.android.plugins.login.activity.UnifyLoginActivity;
import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.activity.CWelcomeActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start from the launcher, a tool tap without login, and a shared link. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Asks the adapter for a fresh view at every position, so labels are read even for cells the
     * grid never laid out; list index equals adapter position, which callers pass as the click
     * position.
     */
    static List<String> toolTitles(CMainActivity main) {
        GridView grid = main.findViewById(R.id.gv_menus);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            TextView text = grid.getAdapter().getView(i, null, grid).findViewById(R.id.tv_text);
            titles.add(text.getText().toString());
        }
        return titles;
    }

    @Test
    public void launcherReachesMainScreenWithTools() throws Exception {
        CMainActivity main = TestSupport.startApp();
        List<String> titles = toolTitles(main);
        // A lower bound only, so adding tools keeps this passing.
        assertTrue(titles.size() >= 25);
        assertTrue(titles.contains(main.getString(R.string.wjys)));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(R.id.action_account));
        assertTrue(((CApp) main.getApplication()).isInitialized());
    }

    @Test
    public void toolTapWithoutLoginOpensLogin() throws Exception {
        CMainActivity main = TestSupport.startApp();
        GridView grid = main.findViewById(R.id.gv_menus);
        int compress = toolTitles(main).indexOf(main.getString(R.string.wjys));
        // startApp clears saved preferences, so no login exists and the compress tool's tap is
        // expected to start the login screen instead of the tool.
        grid.performItemClick(grid.getAdapter().getView(compress, null, grid), compress, 0);
        Intent next = TestSupport.nextStarted(main, 5000);
        assertNotNull(next);
        assertEquals(UnifyLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sharedLinkReachesMainScreen() throws Exception {
        TestSupport.startApp();
        // The URL sits between other words; the main screen's KEU extra must hold just the URL,
        // without the text around it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this http://127.0.0.1:18089/media/page.html please");
        CWelcomeActivity welcome = Robolectric.buildActivity(CWelcomeActivity.class, send).setup().get();
        Intent main = TestSupport.nextStarted(welcome, 10000);
        assertEquals(CMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18089/media/page.html", main.getStringExtra("KEU"));
    }
}
