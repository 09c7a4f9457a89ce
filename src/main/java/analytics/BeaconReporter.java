/*
 * Wraps the Beacon analytics SDK as a process-wide singleton. init creates the one instance under
 * a class lock and stores the app key and debug flag in static fields. If the SDK class can be
 * loaded, it then configures and starts the SDK with audit, bid, qmsp, page-path and several
 * device-collection switches turned off. report2 builds and sends one event per call, using the
 * stored key when none is given, and logs the event and its result when debug is set. getInstance
 * returns null until init has run, so init must come first.
 */
package analytics;

import android.content.Context;

import com.tencent.beacon.event.open.BeaconConfig;
import com.tencent.beacon.event.open.BeaconEvent;
import com.tencent.beacon.event.open.BeaconReport;
import com.tencent.beacon.event.open.EventResult;
import com.tencent.beacon.event.open.EventType;
import com.tencent.beacon.qimei.IAsyncQimeiListener;

import java.util.Map;

import logging.Logger;

public class BeaconReporter {
    /**
     * Written once by the first init call; report2 reads it whenever its own appKey argument is
     * null.
     */
    private static String appKey;
    /**
     * Turns on SDK logging through setLogAble, and turns on the per-event log line in report2.
     */
    private static boolean debug;
    private static BeaconReporter instance;
    private Context context;

    private BeaconReporter(Context context) {
        // Stores the application context, so the singleton does not keep a reference to whichever
        // context the caller passed in.
        this.context = context.getApplicationContext();
    }

    public static BeaconReporter getInstance() {
        return instance;
    }

    public static void init(Context context, String appKey, boolean debug) {
        // The class lock makes the null check and the creation one atomic step. A second init
        // call, even with a different key or debug flag, changes nothing. SDK setup also runs
        // inside the lock, so a concurrent caller waits until start has returned.
        synchronized (BeaconReporter.class) {
            if (instance == null) {
                instance = new BeaconReporter(context);
                BeaconReporter.appKey = appKey;
                BeaconReporter.debug = debug;

                // 检查Beacon SDK是否可用
                if (isBeaconAvailable()) {
                    // 关闭审计、bid、qmsp和页面路径功能
                    BeaconConfig.Builder configBuilder = BeaconConfig.builder()
                            .auditEnable(false)
                            .bidEnable(false)
                            .qmspEnable(false)
                            .pagePathEnable(false)
                            .setNormalPollingTime(30000L);

                    // 尝试关闭设备信息采集
                    try {
                        // NoSuchMethodError is an Error, not an Exception, so it is caught by
                        // name. When the SDK build lacks these methods, the chain stops at the
                        // first missing one and setup still reaches build and start.
                        configBuilder.collectMACEnable(false)
                                .collectIMEIEnable(false)
                                .collectAndroidIdEnable(false)
                                .collectProcessInfoEnable(false);
                    } catch (NoSuchMethodError ignored) {
                        // SDK没有这些方法时忽略
                    }

                    // Build runs after the optional switches, so whichever switches succeeded are
                    // part of the config passed to start.
                    BeaconConfig config = configBuilder.build();

                    // 获取 BeaconReport 实例
                    BeaconReport beaconReport = BeaconReport.getInstance();
                    // SDK logging follows the debug flag given to the first init.
                    beaconReport.setLogAble(debug);

                    // 尝试设置采集选项
                    try {
                        // These four calls sit in their own try block, so a missing method skips
                        // only the calls after it here. It does not abort the builder settings
                        // above or the start call below.
                        beaconReport.setCollectMac(false);
                        beaconReport.setCollectAndroidID(false);
                        beaconReport.setCollectImei(false);
                        beaconReport.setCollectProcessInfo(false);
                    } catch (NoSuchMethodError ignored) {
                        // SDK没有这些方法时忽略
                    }

                    // 启动服务
                    beaconReport.start(context, appKey, config);

                    // 再次尝试关闭
                    try {
                        // The same four switches are applied again after start, each guarded the
                        // same way.
                        beaconReport.setCollectMac(false);
                        beaconReport.setCollectAndroidID(false);
                        beaconReport.setCollectImei(false);
                        beaconReport.setCollectProcessInfo(false);
                    } catch (NoSuchMethodError ignored) {
                        // SDK没有这些方法时忽略
                    }

                    // 获取QIMEI
                    beaconReport.getQimei(qimei -> Logger.d("TrackService", "get qimei 成功: " + qimei));
                }
            }
        }
    }

    /**
     * Class.forName looks the class up by name on the current class loader. It returns false only
     * when that lookup throws ClassNotFoundException.
     */
    private static boolean isBeaconAvailable() {
        try {
            // 检查BeaconReport类是否存在
            Class.forName("com.tencent.beacon.event.open.BeaconReport");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * A null appKey falls back to the key from init, which is itself null if init never ran. The
     * event is sent through the SDK's own singleton, not through this instance.
     */
    public void report2(String appKey, String eventCode, Map<String, String> eventInfo) {
        if (!isBeaconAvailable()) {
            return;
        }

        if (appKey == null) {
            appKey = BeaconReporter.appKey;
        }
        // 事件上报
        BeaconEvent.Builder eventBuilder = BeaconEvent.builder()
                .withAppKey(appKey)
                .withCode(eventCode)
                .withType(EventType.NORMAL).withParams(eventInfo);

        // 尝试设置简单参数模式，SDK没有这个方法时忽略
        try {
            // Guarded on its own, so if this method is missing only the simple-params option is
            // skipped and the event is still built and reported.
            eventBuilder.withIsSimpleParams(true);
        } catch (NoSuchMethodError ignored) {}

        BeaconEvent event = eventBuilder.build();

        EventResult result = BeaconReport.getInstance().report(event);

        // Log formatting runs only in debug mode, so eventInfo is iterated only then.
        if (debug) {
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String s : eventInfo.keySet()) {
                sb.append(s + "=" + eventInfo.get(s) + ", ");
            }
            // Removes the trailing ", " only when at least one entry was appended. The buffer is
            // longer than the lone "{" only in that case. For example, {a=1, b=2} builds "{a=1,
            // b=2, ", the two characters are trimmed, and "}" gives "{a=1, b=2}". An empty map
            // yields "{}".
            if (sb.length() > 1) {
                sb.delete(sb.length() - 2, sb.length());
            }
            sb.append("}");
            // errorCode is formatted with %d, while eventID and errMsg use %s.
            Logger.d("TrackService", "eventCode: %s, params: %s => result{ eventID: %s, errorCode: %d, errorMsg: %s}",
                    eventCode, sb, result.eventID, result.errorCode, result.errMsg);
        }
    }
}
