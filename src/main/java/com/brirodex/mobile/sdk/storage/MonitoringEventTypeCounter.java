/*
 * Holds two mutable long counters with no logic of their own; callers read and write them
 * directly.
 */
package com.brirodex.mobile.sdk.storage;

public class MonitoringEventTypeCounter {
    public long totalReported;
    public long similarTouchCounter;
}
