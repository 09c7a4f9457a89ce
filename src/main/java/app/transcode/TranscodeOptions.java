package app.transcode;

import adapter.BaseListAdapter;
import records.ExportRecord;

/**
 * One record row (CRecordActivity) or queued task (CApp's queue, ProccessService, TaskAdapter),
 * with the media's properties, the encrypted script, status and progress. It is also an
 * ExportRecord. No setter checks ranges, so zero and negative values are stored as given.
 */
public class TranscodeOptions extends ExportRecord implements BaseListAdapter.AttemptCounter {
    private String inputFile;
    private String outputFile;
    private String audioCodec;
    private String script;
    private int width;
    private int height;
    private String videoCodec;
    /**
     * The list row type; it starts at 0 and changes only through setItemType.
     */
    private int itemType = 0;
    private int videoBitrate;
    private int audioBitrate = 0;
    private int sampleRate = 0;
    private int channelLayout = 0;
    private int videoCount = 0;
    private int audioCount = 0;
    /**
     * status defaults to 1 (waiting) rather than 0, so a task added without setStatus is queued.
     */
    private int status = 1;
    /**
     * frameRate and videoBitrate get no explicit default and start at 0.
     */
    private double frameRate;
    private double duration = 0;
    private String log;
    private double progress=0;
    private boolean renameM4r = false ;// the script writes .m4a for a .m4r output
    private boolean expanded = false ;// the record row shows its buttons
    /**
     * This stays null until setTitle is called, so callers of getTitle must handle null.
     */
    private String title = null;

    @Override
    public int getItemType() {
        return itemType;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelLayout() {
        return channelLayout;
    }

    public String getScript() {
        return script;
    }

    public double getDuration(){
        return duration;
    }

    public String getLog() {
        return log;
    }

    public int getHeight() {
        return height;
    }
    public double getProgress(){return progress;}
    public String getInputFile(){
        return inputFile;
    }
    public int getStatus(){
        return status;
    }
    public String getOutputPath() {
        return outputFile;
    }
    public String getTitle(){
        return title;
    }
    public int getVideoBitrate() {
        return videoBitrate;
    }
    public String getVideoCodec() {
        return videoCodec;
    }
    public double getFrameRate(){
        return frameRate;
    }
    public int getWidth(){
        return width;
    }
    public boolean isRenameM4r(){
        return renameM4r;
    }
    public boolean isExpanded() {
        return expanded;
    }
    public void setAudioBitrate(int c) {
        audioBitrate= c;
    }
    public void setAudioCodec(String s) {
        audioCodec = s;
    }
    public void setSampleRate(int f) {
        sampleRate = f;
    }
    public void setAudioCount(int q) {
        audioCount = q;
    }
    public void setChannelLayout(int i) {
        channelLayout = i;
    }
    public void setScript(String t) {
        script = t;
    }
    public void setDuration(double s) {
        duration = s;
    }
    public void setHeight(int h) {
        height = h;
    }
    public void setProgress(double v) {
        progress = v;
    }
    public void setRenameM4r(boolean m) {
        renameM4r = m;
    }
    public void setExpanded(boolean m) {
        expanded = m;
    }
    public void setInputFile(String f) {
        inputFile = f;
    }
    public void setStatus(int f) {
        status = f;
    }
    public void setOutputPath(String s) {
        outputFile = s;
    }
    public void setTitle(String f) {
        title = f;
    }
    public void setVideoBitrate(int b) {
        videoBitrate = b;
    }
    public void setVideoCodec(String f) {
        videoCodec = f;
    }
    public void setFrameRate(double d) {
        frameRate = d;
    }
    public void setVideoCount(int t) {
         videoCount = t;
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
