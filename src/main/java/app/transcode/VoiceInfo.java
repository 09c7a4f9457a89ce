/*
 * Built from a fastjson JSONObject under keys named like the fields. The flags are boxed Booleans,
 * so a missing key makes its is-getter return null, and callers using one in a condition must
 * check for null first. type is always 0 because nothing here assigns it another value.
 */
package app.transcode;

import com.alibaba.fastjson.JSONObject;

import app.media.TypedEntry;

public class VoiceInfo implements TypedEntry
{
    private Long id;
    private String name;
    private String platform;
    private String platformVoiceId;
    private Boolean female;
    private Boolean child;
    private Boolean english;
    private Boolean local;
    private Boolean advanced;
    private String demoUrl;
    private int type;

    public VoiceInfo()
    {
        type = 0;
    }

    /**
     * jSONObject must not be null. Any key missing from it leaves the matching field null.
     */
    public VoiceInfo(JSONObject jSONObject)
    {
        type = 0;
        id = jSONObject.getLong("id");
        name = jSONObject.getString("name");
        platform = jSONObject.getString("platform");
        platformVoiceId = jSONObject.getString("platformVoiceId");
        female = jSONObject.getBoolean("female");
        child = jSONObject.getBoolean("child");
        english = jSONObject.getBoolean("english");
        local = jSONObject.getBoolean("local");
        advanced = jSONObject.getBoolean("advanced");
        demoUrl = jSONObject.getString("demoUrl");
    }

    @Override
    public int getType()
    {
        return type;
    }

    /**
     * Returns the boxed value, which is null when the JSON lacked the key.
     */
    public Boolean isAdvanced()
    {
        return advanced;
    }

    public Boolean isChild()
    {
        return child;
    }

    public String getDemoUrl()
    {
        return demoUrl;
    }

    public Boolean isEnglish()
    {
        return english;
    }

    public Boolean isFemale()
    {
        return female;
    }

    /**
     * May be null when the source JSON had no id.
     */
    public Long getId()
    {
        return id;
    }

    public Boolean isLocal()
    {
        return local;
    }

    public String getName()
    {
        return name;
    }
}
