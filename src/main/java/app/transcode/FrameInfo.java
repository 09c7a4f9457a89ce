/*
 * Immutable bundle of five ints and a vip flag. The constructor takes them in the order action,
 * vip, icon, title, iconBackground, background, which differs from the field order, so positional
 * callers must follow the parameter list.
 */
package app.transcode;

public class FrameInfo
{
    private int action;
    private int icon;
    private int title;
    private int background;
    private int iconBackground;
    private boolean vip;

    public FrameInfo(int action, boolean vip, int icon, int title, int iconBackground, int background)
    {
        this.action = action;
        this.icon = icon;
        this.title = title;
        this.background = background;
        this.iconBackground = iconBackground;
        this.vip = vip;
    }

    public int getAction()
    {
        return action;
    }

    public int getBackground()
    {
        return background;
    }

    public int getIconBackground()
    {
        return iconBackground;
    }

    public int getIcon()
    {
        return icon;
    }

    public int getTitle()
    {
        return title;
    }

    public boolean isVip()
    {
        return vip;
    }
}
