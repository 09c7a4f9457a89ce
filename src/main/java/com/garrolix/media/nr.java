/*
 * Declares static native methods. nw takes no handle and returns a long, while the others take a
 * long handle first.
 */
package com.garrolix.media;

public class nr {

	public static native boolean ii(long nativeHandle, String path, String mode);

	public static native void d(long nativeHandle);

	public static native void dl(long nativeHandle);

	public static native long nw();

	public static native void cv(long nativeHandle, int volume, int time);
}
