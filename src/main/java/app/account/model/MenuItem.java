package app.account.model;

import app.media.TypedEntry;

/**
 * One row of the account center's menu. type says what a tap does; iconRes is the string resource
 * of the row's icon-font glyph; itemType is the row layout (1 menu entry, 5 ad).
 */
public class MenuItem implements TypedEntry {
    private final int type;
    private final int iconRes;
    private final String subtitle;
    private final int itemType;

    public MenuItem(int type, int iconRes, String subtitle, int itemType) {
        this.type = type;
        this.iconRes = iconRes;
        this.subtitle = subtitle;
        this.itemType = itemType;
    }

    @Override
    public int getType() {
        return type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
