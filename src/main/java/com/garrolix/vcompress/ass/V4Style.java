/*
 * Describes one named subtitle style and renders it as a Style line for the [V4+ Styles] section.
 * getStylesHeader builds the Format line and toAssLine builds one row whose 23 fields must stay in
 * the same order as that header. Colours are stored as eight hex digits with alpha first and are
 * converted on output by toAssColour, while every other field is appended as stored.
 * Ass.toAssString writes the header followed by the line of each style in its list.
 */
package com.garrolix.vcompress.ass;

import com.garrolix.libs.java.annotations.NotProguard;

public class V4Style 
{
    /**
     * The default name Default is the one Ass.getDefaultStyle finds, ignoring case.
     */
    private String name = "Default";
    /**
     * Starts as null, and StringBuilder.append writes a null string as the four letters null, so a
     * font name should be set before rendering.
     */
    private String fontname = null;
    private int fontsize = 42;
    /**
     * Colour fields hold eight hex digits in AARRGGBB order, where the first pair is alpha;
     * toAssColour inverts that pair on output.
     */
    private String primaryColour = "FFFFFFFF";
    private String secondaryColour = "FF1626E9";
    private String outlineColour = "FFFFFFFF";
    private String backColour = "CE000000";
    /**
     * Bold, italic, underline and strike-out are written as the stored integers, with no mapping
     * to other values.
     */
    private int bold = 0;
    private int italic = 0;
    private int underline = 0;
    private int strikeOut = 0;
    private int scaleX = 100;
    private int scaleY = 100;
    /**
     * Spacing, outline and shadow are doubles, so StringBuilder writes them with a decimal part,
     * for example 1.0 rather than 1.
     */
    private double spacing = 1.0;
    private int angle = 0;
    private int borderStyle = 1;
    private double outline = 1;
    private double shadow = 1;
    private int alignment = 2;
    /**
     * Style margins are strings written verbatim, unlike the four-character zero defaults in
     * Event.
     */
    private String marginL = "15";
    private String marginR = "15";
    private String marginV = "25";
    private int encoding = 1;

    // AARRGGBB -> &HAABBGGRR with the alpha inverted, as ASS expects
    public static String toAssColour(String colour)
    {
        // Reads the first two characters as a hex alpha and subtracts it from 255, so 80 (128)
        // becomes 127, printed as 7F; 00 becomes FF and FF becomes 0. The input needs at least
        // eight characters and a hex first pair, or substring or parseInt throws.
        String transp = "" + Integer.toHexString(255 - Integer.parseInt(colour.substring(0, 2), 16)).toUpperCase();
        // A single hex digit, as alpha FF gives with 0, is padded to two so the output keeps its
        // width.
        if (transp.length() == 1) 
        {
            transp = "0" + transp;
        }
        // Keeps the last two characters of the alpha text, then appends the blue, green and red
        // pairs in that order; for 80112233 the result is &H7F332211.
        return "&H" + transp.substring(transp.length() - 2) + colour.substring(6, 8) + colour.substring(4, 6) + colour.substring(2, 4);
    }

