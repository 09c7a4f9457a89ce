package com.garrolix.media.listeners;

/**
 * Progress of one MediaTools.processVideo run. The id names the run; processed is the output time
 * done so far in seconds. wantToStop is polled while the run lasts; true stops it.
 */
public interface OnProcessingListener {

    void onProcessBegin(String id);

    void onProcessUpdated(String id, double processed);

    void onProcessEnd(String id, boolean success, String message);

    boolean wantToStop(String id);
}
