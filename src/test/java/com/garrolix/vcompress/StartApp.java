package com.garrolix.vcompress;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garrolix.vcompress.activity.CMainActivity;
import com.garrolix.vcompress.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command (mvn test -Dtest=StartApp): starts the stub server, then the app in
 * Robolectric from its launcher to the main screen, and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CMainActivity main = TestSupport.startApp();
        StringBuilder out = new StringBuilder("\n== " + main.getTitle() + " ==\n");
        TextView announcement = main.findViewById(R.id.tv_announcement);
        if (announcement != null) {
            out.append("Announcement: ").append(announcement.getText()).append('\n');
        }
        out.append("Tools:\n");
        for (String title : StartTest.toolTitles(main)) {
            out.append("  - ").append(title).append('\n');
        }
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        out.append("Menu:\n");
        for (int i = 0; i < menu.size(); i++) {
            out.append("  - ").append(menu.getItem(i).getTitle()).append('\n');
        }
        System.out.println(out);
    }
}
