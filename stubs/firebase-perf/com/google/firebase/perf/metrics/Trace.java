// Stands in for Firebase Performance Monitoring's Trace (com.google.firebase:firebase-perf, not served).
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

/** A named timing with attributes and counters, kept in memory. */
public class Trace {

    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, Long> metrics = new HashMap<>();
    private long startNanos;
    private long stopNanos;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        // Only records the time, unlike the real Trace, whose stop() also sends the trace to
        // Firebase.
        stopNanos = System.nanoTime();
    }

    public long getDurationNanos() {
        return stopNanos > 0 ? stopNanos - startNanos : 0;
    }

    public void putAttribute(String attribute, String value) {
        // Keeps any name and value, with none of the real Trace's checks on length and count.
        attributes.put(attribute, value);
    }

    public String getAttribute(String attribute) {
        return attributes.get(attribute);
    }

    public void removeAttribute(String attribute) {
        attributes.remove(attribute);
    }

    public Map<String, String> getAttributes() {
        return new HashMap<>(attributes);
    }

    public void incrementMetric(String metricName, long incrementBy) {
        Long current = metrics.get(metricName);
        metrics.put(metricName, (current == null ? 0 : current) + incrementBy);
    }

    public void putMetric(String metricName, long value) {
        metrics.put(metricName, value);
    }

    public long getLongMetric(String metricName) {
        Long value = metrics.get(metricName);
        return value == null ? 0 : value;
    }
}
