/*
 * Declares static native methods that each take a long handle first, as XgmPlayer passes its
 * nativeHandle field. None can run until the native library is loaded.
 */
package com.garrolix.media;

public class fpl {

    public static native int gst(long nativeHandle);

    public static native int gg(long nativeHandle);

    public static native int gk(long nativeHandle);

    public static native void szt(long nativeHandle, boolean on);

    public static native void sy(long nativeHandle, long value);

    public static native void sk(long nativeHandle, double value);

    public static native void dl(long nativeHandle);

    public static native void saf(long nativeHandle, String af);

    public static native void svf(long nativeHandle, String vf);

}
