// Stand-in for Firebase Performance Monitoring (not served): one named timing, kept in memory.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

public class Trace {

    private final String name;
    private long startedAt;
    private long duration;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        duration = SystemClock.elapsedRealtime() - startedAt;
    }
}
