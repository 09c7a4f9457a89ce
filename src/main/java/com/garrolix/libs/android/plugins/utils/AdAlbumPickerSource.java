/*
 * Image picker whose getActivityClass returns AdAlbumPickerActivity, a subclass of
 * AlbumPickerActivity, as the activity to open.
 */
package com.garrolix.libs.android.plugins.utils;

import com.garrolix.libs.android.plugins.activity.AdAlbumPickerActivity;

import com.garrolix.libs.android.common.imagepicker.activity.AlbumPickerActivity;
import app.picker.ImagePicker;

public class AdAlbumPickerSource extends ImagePicker {
    @Override
    public Class<? extends AlbumPickerActivity> getActivityClass() {
        return AdAlbumPickerActivity.class;
    }
}
