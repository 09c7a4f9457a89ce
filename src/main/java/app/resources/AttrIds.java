/*
 * Three integer identifier constants, held as fixed literals.
 */
package app.resources;

/**
 * 应用中的资源标识
 */
public final class AttrIds
{
    public static final int attrSizeA = 2130772006;

    public static final int attrSizeB = 2130772008;

    public static final int attrSizeC = 2130772009;
}
