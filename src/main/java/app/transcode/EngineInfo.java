/*
 * Holds one engine's id, name, platform and platform-side engine id, filled either through the
 * setters or from a fastjson object.
 */
package app.transcode;

import com.alibaba.fastjson.JSONObject;

public class EngineInfo {
    private Long engineId ;
    private String engineName ;
    private String platform ;
    private String platformEngineId;
    public EngineInfo(){

    }
    /**
     * Copies four keys through the setters; fastjson gives null for a missing key, so an absent
     * value leaves that field null rather than failing.
     */
    public EngineInfo(JSONObject obj){
        setEngineId(obj.getLong("id"));
        setEngineName(obj.getString("name"));
        setPlatform(obj.getString("platform"));
        setPlatformEngineId(obj.getString("platformEngineId"));
    }

    public Long getEngineId() {
        return engineId;
    }
    public String getEngineName() {
        return engineName;
    }
    public void setEngineId(Long engineId) {
        this.engineId = engineId;
    }
    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }
    public void setPlatform(String platform) {
        this.platform = platform;
    }
    public void setPlatformEngineId(String platformEngineId) {
        this.platformEngineId = platformEngineId;
    }
}
