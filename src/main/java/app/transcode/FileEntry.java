package app.transcode;

import app.media.TypedEntry;

import java.io.File;

/**
 * List item for a file. type and level start at 1 and status at 0. The file, cache file, name and
 * remark are null until set.
 */
public class FileEntry implements TypedEntry
{
    private File file;
    private File cacheFile;
    private String name;
    private String remark;
    private int type;
    private int level;
    private int status;

    public FileEntry()
    {
        file = null;
        cacheFile = null;
        name = null;
        remark = null;
        type = 1;
        level = 1;
        status = 0;
    }

    @Override
    public int getType()
    {
        return type;
    }

    public int getStatus()
    {
        return status;
    }

    public File getFile()
    {
        return file;
    }

    public String getName()
    {
        return name;
    }

    public int getLevel()
    {
        return level;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setCacheFile(File cacheFile)
    {
        this.cacheFile = cacheFile;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public void setType(int type)
    {
        this.type = type;
    }
}
