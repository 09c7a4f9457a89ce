/*
 * Read from a fastjson JSONObject under keys that match the field names. A missing key leaves its
 * boxed field null, and the no-arg constructor leaves every field null.
 */
package app.transcode;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

public class MediaFileInfo
{
    private Long id;
    private Long taskId;
    private String path;
    private Long fileSize;
    private Date updated;

    public MediaFileInfo()
    {
    }

    /**
     * jSONObject must not be null. fastjson parses the updated value into a Date.
     */
    public MediaFileInfo(JSONObject jSONObject)
    {
        id = jSONObject.getLong("id");
        taskId = jSONObject.getLong("taskId");
        path = jSONObject.getString("path");
        fileSize = jSONObject.getLong("fileSize");
        updated = jSONObject.getDate("updated");
    }

    public String getPath()
    {
        return path;
    }
}
