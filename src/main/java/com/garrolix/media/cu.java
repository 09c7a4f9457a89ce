/*
 * Declares static native methods with no Java bodies that MediaTools calls. Each call needs the
 * native library already loaded, otherwise the JVM throws UnsatisfiedLinkError. MediaTools.init
 * loads "native-lib" before its first call here, to ii.
 */
package com.garrolix.media;

import android.app.Application;

import com.garrolix.media.listeners.OnPlayerCallback;
import com.garrolix.media.listeners.OnProcessingListener;
import com.garrolix.vcompress.CApp;

import logging.Logger;

public class cu {

    private final static Logger logger = Logger.getLogger(cu.class);

    public static native void ii(Application application);

    public static native void fds(boolean faststart);

    public static native String d();

    public static native boolean ex(String scriptString, String token, OnProcessingListener l);

    public static native boolean pl(String encryptPlayScript, OnPlayerCallback l);

    public static native double fsuev(CApp app, int value);

    public static native double fsued(CApp app, int type, double value);

    public static native String fi(String fflistRawString, long[] unicodes);

    public static native String a(String videoPath);

}
