// Stands in for Firebase Performance Monitoring's HttpMetric (com.google.firebase:firebase-perf, not served).
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

/** The timing of one HTTP request, with its response code and attributes, kept in memory. */
public class HttpMetric {

    private final String url;
    private final String httpMethod;
    private final Map<String, String> attributes = new HashMap<>();
    private int httpResponseCode;
    private long requestPayloadSize;
    private long responsePayloadSize;
    private String responseContentType;
    private long startNanos;
    private long stopNanos;

    public HttpMetric(String url, String httpMethod) {
        this.url = url;
        this.httpMethod = httpMethod;
    }

    public String getUrl() {
        return url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        stopNanos = System.nanoTime();
    }

    public long getDurationNanos() {
        return stopNanos > 0 ? stopNanos - startNanos : 0;
    }

    public void setHttpResponseCode(int responseCode) {
        this.httpResponseCode = responseCode;
    }

    public int getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setRequestPayloadSize(long bytes) {
        this.requestPayloadSize = bytes;
    }

    public void setResponsePayloadSize(long bytes) {
        this.responsePayloadSize = bytes;
    }

    public void setResponseContentType(String contentType) {
        this.responseContentType = contentType;
    }

    /**
     * Stores any name and value. Firebase checks attribute names, their lengths and the number of
     * attributes, and ignores one that breaks those limits.
     */
    public void putAttribute(String attribute, String value) {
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
}
