/*
 * Extends the shared account center with app-specific entries and routes their clicks to this
 * app's screens. buildMenuItems places each entry using a numeric type, and onMenuItemClick
 * switches on that same type to pick the target screen. The unregister action is removed from the
 * inherited options menu.
 */
package com.garrolix.vcompress.activity;

import android.content.Intent;
import android.view.Menu;

import com.garrolix.libs.android.plugins.activity.AdFileLibraryActivity;
import com.garrolix.libs.android.plugins.login.activity.UnifyAccountCenterActivity;
import com.garrolix.vcompress.kit.R;

import app.account.model.MenuItem;
import app.login.AccountManager;

import analytics.Analytics;

import storage.PathUtils;

import java.util.List;

public class CAccountCenterActivity extends UnifyAccountCenterActivity {
    @Override
    public void buildMenuItems(List<MenuItem> menuItems) {
        // The inherited items must already be in the list. The fixed indexes below need at least
        // one of them, or the insert at index 3 fails.
        super.buildMenuItems(menuItems);
        menuItems.add(0, new MenuItem(100001, R.string.ion_ios_list, getString(R.string.zhjl), 1));
        menuItems.add(1, new MenuItem(100002, R.string.ion_md_cloudy, getString(R.string.yrw), 1));
        // Index 3 is used after two inserts at the front, so the first inherited item ends up
        // between the second and third new entries. For example, inherited [A, B] becomes
        // [history, 100002, A, 100003, 100004, 100007, B], with 100005 and 100008 appended after.
        menuItems.add(3, new MenuItem(100003, R.string.ion_ios_water, getString(R.string.symb), 1));
        menuItems.add(4, new MenuItem(100004, R.string.ion_ios_flame, getString(R.string.gsmb), 1));
        menuItems.add(5, new MenuItem(100007, R.string.ion_ios_folder_open, getString(R.string.lib_common_wjk), 1));
        menuItems.add(new MenuItem(100005, R.string.ion_ios_switch, getString(R.string.qtsz), 1));
        menuItems.add(new MenuItem(100008, R.string.ion_ios_happy, getString(R.string.gywm), 1));
    }

    @Override
    public void onMenuItemClick(MenuItem menuItem) {
        // The parent handles the click first, so inherited items still work. Their types match no
        // case below and leave intent null.
        super.onMenuItemClick(menuItem);
        Intent intent = null;

        switch (menuItem.getType()) {

            case 100001:
                intent = new Intent(CAccountCenterActivity.this, CRecordActivity.class);
                break;
            case 100002:
                // When app.isSplashAdAbsent() is true, the login screen opens instead of the
                // remote records screen.
                if (app.isSplashAdAbsent()) {
                    AccountManager.getInstance().startLoginActivity(this);
                } else {
                    intent = new Intent(CAccountCenterActivity.this, CRecordsRemoteActivity.class);
                }
                break;

            case 100003:
                intent = new Intent(CAccountCenterActivity.this, CWatermarkTemplatesActivity.class);
                break;
            case 100004:
                intent = new Intent(CAccountCenterActivity.this, CFormatFormatTemplateActivity.class);
                break;
            case 100005:
                intent = new Intent(CAccountCenterActivity.this, COtherSettingActivity.class);
                break;
            case 100007:
                // Opens the file library on the output folder and asks for an interstitial on the
                // next resume. No intent is set for this case.
                AdFileLibraryActivity.startFileLibrary(this, PathUtils.getOutputDir(getApp()));
                showInterstitialNextResume();
                break;
            case 100008:
                intent = new Intent(CAccountCenterActivity.this, CAboutUsActivity.class);
                startActivity(intent);
                Analytics.getInstance().logEvent(this, "about_us");
                // The screen was already started above, so intent is cleared to keep the final
                // check from starting it a second time.
                intent = null;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean rlt = super.onCreateOptionsMenu(menu);
        if (menu != null) {
            // Removal happens after the parent builds the menu; the null check skips it when no
            // menu is given.
            menu.removeItem(R.id.action_unregister);
        }
        return rlt;
    }
}
