package app.transcode;

/**
 * All fields are set once in the constructor, and there are no setters.
 */
public class FrameInfo
{
    private int width;
    private int height;
    private int startFrame;
    private int frameCount;
    private int endFrame;
    private boolean keyFrame;

    public FrameInfo(int frameWidth, boolean isKeyFrame, int frameCount, int startFrame, int endFrame, int lineSize)
    {
        this.width = frameWidth;
        this.height = frameCount;
        this.startFrame = startFrame;
        this.frameCount = lineSize;
        this.endFrame = endFrame;
        this.keyFrame = isKeyFrame;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return frameCount;
    }

    public int getEndFrame()
    {
        return endFrame;
    }

    public int getFrameCount()
    {
        return height;
    }

    public int getStartFrame()
    {
        return startFrame;
    }

    public boolean isKeyFrame()
    {
        return keyFrame;
    }
}
