/*
 * Describes one media URL with its mime type, referer, request headers, cookies, length and online
 * flag, and round-trips through JSON. The JSONObject constructor reads the same keys that toJson
 * writes. Equality rests on the URL alone: equals compares URLs ignoring case, and hashCode folds
 * each character the same way, so sources that are equal also hash alike.
 */
package app.transcode;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import utils.StringUtils;

public class MediaSource
{
    private String url;
    private String mimeType;
    private String referer;
    private Map<String, String> headers;
    private String cookies;
    private long length;
    private boolean online;

    public MediaSource()
    {
        headers = null;
        cookies = null;
    }

    /**
     * A missing or empty "hds" object yields an empty map, not null, so getHeaders is non-null
     * after this constructor.
     */
    public MediaSource(JSONObject jSONObject)
    {
        headers = null;
        cookies = null;

        JSONObject hds = jSONObject.getJSONObject("hds");

        Map<String, String> values = new HashMap<>();
        if (hds != null && hds.size() > 0)
        {
            for (String key : hds.keySet())
            {
                values.put(key, hds.getString(key));
            }
        }

        setUrl(jSONObject.getString("dz"));
        setMimeType(jSONObject.getString("mt"));
        setReferer(jSONObject.getString("rf"));
        setHeaders(values);
        setCookies(jSONObject.getString("cks"));
        // fastjson's getLongValue and getBooleanValue return 0 and false when the key is absent,
        // so these two fields never stay unset here.
        setLength(jSONObject.getLongValue("lg"));
        setOnline(jSONObject.getBooleanValue("ol"));
    }

    /**
     * referer stays null, length 0 and online false. The map passed in is stored as given.
     */
    public MediaSource(String url, String mimeType, Map<String, String> headers)
    {
        cookies = null;
        this.url = url;
        this.mimeType = mimeType;
        this.headers = headers;
    }

    public String getCookies()
    {
        return cookies;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public long getLength()
    {
        return length;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public String getReferer()
    {
        return referer;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isOnline()
    {
        return online;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        if (!(obj instanceof MediaSource)) return false;
        MediaSource mediaSource = (MediaSource) obj;

        // Two sources for which StringUtils.isEmpty holds on both URLs count as equal. hashCode
        // returns 0 for that same case, so the two methods agree.
        if (StringUtils.isEmpty(this.url) && StringUtils.isEmpty(mediaSource.getUrl())) return true;

        // If this check fails the result is false, so one empty URL never equals a non-empty one.
        if (!StringUtils.isNotEmpty(this.url, mediaSource.getUrl())) return false;
        return this.url.equalsIgnoreCase(mediaSource.getUrl());
    }

    @Override
    public int hashCode()
    {
        if (StringUtils.isEmpty(this.url)) return 0;
        int h = 0;
        for (int i = 0; i < this.url.length(); i++)
        {
            // Folding to upper case and then to lower case matches the per-character rule of
            // equalsIgnoreCase, so "AB" and "ab" hash the same. For example, "Ab" gives 97 after
            // the first step and 31*97+98 = 3105 after the second.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.url.charAt(i)));
        }
        return h;
    }

    public void setCookies(String cookies)
    {
        this.cookies = cookies;
    }

    public void setHeaders(Map<String, String> headers)
    {
        this.headers = headers;
    }

    public void setLength(long length)
    {
        this.length = length;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public void setOnline(boolean online)
    {
        this.online = online;
    }

    public void setReferer(String referer)
    {
        this.referer = referer;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String toJson()
    {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("dz", this.url);
        jSONObject.put("mt", this.mimeType);
        jSONObject.put("rf", this.referer);
        // headers is put as a map, so it is written as a nested object under "hds". The JSON
        // constructor reads that object back one string value per key.
        jSONObject.put("hds", this.headers);
        jSONObject.put("cks", this.cookies);
        jSONObject.put("lg", Long.valueOf(this.length));
        jSONObject.put("ol", Boolean.valueOf(this.online));
        return jSONObject.toJSONString();
    }

    @Override
    public String toString()
    {
        // Returns the JSON form, so string concatenation and logging print the full source,
        // including cookies and headers.
        return toJson();
    }
}
