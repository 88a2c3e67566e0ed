// Stands in for Firebase Remote Config's FirebaseRemoteConfigValue (com.google.firebase:firebase-config, not served).
package com.google.firebase.remoteconfig;

/** One configuration value, read in the type the caller asks for. */
public interface FirebaseRemoteConfigValue {
    int VALUE_SOURCE_STATIC = 0;
    int VALUE_SOURCE_DEFAULT = 1;
    int VALUE_SOURCE_REMOTE = 2;

    long asLong();

    double asDouble();

    String asString();

    byte[] asByteArray();

    boolean asBoolean();

    int getSource();
}
