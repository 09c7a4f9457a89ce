package records;

import java.io.File;

import app.media.item.MediaEntry;

/**
 * One export in the history (table t_record): the output file, or the media entry when the output
 * sits behind a content URI; the tool type; the creation time in ms.
 */
public class ExportRecord {
    private Integer id;
    private Integer type;
    private Long createTime;
    private File file;
    private MediaEntry entry;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public MediaEntry getEntry() {
        return entry;
    }

    public void setEntry(MediaEntry entry) {
        this.entry = entry;
    }
}
