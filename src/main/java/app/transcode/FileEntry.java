/*
 * Plain mutable state for one file row. No method here computes a hash, compares the two MD5
 * strings, or bounds progress and status, so those rules belong to whoever calls the setters.
 */
package app.transcode;

import app.media.TypedEntry;

import java.io.File;

/**
 * List item for a file in the MD5 tool. type and status start at 1 and progress at 0. The file,
 * output file and both MD5s are null until set.
 */
public class FileEntry implements TypedEntry
{
    private File file;
    private File outputFile;
    private String originalMd5;
    private String newMd5;
    private int type;
    private int status;
    private int progress;

    public FileEntry()
    {
        file = null;
        outputFile = null;
        originalMd5 = null;
        newMd5 = null;
        type = 1;
        status = 1;
        progress = 0;
    }

    @Override
    public int getType()
    {
        return type;
    }

    public int getProgress()
    {
        return progress;
    }

    public File getFile()
    {
        return file;
    }

    public String getOriginalMd5()
    {
        return originalMd5;
    }

    public int getStatus()
    {
        return status;
    }

    public String getNewMd5()
    {
        return newMd5;
    }

    /**
     * Stored unchecked; any int, including a negative one or one above 100, is kept.
     */
    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    public void setOriginalMd5(String originalMd5)
    {
        this.originalMd5 = originalMd5;
    }

    /**
     * Any int is accepted; this class gives no meaning to particular status values.
     */
    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setOutputFile(File outputFile)
    {
        this.outputFile = outputFile;
    }

    public void setNewMd5(String newMd5)
    {
        this.newMd5 = newMd5;
    }

    /**
     * Changes what getType reports to code that reads entries through TypedEntry.
     */
    public void setType(int type)
    {
        this.type = type;
    }
}
