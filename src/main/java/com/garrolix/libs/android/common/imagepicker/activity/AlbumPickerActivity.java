/*
 * Lets the user pick images grouped by folder and returns their URIs. onCreate reads the intent
 * extras and wires up the views. It then loads the image list on a background thread and hands it
 * to showImages on the UI thread, which groups the list into albums for the spinner. Choosing an
 * album swaps the grid's items. Taps toggle the picked flag on each ImageEntry and update the
 * picked list, which togglePick keeps within maxFiles. OK sends the picked URIs in the order they
 * were picked.
 */
package com.garrolix.libs.android.common.imagepicker.activity;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.garrolix.vcompress.kit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import adapter.CommonAdapter;
import holder.ViewHolder;
import image.ImageLoader;
import pickerbase.PickerActivity;
import utils.FileUtils;
import utils.ThreadUtils;

/**
 * Album picker: shows the images with the requested extensions, grouped by folder, and returns up
 * to KEY_REQUEST_MAX_FILES picked ones (any number when it is 0 or less). Images come from
 * DEEP_SEARCH_ROOT_PATH (walked, skipping DEEP_SEARCH_EXCLUDE_PATHS) or, without it, from the
 * MediaStore.
 */
public class AlbumPickerActivity extends PickerActivity {

    /**
     * One image found by either source. The same object sits in the all-images list and in its
     * folder's list, so its picked flag and check mark agree in both.
     */
    private static class ImageEntry {
        final Uri uri;
        /**
         * Holds the display name for MediaStore entries and the absolute path for entries from the
         * folder walk.
         */
        final String path;
        /**
         * Folder name used to group the entry; it can be null for MediaStore rows.
         */
        final String album;
        boolean picked = false;

        ImageEntry(Uri uri, String path, String album) {
            this.uri = uri;
            this.path = path;
            this.album = album;
        }
    }

    /**
     * Holds the bottom bar; subclasses put a banner into it.
     */
    protected ViewGroup container = null;

    private Spinner albumSpinner = null;
    private GridView imageGrid = null;
    private View emptyView = null;
    private Button okButton = null;

