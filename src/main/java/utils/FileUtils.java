package utils;

import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * File helpers. The extension sets hold lower-case extensions with their leading dot (".mp4"),
 * the form getSuffix returns; getExtension returns the same without the dot ("mp4").
 */
public class FileUtils {

    public static final Set<String> VIDEO_EXTENSIONS = setOf(".mp4", ".mkv", ".mov", ".avi", ".flv",
            ".wmv", ".3gp", ".webm", ".m4v", ".ts", ".mts", ".m2ts", ".mpg", ".mpeg", ".vob", ".rm",
            ".rmvb", ".asf", ".f4v", ".ogv");

    public static final Set<String> AUDIO_EXTENSIONS = setOf(".mp3", ".aac", ".m4a", ".wav", ".flac",
            ".ogg", ".opus", ".wma", ".amr", ".ac3", ".ape", ".aiff", ".mka");

    public static final Set<String> IMAGE_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".bmp", ".webp",
            ".gif");

    /** Video and audio files together. */
    public static final Set<String> MEDIA_TYPES = union(VIDEO_EXTENSIONS, AUDIO_EXTENSIONS);

    /** The image types the image picker offers by default. */
    public static final Set<String> DEFAULT_EXTENSIONS = setOf(".jpg", ".jpeg", ".png");

    /** Less common image types, offered only when the picker asks for all images. */
    public static final Set<String> EXTRA_EXTENSIONS = setOf(".heic", ".heif", ".tif", ".tiff", ".ico");

    private static final Map<String, String> MIME_TYPES = new LinkedHashMap<>();

    static {
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("m4v", "video/mp4");
        MIME_TYPES.put("mkv", "video/x-matroska");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("flv", "video/x-flv");
        MIME_TYPES.put("wmv", "video/x-ms-wmv");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("ts", "video/mp2t");
        MIME_TYPES.put("mpg", "video/mpeg");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("aac", "audio/aac");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("opus", "audio/opus");
        MIME_TYPES.put("amr", "audio/amr");
        MIME_TYPES.put("wma", "audio/x-ms-wma");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("srt", "application/x-subrip");
        MIME_TYPES.put("zip", "application/zip");
        MIME_TYPES.put("m3u8", "application/vnd.apple.mpegurl");
        MIME_TYPES.put("apk", "application/vnd.android.package-archive");
    }

    private static Set<String> setOf(String... values) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }

    private static Set<String> union(Set<String> a, Set<String> b) {
        Set<String> set = new LinkedHashSet<>(a);
        set.addAll(b);
        return Collections.unmodifiableSet(set);
    }

    /**
     * The text after the last dot, without the dot ("a.b.MP4" gives "MP4"); "" when there is none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /**
     * The extension with its dot ("a.b.mp4" gives ".mp4"); "" when there is none.
     */
    public static String getSuffix(String name) {
        String ext = getExtension(name);
        return ext.isEmpty() ? "" : "." + ext;
    }

    public static boolean isVideo(String name) {
        return VIDEO_EXTENSIONS.contains(getSuffix(name).toLowerCase());
    }

    public static boolean isAudio(String name) {
        return AUDIO_EXTENSIONS.contains(getSuffix(name).toLowerCase());
    }

    public static boolean isImage(String name) {
        return IMAGE_EXTENSIONS.contains(getSuffix(name).toLowerCase());
    }

    /**
     * The MIME type for a file name's extension, or null when it is unknown.
     */
    public static String getMimeType(String name) {
        String ext = getExtension(name).toLowerCase();
        String mime = MIME_TYPES.get(ext);
        if (mime == null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mime;
    }

    public static String getMimeType(File file) {
        return getMimeType(file.getName());
    }

    /**
     * The usual extension (without dot) for a MIME type, or null when it is unknown.
     */
    public static String getExtensionFromMimeType(String mimeType) {
        String mime = mimeType.toLowerCase();
        for (Map.Entry<String, String> e : MIME_TYPES.entrySet()) {
            if (e.getValue().equals(mime)) {
                return e.getKey();
            }
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    public static boolean notExists(File file) {
        return !exists(file);
    }

    /**
     * Bytes used by a file, or by everything under a directory.
     */
    public static long getSize(File file) {
        if (notExists(file)) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    public static long getSize(String path) {
        return getSize(new File(path));
    }

    /**
     * Sizes in binary units with two decimals, e.g. 1536 gives "1.50 KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) {
            return size + " B";
        }
        return StringUtils.format("%.2f %s", value, units[unit]);
    }

    /**
     * Copies src to dst, creating dst's folder; false when src is missing or the copy fails.
     */
    public static boolean copyFile(File src, File dst) {
        if (notExists(src)) {
            return false;
        }
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return true;
        }
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Renames src to dst, or copies and deletes src when a rename is not possible.
     */
    public static boolean moveFile(File src, File dst) {
        if (notExists(src)) {
            return false;
        }
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return true;
        }
        if (dst.exists()) {
            dst.delete();
        }
        if (src.renameTo(dst)) {
            return true;
        }
        if (copyFile(src, dst)) {
            src.delete();
            return true;
        }
        return false;
    }

    public static boolean deleteFile(File file) {
        return exists(file) && file.delete();
    }

    /**
     * Reads the whole stream as text; null when reading fails. The stream is not closed.
     */
    public static String readString(InputStream in, String charset) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a UTF-8 text file; null when it cannot be read.
     */
    public static String readString(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readString(in, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeBytes(byte[] data, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes text as UTF-8, replacing the file.
     */
    public static boolean writeString(String text, File file) {
        return writeBytes(text.getBytes(StandardCharsets.UTF_8), file);
    }
}
