/*
 * Rebuilds a transcode job from a fastjson object: scalar settings such as codecs, frame size,
 * bitrates, progress and status are copied key by key, and the mediaInputs and mediaOutputs arrays
 * become lists of MediaFileInfo and MediaMetadata. Getters expose the id, creation date, status
 * and both lists, and the lists are handed out directly, so a caller that edits them edits the
 * task.
 */
package app.transcode;

import adapter.BaseListAdapter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Transcode job rebuilt from a JSON object. The fields itemType, output and cancelled are local
 * state and are never read from that JSON.
 */
public class TranscodeTask implements BaseListAdapter.AttemptCounter {
    private Long taskId;
    private Long accountId;
    private String action;
    private String vcodec;
    private Integer width;
    private Integer height;
    private Boolean flipX;
    private Boolean flipY;
    private Integer rotation;
    private Integer vbit;
    private Integer vframe;
    private String acodec;
    private Integer asample;
    private Integer abit;
    private Integer channels;
    private Boolean renameM4r;
    private Long fileSize;
    private Integer frameNumber;
    private String cmd;
    private Integer progress;
    private String status;
    private String msg;
    private Date created;
    private List<MediaFileInfo> mediaInputs = new ArrayList<>();
    private List<MediaMetadata> mediaOutputs = new ArrayList<>();
    private int itemType = 0;
    private String output = null;
    private boolean cancelled = false;

    public TranscodeTask() {

    }
    /**
     * Every field is a boxed type, so a key absent from obj leaves that field null instead of a 0
     * or false default; a null obj throws NullPointerException on the first read.
     */
    public  TranscodeTask(JSONObject obj){
        this.taskId = obj.getLong("id");
        this.accountId = obj.getLong("accountId");
        this.action = obj.getString("action");
        this.vcodec = obj.getString("vcodec");
        this.width = obj.getInteger("width");
        this.height = obj.getInteger("height");
        this.flipX = obj.getBoolean("flipX");
        this.flipY = obj.getBoolean("flipY");
        this.rotation = obj.getInteger("rotation");
        this.vbit = obj.getInteger("vbit");
        this.vframe = obj.getInteger("vframe");
        this.acodec = obj.getString("acodec");
        this.asample = obj.getInteger("asample");
        this.abit = obj.getInteger("abit");
        this.channels = obj.getInteger("channels");
        this.renameM4r = obj.getBoolean("renameM4r");
        this.fileSize = obj.getLong("fileSize");
        this.frameNumber = obj.getInteger("frameNumber");
        this.cmd = obj.getString("cmd");
        this.progress = obj.getInteger("progress");
        this.status = obj.getString("status");
        this.msg = obj.getString("msg");
        this.created = obj.getDate("created");
        JSONArray MIs = obj.getJSONArray("mediaInputs");
        JSONArray MOs = obj.getJSONArray("mediaOutputs");
        this.mediaInputs.clear();
        this.mediaOutputs.clear();
        // Both arrays are required: getJSONArray gives null for a missing key and size() would
        // then throw, so construction fails. An empty array gives an empty list, and element order
        // is kept, so index i in each list matches index i in its array.
        for(int i=0;i<MIs.size();i++ ){
            mediaInputs.add(new MediaFileInfo(MIs.getJSONObject(i)));
        }
        for(int i=0;i<MOs.size();i++ ){
            mediaOutputs.add(new MediaMetadata(MOs.getJSONObject(i)));
        }
    }
    /**
     * This is the local list row type, and it always starts at 0 for a task parsed from JSON.
     */
    @Override
    public int getType() {
        return itemType;
    }

    public Date getCreated() {
        return created;
    }

    public Long getTaskId() {
        return taskId;
    }

    /**
     * Returns the live list, not a copy; adding or removing entries changes what this task holds.
     */
    public List<MediaFileInfo> getMediaInputs() {
        return mediaInputs;
    }

    public List<MediaMetadata> getMediaOutputs(){
        return mediaOutputs;
    }

    public String getStatus(){
        return status;
    }

    /**
     * Stays null until setOutput is called; the constructor never sets it.
     */
    public String getOutput() {
        return output;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only stores the flag; the task itself does nothing when it is set.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
}
