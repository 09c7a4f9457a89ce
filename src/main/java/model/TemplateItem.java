/*
 * A mutable holder for one watermark template. parse, and createText through it, fill in the
 * default text template. copyFrom copies every field, and the copy constructor uses it. Each field
 * is a primitive, a String or a Long, all immutable, so a copy shares nothing that can change
 * under the original. Fields left unset keep Java defaults: alpha 0 (opaque), startTime 0, and
 * null strings.
 */
package model;

/**
 * A saved watermark template (table t_watermark). type 1 is text, 2 is image. posXType/posYType
 * place it: 0 random, 1 custom (x/y), 2 centre, 3 left, 4 right, 5 top, 6 bottom. alpha is
 * the transparency, 0 opaque to 1; rotation in degrees. Colors are six hex digits without '#',
 * an empty bgColor means none. startTime/endTime in seconds, endTime -1 runs to the end.
 */
public class TemplateItem {
    /**
     * Boxed, so it stays null until set; parse leaves it null.
     */
    private Long id;
    private String name;
    private int type;
    private int posXType;
    private int posYType;
    private int x;
    private int y;
    /**
     * 0.0 means opaque, so the default value is already fully visible.
     */
    private double alpha;
    private int degreeType;
    private int rotation;
    private String text;
    private String fontPath;
    private int fontSize;
    private String textColor;
    private String borderColor;
    private String bgColor;
    private String imagePath;
    private double startTime;
    /**
     * -1 means the watermark lasts to the end; parse sets it.
     */
    private double endTime;
    /**
     * Null until set, like id.
     */
    private Long updated;

    public TemplateItem() {
    }

    /**
     * Copies through copyFrom, so a field added to the class must also be added there.
     */
    public TemplateItem(TemplateItem other) {
        copyFrom(other);
    }

    /**
     * A new template with the given name and the default text settings: centred, opaque, white
     * 24 px text with a black border, shown for the whole video.
     */
    public static TemplateItem parse(String name) {
        // Fields not named here keep their defaults: alpha 0, rotation 0, startTime 0, x and y 0
        // (not used while both position types are 2), and null bgColor, fontPath and imagePath.
        TemplateItem item = new TemplateItem();
        item.name = name;
        // The name also becomes the shown text, so a template made from "Demo" displays "Demo".
        item.text = name;
        item.type = 1;
        item.posXType = 2;
        item.posYType = 2;
        item.fontSize = 24;
        item.textColor = "FFFFFF";
        item.borderColor = "000000";
        item.endTime = -1;
        return item;
    }

    /**
     * A new text template showing text, with the defaults of parse.
     */
    public static TemplateItem createText(String text) {
        // Same as parse, so the text also becomes the template's name.
        return parse(text);
    }

    /**
     * Assigns all twenty fields one by one, including id and updated, so the copy has the same
     * identity as the original.
     */
    public void copyFrom(TemplateItem other) {
        this.id = other.id;
        this.name = other.name;
        this.type = other.type;
        this.posXType = other.posXType;
        this.posYType = other.posYType;
        this.x = other.x;
        this.y = other.y;
        this.alpha = other.alpha;
        this.degreeType = other.degreeType;
        this.rotation = other.rotation;
        this.text = other.text;
        this.fontPath = other.fontPath;
        this.fontSize = other.fontSize;
        this.textColor = other.textColor;
        this.borderColor = other.borderColor;
        this.bgColor = other.bgColor;
        this.imagePath = other.imagePath;
        this.startTime = other.startTime;
        this.endTime = other.endTime;
        this.updated = other.updated;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosXType() {
        return posXType;
    }

    public void setPosXType(int posXType) {
        this.posXType = posXType;
    }

    public int getPosYType() {
        return posYType;
    }

    public void setPosYType(int posYType) {
        this.posYType = posYType;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public double getAlpha() {
        return alpha;
    }

    /**
     * No range check; a value outside 0 to 1 is stored as given.
     */
    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public int getDegreeType() {
        return degreeType;
    }

    public void setDegreeType(int degreeType) {
        this.degreeType = degreeType;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Degrees, stored without reducing into 0..359.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    /**
     * An empty string means no background; null is also possible when it was never set.
     */
    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    /**
     * -1 runs to the end; the value is not checked against startTime.
     */
    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public Long getUpdated() {
        return updated;
    }

    public void setUpdated(Long updated) {
        this.updated = updated;
    }
}
