/*
 * Three static maps are shared by every load. PENDING holds the key of the latest request for each
 * view and also serves as the lock for ORIGINAL. ORIGINAL keeps each view's first drawable. CACHE
 * keeps decoded bitmaps by key. load either serves a cache hit at once, or records its key in
 * PENDING and decodes in the background. The result posted to the UI thread is applied only if
 * PENDING still holds that same key, so the newest request for a view always wins.
 */
package image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import utils.ThreadUtils;

/**
 * Shows pictures from local paths, file/content Uris or http(s) urls in ImageViews. Decoding runs
 * on a background thread with BitmapFactory, scaled down to the requested thumbnail size; the
 * bitmap is set on the UI thread, and only if the view was not given another picture meanwhile
 * (list rows are reused).
 */
public class ImageLoader {

    /**
     * Requested bounds in pixels; if either side is zero or negative, decode does no scaling.
     */
    public static class ThumbnailSize {
        private final int width;
        private final int height;

        public ThumbnailSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Told on the UI thread how a load ended; bitmap is null when it failed.
     */
    public interface LoadListener {
        void onLoaded(String path, ImageView view, Bitmap bitmap);
    }

    /**
     * The keys are weak, so a view that is no longer referenced drops out of this map and out of
     * ORIGINAL.
     */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<>();
    /**
     * What each view showed before its first load (its placeholder); a failed load puts it back.
     */
    private static final Map<ImageView, Drawable> ORIGINAL = new WeakHashMap<>();
    /**
     * The limit is 16 MiB, counted by getByteCount. A 1000x1000 ARGB_8888 bitmap takes 4,000,000
     * bytes, so about four of them fit.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static void load(String path, ImageView view) {
        load(path, view, null, false, null);
    }

    public static void load(String path, ImageView view, ThumbnailSize size) {
        load(path, view, size, false, null);
    }

    /**
     * With cache set, the decoded bitmap is kept in memory and later loads of the same path and
     * size show it at once. An empty path clears the view.
     */
    public static void load(String path, ImageView view, ThumbnailSize size, boolean cache, LoadListener listener) {
        if (path == null || path.isEmpty()) {
            synchronized (PENDING) {
                // Removing the entry makes any decode still running for this view drop its result
                // when it finishes.
                PENDING.remove(view);
            }
            view.setImageDrawable(null);
            return;
        }
        synchronized (PENDING) {
            // Only the first drawable is recorded, so a bitmap set by an earlier load is never
            // taken for the placeholder.
            if (!ORIGINAL.containsKey(view)) {
                ORIGINAL.put(view, view.getDrawable());
            }
        }
        // For example "/sd/a.jpg@200x200"; the same path at another size is a separate cache
        // entry.
        String key = size == null ? path : path + "@" + size.getWidth() + "x" + size.getHeight();
        if (cache) {
            Bitmap cached = CACHE.get(key);
            if (cached != null) {
                // A cache hit also cancels any older load still pending for this view.
                synchronized (PENDING) {
                    PENDING.remove(view);
                }
                view.setImageBitmap(cached);
                if (listener != null) {
                    listener.onLoaded(path, view, cached);
                }
                return;
            }
        }
        synchronized (PENDING) {
            // Overwrites the key of an earlier request for this view, so only this newest one will
            // be applied.
            PENDING.put(view, key);
        }
        ThreadUtils.runInBackground(() -> {
            Bitmap bitmap = decode(view, path, size);
            // A failed decode is not cached, so a later load tries again.
            if (bitmap != null && cache) {
                CACHE.put(key, bitmap);
            }
            main().post(() -> {
                synchronized (PENDING) {
                    // A stale result is dropped without telling the listener.
                    if (!key.equals(PENDING.get(view))) {
                        return;
                    }
                    PENDING.remove(view);
                }
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else {
                    view.setImageDrawable(ORIGINAL.get(view));
                }
                if (listener != null) {
                    listener.onLoaded(path, view, bitmap);
                }
            });
        });
    }

    private static Bitmap decode(ImageView view, String path, ThumbnailSize size) {
        try {
            byte[] data = read(view, path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Finds the largest power of two that keeps both sides at or above the request. For a
            // 4000x3000 image and 500x500, it reaches 4: at 8 the height would be 375. The image
            // is then decoded at 1000x750.
            if (size != null && size.getWidth() > 0 && size.getHeight() > 0) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= size.getWidth()
                        && options.outHeight / (sample * 2) >= size.getHeight()) {
                    sample *= 2;
                }
                // New options clear inJustDecodeBounds, so this pass decodes pixels.
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
            }
            // Returns null for data that is not an image, which counts as a failed load.
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] read(ImageView view, String path) throws IOException {
        InputStream in;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            in = conn.getInputStream();
        } else if (path.startsWith("content://") || path.startsWith("file://")) {
            in = view.getContext().getContentResolver().openInputStream(Uri.parse(path));
        } else {
            in = new FileInputStream(path);
        }
        // openInputStream can give null instead of throwing.
        if (in == null) {
            throw new IOException("cannot open " + path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    private static Handler main() {
        // Each call creates a new Handler on the main looper.
        return new Handler(Looper.getMainLooper());
    }
}
