/*
 * Three integer identifier constants, held as fixed literals.
 */
package app.resources;

/**
 * 应用中的资源标识
 */
public final class StringIds
{
    public static final int stringA = 2131558404;

    public static final int stringB = 2131558406;

    public static final int stringC = 2131558407;
}
