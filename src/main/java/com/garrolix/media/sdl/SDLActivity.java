package com.garrolix.media.sdl;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.garrolix.media.MediaTools;
import com.garrolix.media.activity.XgmPlayerActivity;
import com.garrolix.media.listeners.OnPlayerCallback;
import com.garrolix.vcompress.activity.CBaseActivity;

import logging.Logger;

/**
 * Base of the screens that play media on the player surface. onActivityCreated puts a SurfaceView
 * into getPlayerViewGroup(); once the surface has a size, onSurfaceViewSizeChanged is called and
 * executeScript runs on a worker thread (the preview blocks there until it ends). restartPreview
 * ends the running preview and runs executeScript again; stopPreview ends it.
 */
public abstract class SDLActivity extends CBaseActivity implements OnPlayerCallback {

    private static final Logger LOG = Logger.getLogger(SDLActivity.class);

    /**
     * True while a player surface with a size exists, until it is destroyed or its screen ends.
     */
    public static volatile boolean isSurfaceRunning = false;

    private SurfaceView surfaceView = null;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    private volatile boolean surfaceReady = false;
    private final Object playLock = new Object();
    private Thread playThread = null;
    private volatile boolean previewPaused = false;

    protected abstract void executeScript();

    protected abstract ViewGroup getPlayerViewGroup();

    /**
     * The engine's renderer draws nothing on the surface, so there is nothing to resize.
     */
    public static void onNativeResize() {
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState) {
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                onSurfaceSize(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                onSurfaceGone();
            }
        });
        // Where no surface callbacks come (Robolectric), the laid-out size of the view starts the
        // preview as well.
        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onPlayerLayout());
        getPlayerViewGroup().addView(surfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void onPlayerLayout() {
        int w = surfaceView.getWidth();
        int h = surfaceView.getHeight();
        if ((w <= 0 || h <= 0) && surfaceView.getParent() instanceof View) {
            View parent = (View) surfaceView.getParent();
            w = parent.getWidth();
            h = parent.getHeight();
        }
        if (w > 0 && h > 0) {
            onSurfaceSize(w, h);
        }
    }

    private void onSurfaceSize(int width, int height) {
        if (surfaceReady && width == surfaceWidth && height == surfaceHeight) {
            return;
        }
        surfaceWidth = width;
        surfaceHeight = height;
        isSurfaceRunning = true;
        onSurfaceViewSizeChanged(width, height);
        if (!surfaceReady) {
            surfaceReady = true;
            startPlayThread();
        }
    }

    private void onSurfaceGone() {
        surfaceReady = false;
        surfaceWidth = 0;
        surfaceHeight = 0;
        stopPreview();
        isSurfaceRunning = false;
    }

    private void startPlayThread() {
        synchronized (playLock) {
            previewPaused = false;
            playThread = new Thread(() -> runScript(), "SDLThread");
            playThread.start();
        }
    }

    private void runScript() {
        executeScript();
        boolean endedByItself;
        synchronized (playLock) {
            endedByItself = playThread == Thread.currentThread();
            if (endedByItself) {
                playThread = null;
            }
        }
        LOG.debug("playback ended" + (endedByItself ? "" : " by stop"));
        // The player screen is nothing but its playback (its Back only asks the engine to quit),
        // so it closes when the playback ends; the tool screens keep their form.
        if (endedByItself && this instanceof XgmPlayerActivity) {
            runOnSafeUiThread(() -> finish());
        }
    }

    /**
     * Ends the running preview and runs executeScript again; before the surface has a size it does
     * nothing (the preview starts with the surface).
     */
    public void restartPreview() {
        if (!surfaceReady) {
            return;
        }
        stopPreview();
        startPlayThread();
    }

    /**
     * Ends the running preview (quit event 14) and waits up to 2 s for it to return.
     */
    public void stopPreview() {
        Thread t;
        synchronized (playLock) {
            t = playThread;
            playThread = null;
        }
        previewPaused = false;
        if (t == null || t == Thread.currentThread()) {
            return;
        }
        // Sent again while the thread has not yet reached the engine.
        for (int i = 0; i < 20 && t.isAlive(); i++) {
            MediaTools.sendEventInt(getApp(), 14);
            try {
                t.join(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public boolean isPreviewing() {
        synchronized (playLock) {
            return playThread != null && playThread.isAlive();
        }
    }

    public boolean isPreviewPaused() {
        return previewPaused;
    }

    /**
     * Pauses or resumes the running preview (event 1).
     */
    public void togglePreviewPause() {
        previewPaused = !previewPaused;
        MediaTools.sendEventInt(getApp(), 1);
    }

    /**
     * The engine's renderer draws nothing, so there is no quality to lower.
     */
    public void reducePreviewQuality() {
    }

    /**
     * Seeks the running preview to position seconds (event 12).
     */
    public void seekTo(double position) {
        MediaTools.sendEventValue(getApp(), 12, position);
    }

    @Override
    public void onAllTime(double allTime) {
    }

    @Override
    public void onCurrentTime(double currentTime) {
    }

    public void onSurfaceViewSizeChanged(int width, int height) {
    }

    /**
     * A stopped screen loses its surface (surfaceDestroyed); this also ends the preview where no
     * surface callbacks come.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (surfaceReady) {
            onSurfaceGone();
        }
    }

    /**
     * Back on screen, a view that already has its size gets its surface again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onPlayerLayout();
    }

    @Override
    protected void onDestroy() {
        stopPreview();
        isSurfaceRunning = false;
        super.onDestroy();
    }
}
