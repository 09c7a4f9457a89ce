/*
 * Stand-in for Tencent Beacon's EventType (com.tencent.beacon.event.open).
 */
package com.tencent.beacon.event.open;

public enum EventType {
    NORMAL,
    REALTIME
}
