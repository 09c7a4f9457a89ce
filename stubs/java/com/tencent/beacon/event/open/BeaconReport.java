/*
 * Stand-in for Tencent Beacon's BeaconReport (com.tencent.beacon.event.open). Nothing is sent:
 * started reports are recorded in memory (getReportedEvents) and numbered; before start, report
 * fails with error code 1.
 */
package com.tencent.beacon.event.open;

import android.content.Context;

import com.tencent.beacon.qimei.IAsyncQimeiListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BeaconReport {

    private static final BeaconReport instance = new BeaconReport();

    private final List<BeaconEvent> events = new ArrayList<>();
    private String appKey = null;
    private String qimei = null;

    public static BeaconReport getInstance() {
        return instance;
    }

    public synchronized void start(Context context, String appKey, BeaconConfig config) {
        this.appKey = appKey;
        // The id is a new random value on every start, where Beacon hands out a stable device id
        // from its service.
        this.qimei = UUID.randomUUID().toString().replace("-", "");
    }

    public void setLogAble(boolean logAble) {
    }

    public void setCollectMac(boolean collect) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    public void setCollectImei(boolean collect) {
    }

    public void setCollectProcessInfo(boolean collect) {
    }

    public void getQimei(IAsyncQimeiListener listener) {
        listener.onQimeiDispatch(qimei);
    }

    public synchronized EventResult report(BeaconEvent event) {
        if (appKey == null) {
            return new EventResult(-1, 1, "BeaconReport not started");
        }
        // Events are only kept in memory and numbered here; Beacon sends them on.
        events.add(event);
        return new EventResult(events.size(), 0, "");
    }

    public synchronized List<BeaconEvent> getReportedEvents() {
        return new ArrayList<>(events);
    }
}
