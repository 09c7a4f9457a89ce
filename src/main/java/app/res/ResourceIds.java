package app.res;

/**
 * Static final int constants are inlined into callers at compile time, so changing one means
 * rebuilding them.
 */
public final class ResourceIds {
    /**
     * String resource id
     */
    public static final int stringId = 2131821247;
}
