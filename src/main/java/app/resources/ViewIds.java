package app.resources;

/**
 * 应用中的资源标识
 */
public final class ViewIds
{
    /**
     * Literal resource id. Changing the value changes which view is referenced.
     */
    public static final int viewA = 2131230959;
}
