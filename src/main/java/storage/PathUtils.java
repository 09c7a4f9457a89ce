package storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.garrolix.libs.android.plugins.utils.EncryptedPrefs;

import app.media.item.MediaEntry;
import utils.FileUtils;
import utils.StringUtils;
import utils.UriUtils;

/**
 * The app's folders (all under the external files dir, or the files dir when there is none):
 * output (results), temp (work in progress), cache, work, fonts, download; and the data file
 * assets/scripts.txt ("name=value" lines, # starts a comment) holding the media script templates
 * and the secret values.
 */
public class PathUtils {

    /**
     * Icon colour per upper-case extension; "" is the colour for any other extension.
     */
    public static final Map<String, Integer> FORMAT_COLORS = new HashMap<>();

    static {
        FORMAT_COLORS.put("", 0xFF607D8B);
        FORMAT_COLORS.put("MP4", 0xFF2196F3);
        FORMAT_COLORS.put("MKV", 0xFF3F51B5);
        FORMAT_COLORS.put("MOV", 0xFF009688);
        FORMAT_COLORS.put("AVI", 0xFF795548);
        FORMAT_COLORS.put("FLV", 0xFFFF5722);
        FORMAT_COLORS.put("WEBM", 0xFF4CAF50);
        FORMAT_COLORS.put("TS", 0xFF673AB7);
        FORMAT_COLORS.put("M3U8", 0xFF673AB7);
        FORMAT_COLORS.put("3GP", 0xFF8BC34A);
        FORMAT_COLORS.put("MP3", 0xFFE91E63);
        FORMAT_COLORS.put("M4A", 0xFFF44336);
        FORMAT_COLORS.put("AAC", 0xFFF44336);
        FORMAT_COLORS.put("WAV", 0xFF9C27B0);
        FORMAT_COLORS.put("FLAC", 0xFF9C27B0);
        FORMAT_COLORS.put("OGG", 0xFFFF9800);
        FORMAT_COLORS.put("OPUS", 0xFFFF9800);
        FORMAT_COLORS.put("GIF", 0xFFFFC107);
        FORMAT_COLORS.put("WEBP", 0xFFFFC107);
        FORMAT_COLORS.put("PNG", 0xFFCDDC39);
        FORMAT_COLORS.put("JPG", 0xFFCDDC39);
        FORMAT_COLORS.put("ZIP", 0xFF9E9E9E);
    }

    private static final Map<String, String> values = new HashMap<>();

    private static File rootDir = null;

    /**
     * Reads assets/scripts.txt and fixes the root folder. Runs once, before any other member.
     */
    public static void init(Context context) {
        rootDir = context.getExternalFilesDir(null);
        if (rootDir == null) {
            rootDir = context.getFilesDir();
        }
        try (InputStream is = context.getAssets().open("scripts.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf('=');
                if (line.startsWith("#") || index <= 0) {
                    continue;
                }
                values.put(line.substring(0, index).trim(), line.substring(index + 1));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The ffmpeg argument template of a media script, with %s/%d/... placeholders; null for an
     * unknown name.
     */
    public static String getScript(String name) {
        return values.get(name);
    }

    public static String getSecretValue(String name) {
        return values.get(name);
    }

    public static void setupFolders(Context context) {
        new File(getOutputDir(context)).mkdirs();
        new File(getTempDir(context)).mkdirs();
        getCacheDir(context).mkdirs();
        getWorkDir(context).mkdirs();
        getFontDir(context).mkdirs();
        getDownloadDir(context).mkdirs();
    }

    /**
     * Copies the fonts bundled under assets/fonts into the font folder, once.
     */
    public static void setupFiles(Context context) {
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list("fonts");
            for (String name : names) {
                File target = new File(getFontDir(context), name);
                if (target.exists()) {
                    continue;
                }
                try (InputStream in = assets.open("fonts/" + name); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getOutputDir(Context context) {
        return new File(rootDir, "output").getAbsolutePath();
    }

    public static String getTempDir(Context context) {
        return new File(rootDir, "temp").getAbsolutePath();
    }

    public static File getCacheDir(Context context) {
        return new File(rootDir, "cache");
    }

    public static File getWorkDir(Context context) {
        return new File(rootDir, "work");
    }

    public static File getFontDir(Context context) {
        return new File(rootDir, "fonts");
    }

    public static File getDownloadDir(Context context) {
        return new File(rootDir, "download");
    }

    /**
     * The ASS file the subtitle editor writes and previews.
     */
    public static File getSubtitleFile(Context context) {
        return new File(getCacheDir(context), "subtitle.ass");
    }

    /**
     * Deletes everything in the temp folder, keeping the folder.
     */
    public static void clearTempDir(Context context) {
        File[] files = new File(getTempDir(context)).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteTree(file);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * A new file in the temp folder named after source: its base name plus suffix, with extension
     * ext (or the source's extension when ext is null). A number is added when the name is taken.
     */
    public static File getTempFile(Context context, File source, String suffix, String ext) {
        return uniqueFile(new File(getTempDir(context)), source.getName(), suffix, ext);
    }

    /**
     * A new file in the output folder named after name (base name plus suffix, extension ext or
     * name's own). While the settings' file-name timestamp is on (the default), the time follows
     * as _HHmmss, e.g. file_205742.mp3. A number is added when the name is taken.
     */
    public static File getOutputFile(Context context, String name, String suffix, String ext) {
        if (EncryptedPrefs.getInstance(context).getBoolean("PREF_KEY_FILE_NAME_TIMESTAMP", true)) {
            suffix = (suffix == null ? "" : suffix) + "_" + StringUtils.formatDate(new Date(), "HHmmss");
        }
        return uniqueFile(new File(getOutputDir(context)), name, suffix, ext);
    }

    /**
     * A file in the cache folder for name; when name has no extension it takes the one of the MIME
     * type.
     */
    public static File createCacheFile(Context context, String name, String mimeType, String suffix) {
        String ext = FileUtils.getExtension(name);
        if (StringUtils.isEmpty(ext) && StringUtils.isNotEmpty(mimeType)) {
            ext = FileUtils.getExtensionFromMimeType(mimeType);
        }
        File dir = getCacheDir(context);
        dir.mkdirs();
        return new File(dir, buildName(name, suffix, ext));
    }

    /**
     * A local file with the entry's content: the file itself for a file Uri, otherwise a copy in
     * the cache folder; null when the content can't be read.
     */
    public static File toLocalFile(Context context, MediaEntry entry) {
        Uri uri = entry.getUri();
        if (UriUtils.isFileUri(uri)) {
            return new File(uri.getPath());
        }
        File dir = getCacheDir(context);
        dir.mkdirs();
        File target = new File(dir, new File(entry.getDisplayName()).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
            return target;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static File uniqueFile(File dir, String name, String suffix, String ext) {
        dir.mkdirs();
        if (ext == null) {
            ext = FileUtils.getExtension(name);
        }
        File file = new File(dir, buildName(name, suffix, ext));
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, buildName(name, (suffix == null ? "" : suffix) + "_" + i, ext));
        }
        return file;
    }

    private static String buildName(String name, String suffix, String ext) {
        String base = name;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
        }
        if (suffix != null) {
            base = base + suffix;
        }
        return StringUtils.isEmpty(ext) ? base : base + "." + ext;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
