/*
 * Builds a list of storage permissions for an activity and refreshes whether each one is granted;
 * this code only checks state and requests nothing. Android 13 (API 33) and later get
 * READ_MEDIA_IMAGES, READ_MEDIA_VIDEO and READ_MEDIA_AUDIO. Older versions get
 * WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE, each paired with a tips string from StringIds.
 * Subclasses can append more permissions through getExtraPermissions.
 */
package com.garrolix.libs.android.plugins.utils;

import android.app.Activity;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

import app.core.StringIds;

/**
 * 对权限申请的封装
 */
public class PermissionRequester {

    private Activity activity = null;

    private List<PermissionItem> permissions = new ArrayList<>();

    public PermissionRequester(Activity activity) {
        this.activity = activity;
        permissions.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(new PermissionItem(android.Manifest.permission.READ_MEDIA_IMAGES, false, activity.getString(StringIds.read_storage_permission_tips), null));
            permissions.add(new PermissionItem(android.Manifest.permission.READ_MEDIA_VIDEO, false, activity.getString(StringIds.read_storage_permission_tips), null));
            permissions.add(new PermissionItem(android.Manifest.permission.READ_MEDIA_AUDIO, false, activity.getString(StringIds.read_storage_permission_tips), null));
        } else {
            permissions.add(new PermissionItem(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, false, activity.getString(StringIds.write_storage_permission_tips), null));
            permissions.add(new PermissionItem(android.Manifest.permission.READ_EXTERNAL_STORAGE, false, activity.getString(StringIds.read_storage_permission_tips), null));
        }
        // getExtraPermissions is called during construction, so an override runs before the
        // subclass's own field initializers and must not rely on them.
        permissions.addAll(getExtraPermissions());
    }

    public List<PermissionItem> getExtraPermissions() {
        return new ArrayList<>();
    }

    public void refreshGranted() {
        for (PermissionItem permission : permissions) {
            boolean g = false;
            // Build.VERSION_CODES.M is API 23. Both branches compare the result against
            // PERMISSION_GRANTED, so any other result is stored as false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                g = PermissionChecker.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, permission.name);
            } else {
                g = PermissionChecker.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(activity, permission.name);
            }
            permission.setGranted(g);
        }
    }

    /**
     * One permission entry: name is the manifest permission string, tips the message resolved from
     * StringIds, and granted the result of the last refreshGranted. psnName is null in every entry
     * the constructor adds.
     */
    public static class PermissionItem {
        private String name;
        private boolean granted = false;
        private String tips;
        private String psnName;

        public PermissionItem() {

        }

        public PermissionItem(String name, boolean granted, String tips, String psnName) {
            this.name = name;
            this.granted = granted;
            this.tips = tips;
            this.psnName = psnName;
        }

        public void setGranted(boolean g) {
            this.granted = g;
        }
    }
}
