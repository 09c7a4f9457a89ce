package app.transcode;

import adapter.BaseListAdapter;
import records.ExportRecord;

/**
 * Per-job transcode settings that are also an ExportRecord. No setter checks ranges, so zero and
 * negative values are stored as given.
 */
public class TranscodeOptions extends ExportRecord implements BaseListAdapter.AttemptCounter {
    private String inputFile;
    private String outputFile;
    private String source;
    private String target;
    private int width;
    private int height;
    private String format;
    /**
     * The list row type; it starts at 0 and changes only through setItemType.
     */
    private int itemType = 0;
    private int bitrate;
    private int channels = 0;
    private int frameCount = 0;
    private int priority = 0;
    private int threads = 0;
    private int quality = 0;
    /**
     * fps defaults to 1 rather than 0, so options left unset never carry a zero frame rate.
     */
    private int fps = 1;
    /**
     * duration and bitrate get no explicit default and start at 0.
     */
    private double duration;
    private double speed = 0;
    private String log;
    /**
     * volume and muted are independent, so volume 0 with muted false is a valid state.
     */
    private double volume=0;
    private boolean muted = false ;// 是否静音
    private boolean looping = false ;// 是否循环
    /**
     * This stays null until setTempDir is called, so callers of getTempDir must handle null.
     */
    private String tempDir = null;

    @Override
    public int getItemType() {
        return itemType;
    }

    public int getChannels() {
        return channels;
    }

    public String getSource() {
        return source;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getPriority() {
        return priority;
    }

    public String getTarget() {
        return target;
    }

    public double getSpeed(){
        return speed;
    }

    public String getLog() {
        return log;
    }

    public int getHeight() {
        return height;
    }
    public double getVolume(){return volume;}
    public String getInputFile(){
        return inputFile;
    }
    public int getFps(){
        return fps;
    }
    public String getOutputPath() {
        return outputFile;
    }
    public String getTempDir(){
        return tempDir;
    }
    public int getBitrate() {
        return bitrate;
    }
    public String getFormat() {
        return format;
    }
    public double getDuration(){
        return duration;
    }
    public int getWidth(){
        return width;
    }
    public boolean isMuted(){
        return muted;
    }
    public boolean isLooping() {
        return looping;
    }
    public void setChannels(int c) {
        channels= c;
    }
    public void setSource(String s) {
        source = s;
    }
    public void setFrameCount(int f) {
        frameCount = f;
    }
    public void setQuality(int q) {
        quality = q;
    }
    public void setPriority(int i) {
        priority = i;
    }
    public void setTarget(String t) {
        target = t;
    }
    public void setSpeed(double s) {
        speed = s;
    }
    public void setHeight(int h) {
        height = h;
    }
    public void setVolume(double v) {
        volume = v;
    }
    public void setMuted(boolean m) {
        muted = m;
    }
    public void setLooping(boolean m) {
        looping = m;
    }
    public void setInputFile(String f) {
        inputFile = f;
    }
    public void setFps(int f) {
        fps = f;
    }
    public void setOutputPath(String s) {
        outputFile = s;
    }
    public void setTempDir(String f) {
        tempDir = f;
    }
    public void setBitrate(int b) {
        bitrate = b;
    }
    public void setFormat(String f) {
        format = f;
    }
    public void setDuration(double d) {
        duration = d;
    }
    public void setThreads(int t) {
         threads = t;
    }
    public void setItemType(int a) {
        itemType = a;
    }
    public void setWidth(int w) {
        width = w;
    }
    public void setLog(String l) {
        log = l;
    }
}
