/*
 * Models one subtitle event and renders it as a Dialogue line whose ten fields follow the same
 * order as the Format line built by getEventsHeader, so the two must be changed together.
 * Ass.toAssString writes the header once and then one line per event. The defaults give a layer-0
 * event using the style named Default, with four-character zero margins and an empty name, effect
 * and text.
 */
package com.garrolix.vcompress.ass;

import com.garrolix.libs.java.annotations.NotProguard;

import utils.TimeFormatter;

public class Event 
{
    private int layer = 0;
    /**
     * Start and end are turned into text by TimeFormatter.formatTime in toAssLine; nothing here
     * checks that end comes after start.
     */
    private double start = 0;
    private double end = 0;
    private String style = "Default";
    private String name = "";
    private String marginL = "0000";
    private String marginR = "0000";
    private String marginV = "0000";
    private String effect = "";
    private String text = "";

    public static String getEventsHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Events]\n");
        sb.append("Format:");
        sb.append(" Layer,");
        sb.append(" Start,");
        sb.append(" End,");
        sb.append(" Style,");
        sb.append(" Name,");
        sb.append(" MarginL,");
        sb.append(" MarginR,");
        sb.append(" MarginV,");
        sb.append(" Effect,");
        sb.append(" Text");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Formats both times, trims them, then appends every field followed by a comma and a space,
     * except Text, which comes last and ends the line with a newline.
     */
    public String toAssLine() {
        String start1 = TimeFormatter.formatTime(this.start);
        String end1 = TimeFormatter.formatTime(this.end);

        // drop one leading zero of the hours part
        if (start1.startsWith("00")) {
            // Only the first character is removed, so a string starting 00 keeps one 0, while a
            // string starting with any other digits stays exactly as formatted.
            start1 = start1.substring(1);
        }
        // The end time is trimmed on its own, so start and end can differ in length when only one
        // of them begins with 00.
        if (end1.startsWith("00")) {
            end1 = end1.substring(1);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Dialogue: ");
        sb.append(layer).append(", ");
        sb.append(start1).append(", ");
        sb.append(end1).append(", ");
        sb.append(style).append(", ");
        sb.append(name).append(", ");
        sb.append(marginL).append(", ");
        sb.append(marginR).append(", ");
        sb.append(marginV).append(", ");
        sb.append(effect).append(", ");
        // ASS uses \N as a hard line break. A raw newline would end the Dialogue line early. Both
        // "\r\n" and "\n" are replaced, so no "\r" from "\r\n" input stays in the text.
        sb.append(text.replace("\r\n", "\n").replace("\n", "\\N"));
        sb.append("\n");
        return sb.toString();
    }

    @NotProguard
    public String getEffect() {
        return this.effect;
    }

    @NotProguard
    public double getEnd() {
        return this.end;
    }

    @NotProguard
    public int getLayer() {
        return this.layer;
    }

    @NotProguard
    public String getMarginL() {
        return this.marginL;
    }

    @NotProguard
    public String getMarginR() {
        return this.marginR;
    }

    @NotProguard
    public String getMarginV() {
        return this.marginV;
    }

    @NotProguard
    public String getName() {
        return this.name;
    }

    @NotProguard
    public double getStart() {
        return this.start;
    }

    @NotProguard
    public String getStyle() {
        return this.style;
    }

    @NotProguard
    public String getText() {
        return this.text;
    }

    @NotProguard
    public void setEffect(String effect) {
        this.effect = effect;
    }

    @NotProguard
    public void setEnd(double end) {
        this.end = end;
    }

    @NotProguard
    public void setLayer(int layer) {
        this.layer = layer;
    }

    @NotProguard
    public void setMarginL(String marginL) {
        this.marginL = marginL;
    }

    @NotProguard
    public void setMarginR(String marginR) {
        this.marginR = marginR;
    }

    @NotProguard
    public void setMarginV(String marginV) {
        this.marginV = marginV;
    }

    @NotProguard
    public void setName(String name) {
        this.name = name;
    }

    @NotProguard
    public void setStart(double start) {
        this.start = start;
    }

    @NotProguard
    public void setStyle(String style) {
        this.style = style;
    }

    @NotProguard
    public void setText(String text) {
        this.text = text;
    }
}