    /**
     * Pick limit: with 1, each tap replaces the pick; with 0 or less, there is no limit.
     */
    private int maxFiles = 1;
    private String[] extensions = null;
    /**
     * Maps album name to its images; insertion order keeps the all-images entry first in the
     * spinner.
     */
    private final Map<String, List<ImageEntry>> albums = new LinkedHashMap<>();
    /**
     * Picked entries, in the order they were picked.
     */
    private final List<ImageEntry> picked = new ArrayList<>();
    private CommonAdapter<ImageEntry> adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_picker);
        initToolbar();
        setTitle(R.string.album_picker_title);

        container = getView(R.id.ll_container);
        albumSpinner = getView(R.id.sp_albums);
        imageGrid = getView(R.id.gv_images);
        emptyView = getView(R.id.tv_empty);
        okButton = getView(R.id.btn_ok);

        // Extras are read before updateOkButton runs below, because it uses maxFiles.
        maxFiles = getIntent().getIntExtra("KEY_REQUEST_MAX_FILES", 1);
        extensions = getIntent().getStringArrayExtra("KEY_EXTENTIONS");
        String deepRoot = getIntent().getStringExtra("DEEP_SEARCH_ROOT_PATH");
        String[] excluded = getIntent().getStringArrayExtra("DEEP_SEARCH_EXCLUDE_PATHS");

        adapter = new CommonAdapter<ImageEntry>(this, R.layout.item_album_picker) {
            @Override
            public void bind(ViewHolder holder, ImageEntry item, int position) {
                ImageView image = holder.getView(R.id.iv_image);
                // Loads a 240 by 240 thumbnail from the entry's URI for each bound cell.
                ImageLoader.load(item.uri.toString(), image, new ImageLoader.ThumbnailSize(240, 240));
                holder.getView(R.id.iv_check).setVisibility(item.picked ? View.VISIBLE : View.GONE);
            }
        };
        imageGrid.setAdapter(adapter);
        // The empty view shows while the current album has no images.
        imageGrid.setEmptyView(emptyView);
        imageGrid.setOnItemClickListener((parent, view, position, id) -> togglePick(adapter.getItem(position)));
        okButton.setOnClickListener(v -> onOkClick());
        updateOkButton();

        // The progress dialog stays up until showImages hides it.
        showProgressDialog();
        ThreadUtils.runInBackground(() -> {
            // A root path selects the folder walk; without one, the MediaStore is queried.
            List<ImageEntry> found = deepRoot != null ? searchFolder(new File(deepRoot), excluded) : queryMediaStore();
            runOnSafeUiThread(() -> showImages(found));
        });
    }

    private boolean accepted(String name) {
        // With no extensions given, FileUtils.isImage decides. Otherwise a case-insensitive suffix
        // match is used, so "IMG_1.JPG" passes for ".jpg".
        if (extensions == null || extensions.length == 0) {
            return FileUtils.isImage(name);
        }
        String lower = name.toLowerCase(Locale.US);
        for (String ext : extensions) {
            if (lower.endsWith(ext.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private List<ImageEntry> queryMediaStore() {
        List<ImageEntry> list = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1);
                // Rows without a display name, or with an unaccepted one, are skipped.
                if (name == null || !accepted(name)) {
                    continue;
                }
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                list.add(new ImageEntry(uri, name, cursor.getString(2)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<ImageEntry> searchFolder(File root, String[] excluded) {
        List<ImageEntry> list = new ArrayList<>();
        List<File> folders = new ArrayList<>();
        folders.add(root);
        // Breadth-first walk that takes folders from the front of the list.
        while (!folders.isEmpty()) {
            File folder = folders.remove(0);
            // An excluded folder is never listed, so none of its subfolders are reached either.
            if (isExcluded(folder, excluded)) {
                continue;
            }
            File[] files = folder.listFiles();
            // listFiles returns null for a folder it cannot list, and that folder is skipped.
            if (files == null) {
                continue;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    folders.add(f);
                } else if (accepted(f.getName())) {
                    // The album is only the folder's own name, so folders with the same name in
                    // different places merge into one album.
                    list.add(new ImageEntry(Uri.fromFile(f), f.getAbsolutePath(), folder.getName()));
                }
            }
        }
        return list;
    }

    private static boolean isExcluded(File folder, String[] excluded) {
        if (excluded == null) {
            return false;
        }
        for (String path : excluded) {
            // Only an exact absolute-path match counts; folders below an excluded one are left out
            // because the walk never enters them.
            if (path != null && folder.getAbsolutePath().equals(new File(path).getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    private void showImages(List<ImageEntry> found) {
        hideProgressDialog();
        albums.clear();
        String all = getString(R.string.album_picker_all);
        // The all-images album is the found list itself.
        albums.put(all, found);
        for (ImageEntry entry : found) {
            // Images without an album name go under the empty name.
            String album = entry.album == null ? "" : entry.album;
            List<ImageEntry> list = albums.get(album);
            if (list == null) {
                list = new ArrayList<>();
                albums.put(album, list);
            }
            // If a folder has the same name as the all-images label, get returns found itself;
            // skipping the add stops entries from being appended to the list being iterated.
            if (list != found) {
                list.add(entry);
            }
        }
        List<String> names = new ArrayList<>(albums.keySet());
        ArrayAdapter<String> albumAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        albumAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        albumSpinner.setAdapter(albumAdapter);
        albumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // names keeps the map's order, so a spinner position maps straight to its album.
                showAlbum(names.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Starts on the all-images album.
        showAlbum(all);
    }

    private void showAlbum(String name) {
        adapter.setItems(albums.get(name));
        adapter.notifyDataSetChanged();
    }

    private void togglePick(ImageEntry entry) {
        if (entry.picked) {
            entry.picked = false;
            picked.remove(entry);
        } else {
            // A single pick replaces the previous one; otherwise the count stops at a positive maximum.
            if (maxFiles == 1 && !picked.isEmpty()) {
                picked.remove(0).picked = false;
            }
            // Example: with maxFiles 3 and three picked, this warns and changes nothing. With
            // maxFiles 1, the earlier pick was already removed above, so the new one is added.
            if (maxFiles > 0 && picked.size() >= maxFiles) {
                toastWarning(getString(R.string.album_picker_max, maxFiles));
                return;
            }
            entry.picked = true;
            picked.add(entry);
        }
        // Redraws every cell so the check marks follow the picked flags.
        adapter.notifyDataSetChanged();
        updateOkButton();
    }

    private void updateOkButton() {
        okButton.setText(maxFiles > 0 ? getString(R.string.album_picker_ok, picked.size(), maxFiles) : getString(R.string.album_picker_ok_any, picked.size()));
        // OK stays disabled until at least one image is picked.
        okButton.setEnabled(!picked.isEmpty());
    }

    private void onOkClick() {
        List<Uri> uris = new ArrayList<>();
        for (ImageEntry entry : picked) {
            // URIs are listed in pick order.
            uris.add(entry.uri);
        }
        finishWithPickedUris(uris);
    }
}
