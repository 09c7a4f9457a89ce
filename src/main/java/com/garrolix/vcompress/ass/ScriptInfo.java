/*
 * Holds the values for the [Script Info] section and renders them as key: value lines through
 * toAssHeader, which Ass.toAssString calls first. Each value is concatenated as stored, with no
 * checking or escaping, so a stored newline would split its line.
 */
package com.garrolix.vcompress.ass;

import com.garrolix.libs.java.annotations.NotProguard;

public class ScriptInfo 
{
    private String title = "Subtitle";
    private String scriptType = "v4.00+";
    private String originalScript = "";
    private String synchPoint = "0";
    /**
     * Both keep Java's int default of 0 until setPlayResX or setPlayResY is called, and are
     * written as 0 in that case.
     */
    private int playResX, playResY;
    private String collisions = "Normal";
    /**
     * Timer is stored as text, so its decimal form, such as 100.000, is written exactly as set.
     */
    private String timer = "100.000";
    private int wrapStyle = 0;
    private String scaledBorderAndShadow = "no";

    /**
     * Writes the section title, then nine key lines in fixed order: Title, ScriptType, Synch
     * Point, PlayResX, PlayResY, Collisions, Timer, WrapStyle and ScaledBorderAndShadow.
     */
    public String toAssHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("[Script Info]\n");
        sb.append("Title: " + title + "\n");
        sb.append("ScriptType: " + scriptType + "\n");
        sb.append("Synch Point: " + synchPoint + "\n");
        sb.append("PlayResX: " + playResX + "\n");
        sb.append("PlayResY: " + playResY + "\n");
        sb.append("Collisions: " + collisions + "\n");
        sb.append("Timer: " + timer + "\n");
        sb.append("WrapStyle: " + wrapStyle + "\n");
        sb.append("ScaledBorderAndShadow: " + scaledBorderAndShadow + "\n");
        // This empty line, together with the newline Ass.toAssString adds next, leaves blank space
        // before the [V4+ Styles] header.
        sb.append("\n");
        return sb.toString();
    }

    @NotProguard
    public String getCollisions() {
        return collisions;
    }

    @NotProguard
    public String getOriginalScript() {
        return originalScript;
    }

    @NotProguard
    public int getPlayResX() {
        return playResX;
    }

    @NotProguard
    public int getPlayResY() {
        return playResY;
    }

    @NotProguard
    public String getScaledBorderAndShadow() {
        return scaledBorderAndShadow;
    }

    @NotProguard
    public String getScriptType() {
        return scriptType;
    }

    @NotProguard
    public String getSynchPoint() {
        return synchPoint;
    }

    @NotProguard
    public String getTimer() {
        return timer;
    }

    @NotProguard
    public String getTitle() {
        return title;
    }

    @NotProguard
    public int getWrapStyle() {
        return wrapStyle;
    }

    @NotProguard
    public void setCollisions(String collisions) {
        this.collisions = collisions;
    }

    @NotProguard
    public void setOriginalScript(String originalScript) {
        this.originalScript = originalScript;
    }

    @NotProguard
    public void setPlayResX(int playResX) {
        this.playResX = playResX;
    }

    @NotProguard
    public void setPlayResY(int playResY) {
        this.playResY = playResY;
    }

    @NotProguard
    public void setScaledBorderAndShadow(String scaledBorderAndShadow) {
        this.scaledBorderAndShadow = scaledBorderAndShadow;
    }

    @NotProguard
    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    @NotProguard
    public void setSynchPoint(String synchPoint) {
        this.synchPoint = synchPoint;
    }

    @NotProguard
    public void setTimer(String timer) {
        this.timer = timer;
    }

    @NotProguard
    public void setTitle(String title) {
        this.title = title;
    }

    @NotProguard
    public void setWrapStyle(int wrapStyle) {
        this.wrapStyle = wrapStyle;
    }
}
