/*
 * Holds one subtitle document as a script-info block, a list of styles and a list of events, and
 * renders them into one text in that order. toAssString asks each part to render itself:
 * ScriptInfo.toAssHeader, then V4Style's shared header and one line per style, then Event's shared
 * header and one line per event. The getters return the stored lists themselves, so callers fill
 * styles and events in place before rendering.
 */
package com.garrolix.vcompress.ass;

import com.garrolix.libs.java.annotations.NotProguard;

import java.util.ArrayList;
import java.util.List;

public class Ass 
{
    private String fontFile = null;
    private ScriptInfo scriptInfo = new ScriptInfo();
    private List<V4Style> v4Styles = new ArrayList<V4Style>();
    private List<Event> events = new ArrayList<Event>();

    /**
     * Returns the first style whose name equals default ignoring case, so Default or DEFAULT also
     * match; returns null for a null or empty list or when no name matches.
     */
    public V4Style getDefaultStyle()
    {
        if(this.v4Styles != null && this.v4Styles.size() > 0)
        {
            for(V4Style style:this.v4Styles)
            {
                if("default".equalsIgnoreCase(style.getName()))
                {
                    return style;
                }
            }
        }
        return null;
    }

    public String toAssString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(this.scriptInfo.toAssHeader());
        sb.append("\n");
        sb.append(V4Style.getStylesHeader());
        for(V4Style v4Style:this.v4Styles)
        {
            sb.append(v4Style.toAssLine());
        }
        sb.append("\n");
        sb.append(Event.getEventsHeader());
        for(Event event:this.events)
        {
            sb.append(event.toAssLine());
        }
        return sb.toString();
    }

    @NotProguard
    public List<Event> getEvents()
    {
        return events;
    }

    @NotProguard
    public String getFontFile()
    {
        return fontFile;
    }

    @NotProguard
    public ScriptInfo getScriptInfo()
    {
        return scriptInfo;
    }

    @NotProguard
    public List<V4Style> getV4Styles()
    {
        return v4Styles;
    }

    @NotProguard
    public void setEvents(List<Event> events)
    {
        this.events = events;
    }

    @NotProguard
    public void setFontFile(String fontFile)
    {
        this.fontFile = fontFile;
    }

    @NotProguard
    public void setScriptInfo(ScriptInfo scriptInfo)
    {
        this.scriptInfo = scriptInfo;
    }

    @NotProguard
    public void setV4Styles(List<V4Style> v4Styles)
    {
        this.v4Styles = v4Styles;
    }
}
