/*
 * Describes a media file on disk for a typed list, with probed properties (codec, size, rotation,
 * duration) stored through setters and a media kind worked out lazily from the file name. equals
 * and hashCode both compare the absolute path without regard to letter case, so two instances for
 * the same path in different case count as one in sets and maps.
 */
package app.media.item;

import app.media.TypedEntry;
import model.MediaKind;

import java.io.File;
import java.util.Objects;

import utils.FileUtils;
import utils.StringUtils;

public class MediaFile implements TypedEntry {
    private File file = null;
    private String label = null;
    private String codec = null;
    /**
     * -1 marks width, height, rotation and duration as not yet set.
     */
    private int width = -1;
    private int height = -1;
    private int rotation = -1;
    private long duration = -1;
    private boolean selected = false;
    private MediaKind mediaType = null;

    public MediaFile() {

    }

    public MediaFile(File file) {
        this.file = file;
    }

    /**
     * Always 1, the type code this row reports to the list.
     */
    @Override
    public int getType() {
        return 1;
    }

    public File getFile() {
        return file;
    }

    /**
     * Classified once from the name and cached; image is checked before audio and video, and
     * anything else is FILE. With no file the field stays null, so each call returns null.
     */
    public MediaKind getMediaType() {
        if (mediaType == null) {
            if (file != null) {
                String name = file.getName();
                if (FileUtils.isImage(name)) {
                    mediaType = MediaKind.IMAGE;
                } else if (FileUtils.isAudio(name)) {
                    mediaType = MediaKind.AUDIO;
                } else if (FileUtils.isVideo(name)) {
                    mediaType = MediaKind.VIDEO;
                } else {
                    mediaType = MediaKind.FILE;
                }
            }
        }
        return mediaType;
    }

    /**
     * duration is in milliseconds. Example: 3725000 ms gives 3725 s, so h=1 prints "01:", 125 s
     * remain, and the result is "01:02:05". The hour part is added only above 3600 s, so exactly
     * 3600 s prints "60:00", and the unset -1 yields "00:00".
     */
    public String formatDuration() {
        StringBuffer sb = new StringBuffer();
        long duration2 = duration / 1000;
        long h = duration2 / 3600;
        if (duration2 > 3600) {
            sb.append(StringUtils.format("%02d:", h));
            duration2 = duration2 % 3600;
        }
        long m = duration2 / 60;
        long s = duration2 % 60;
        sb.append(StringUtils.format("%02d:%02d", m, s));
        return sb.toString();
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaFile that = (MediaFile) o;
        // The same reference, including both files being null, counts as equal.
        if (that.file == file) return true;
        if (that.file == null || file == null) return false;
        return file.getAbsolutePath().equalsIgnoreCase(that.file.getAbsolutePath());
    }

    public String getCodec() {
        return codec;
    }

    public int getHeight() {
        return height;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int hashCode() {
        if (file == null) return 0;
        String path = file.getAbsolutePath();
        int h = 0;
        for (int i = 0; i < path.length(); i++) {
            // Folding each char through upper then lower case matches how equalsIgnoreCase
            // compares, keeping hashCode consistent with equals.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(path.charAt(i)));
        }
        return h;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
