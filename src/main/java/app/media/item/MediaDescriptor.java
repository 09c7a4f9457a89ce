/*
 * Plain holder for a media item's title, file path, MIME type and three independent flags; nothing
 * here derives one value from another.
 */
package app.media.item;

public class MediaDescriptor {
    private String title;
    private String filePath;
    private String mimeType;
    /**
     * valid is whatever the caller sets; no check against the file path happens here.
     */
    private boolean valid;
    private boolean selected;

    /**
     * checked and selected are separate flags, each with a setter only; neither has a getter in
     * this class.
     */
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isValid() {
        return valid;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
