/*
 * Two integer identifier constants, fixed literals with consecutive values.
 */
package app.resources;

/**
 * 应用中的资源标识
 */
public final class IntegerIds
{
    public static final int integerA = 2130903048;

    public static final int integerB = 2130903049;
}
