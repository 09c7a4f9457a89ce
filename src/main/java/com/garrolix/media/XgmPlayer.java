/*
 * Wraps a long nativeHandle that finalize hands to fpl.dl before the superclass finalizer runs.
 * The three play callbacks take a progress value and are empty hooks that subclasses may override.
 */
package com.garrolix.media;

import com.garrolix.libs.java.annotations.NotProguard;

public class XgmPlayer {

    private long nativeHandle;

    @NotProguard
    protected void onPlayClockCallback(double progress) {
    }

    @NotProguard
    protected void onPlayEndCallback(double progress) {
    }

    @NotProguard
    protected void onPlayStartCallback(double progress) {
    }

    @Override
    protected void finalize() throws Throwable {
        fpl.dl(nativeHandle);
        super.finalize();
    }
}