    /**
     * Builds the same Format text on every call; its field names and order must match the values
     * toAssLine writes.
     */
    public static String getStylesHeader()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[V4+ Styles]\n");
        sb.append("Format:");
        sb.append(" Name,");
        sb.append(" Fontname,");
        sb.append(" Fontsize,");
        sb.append(" PrimaryColour,");
        sb.append(" SecondaryColour,");
        sb.append(" OutlineColour,");
        sb.append(" BackColour,");
        sb.append(" Bold,");
        sb.append(" Italic,");
        sb.append(" Underline,");
        sb.append(" StrikeOut,");
        sb.append(" ScaleX,");
        sb.append(" ScaleY,");
        sb.append(" Spacing,");
        sb.append(" Angle,");
        sb.append(" BorderStyle,");
        sb.append(" Outline,");
        sb.append(" Shadow,");
        sb.append(" Alignment,");
        sb.append(" MarginL,");
        sb.append(" MarginR,");
        sb.append(" MarginV,");
        sb.append(" Encoding");
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Appends each field followed by a comma and a space, except Encoding, which ends the row with
     * a newline; the four colours pass through toAssColour, so each needs at least eight
     * characters.
     */
    public String toAssLine()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Style: ");
        sb.append(name).append(", ");
        sb.append(fontname).append(", ");
        sb.append(fontsize).append(", ");
        sb.append(toAssColour(primaryColour)).append(", ");
        sb.append(toAssColour(secondaryColour)).append(", ");
        sb.append(toAssColour(outlineColour)).append(", ");
        sb.append(toAssColour(backColour)).append(", ");
        sb.append(bold).append(", ");
        sb.append(italic).append(", ");
        sb.append(underline).append(", ");
        sb.append(strikeOut).append(", ");
        sb.append(scaleX).append(", ");
        sb.append(scaleY).append(", ");
        sb.append(spacing).append(", ");
        sb.append(angle).append(", ");
        sb.append(borderStyle).append(", ");
        sb.append(outline).append(", ");
        sb.append(shadow).append(", ");
        sb.append(alignment).append(", ");
        sb.append(marginL).append(", ");
        sb.append(marginR).append(", ");
        sb.append(marginV).append(", ");
        sb.append(encoding);
        sb.append("\n");
        return sb.toString();
    }

    @NotProguard
    public int getAlignment() {
        return alignment;
    }

    @NotProguard
    public int getAngle() {
        return angle;
    }

    @NotProguard
    public String getBackColour() {
        return backColour;
    }

    @NotProguard
    public int getBold() {
        return bold;
    }

    @NotProguard
    public int getBorderStyle() {
        return borderStyle;
    }

    @NotProguard
    public int getEncoding() {
        return encoding;
    }

    @NotProguard
    public String getFontname() {
        return fontname;
    }

    @NotProguard
    public int getFontsize() {
        return fontsize;
    }

    @NotProguard
    public int getItalic() {
        return italic;
    }

    @NotProguard
    public String getMarginL() {
        return marginL;
    }

    @NotProguard
    public String getMarginR() {
        return marginR;
    }

    @NotProguard
    public String getMarginV() {
        return marginV;
    }

    @NotProguard
    public String getName() {
        return name;
    }

    @NotProguard
    public double getOutline() {
        return outline;
    }

    @NotProguard
    public String getOutlineColour() {
        return outlineColour;
    }

    @NotProguard
    public String getPrimaryColour() {
        return primaryColour;
    }

    @NotProguard
    public int getScaleX() {
        return scaleX;
    }

    @NotProguard
    public int getScaleY() {
        return scaleY;
    }

    @NotProguard
    public String getSecondaryColour() {
        return secondaryColour;
    }

    @NotProguard
    public double getShadow() {
        return shadow;
    }

    @NotProguard
    public double getSpacing() {
        return spacing;
    }

    @NotProguard
    public int getStrikeOut() {
        return strikeOut;
    }

    @NotProguard
    public int getUnderline() {
        return underline;
    }

    @NotProguard
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    @NotProguard
    public void setAngle(int angle) {
        this.angle = angle;
    }

    @NotProguard
    public void setBackColour(String backColour) {
        this.backColour = backColour;
    }

    @NotProguard
    public void setBold(int bold) {
        this.bold = bold;
    }

    @NotProguard
    public void setBorderStyle(int borderStyle) {
        this.borderStyle = borderStyle;
    }

    @NotProguard
    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }

    @NotProguard
    public void setFontname(String fontname) {
        this.fontname = fontname;
    }

    @NotProguard
    public void setFontsize(int fontsize) {
        this.fontsize = fontsize;
    }

    @NotProguard
    public void setItalic(int italic) {
        this.italic = italic;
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
    public void setOutline(double outline) {
        this.outline = outline;
    }

    @NotProguard
    public void setOutlineColour(String outlineColour) {
        this.outlineColour = outlineColour;
    }

    @NotProguard
    public void setPrimaryColour(String primaryColour) {
        this.primaryColour = primaryColour;
    }

    @NotProguard
    public void setScaleX(int scaleX) {
        this.scaleX = scaleX;
    }

    @NotProguard
    public void setScaleY(int scaleY) {
        this.scaleY = scaleY;
    }

    @NotProguard
    public void setSecondaryColour(String secondaryColour) {
        this.secondaryColour = secondaryColour;
    }

    @NotProguard
    public void setShadow(double shadow) {
        this.shadow = shadow;
    }

    @NotProguard
    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    @NotProguard
    public void setStrikeOut(int strikeOut) {
        this.strikeOut = strikeOut;
    }

    @NotProguard
    public void setUnderline(int underline) {
        this.underline = underline;
    }
}
