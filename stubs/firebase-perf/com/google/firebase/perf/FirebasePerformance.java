// Stands in for Firebase Performance Monitoring's FirebasePerformance (com.google.firebase:firebase-perf, not served).
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.metrics.Trace;

/** Makes traces and HTTP metrics; they measure locally and report nowhere. */
public class FirebasePerformance {

    public static final class HttpMethod {
        public static final String GET = "GET";
        public static final String POST = "POST";
        public static final String PUT = "PUT";
        public static final String DELETE = "DELETE";

        private HttpMethod() {
        }
    }

    private static final FirebasePerformance INSTANCE = new FirebasePerformance();
    private boolean enabled = true;

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public static Trace startTrace(String name) {
        Trace trace = INSTANCE.newTrace(name);
        trace.start();
        return trace;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public HttpMetric newHttpMetric(String url, String httpMethod) {
        return new HttpMetric(url, httpMethod);
    }

    public HttpMetric newHttpMetric(java.net.URL url, String httpMethod) {
        return new HttpMetric(url.toString(), httpMethod);
    }

    public boolean isPerformanceCollectionEnabled() {
        return enabled;
    }

    /**
     * Only changes what isPerformanceCollectionEnabled returns. Traces and metrics made afterwards
     * still measure, unlike Firebase, where disabling stops collection.
     */
    public void setPerformanceCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
