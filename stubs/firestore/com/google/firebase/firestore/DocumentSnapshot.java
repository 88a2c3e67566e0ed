// Stands in for Cloud Firestore's DocumentSnapshot (firebase-firestore is not served by the registry).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String path;
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** The document's fields, or null if the document does not exist. */
    public Map<String, Object> getData() {
        return data;
    }
}
