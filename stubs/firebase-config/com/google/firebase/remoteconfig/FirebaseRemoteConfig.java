// Stands in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase:firebase-config, not served).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Remote configuration whose values come from the run instead of Firebase's servers. A value is,
 * first found: the system property {@code remoteconfig.KEY}; the properties file named by the
 * system property {@code remoteconfig.file}; the defaults set by setDefaultsAsync (a map or the
 * defaults XML resource); else the static default ("", false, 0).
 */
public class FirebaseRemoteConfig {

    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0d;

    private static final String PROPERTY_PREFIX = "remoteconfig.";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    /**
     * Creates the instance without needing an initialized FirebaseApp, unlike Firebase, whose
     * getInstance throws when no default app exists.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    // ---------------------------------------------------------------- values

    private static Properties fileProperties() {
        Properties properties = new Properties();
        String file = System.getProperty(PROPERTY_PREFIX + "file");
        if (file != null && !file.isEmpty()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (Exception ignored) {
            }
        }
        return properties;
    }

    private synchronized Value value(String key) {
        String fromRun = System.getProperty(PROPERTY_PREFIX + key);
        if (fromRun == null) fromRun = fileProperties().getProperty(key);
        if (fromRun != null) return new Value(fromRun, FirebaseRemoteConfigValue.VALUE_SOURCE_REMOTE);
        String fromDefaults = defaults.get(key);
        if (fromDefaults != null) return new Value(fromDefaults, FirebaseRemoteConfigValue.VALUE_SOURCE_DEFAULT);
        return new Value(DEFAULT_VALUE_FOR_STRING, FirebaseRemoteConfigValue.VALUE_SOURCE_STATIC);
    }

    public String getString(String key) {
        return value(key).asString();
    }

    public boolean getBoolean(String key) {
        try {
            return value(key).asBoolean();
        } catch (IllegalArgumentException e) {
            return DEFAULT_VALUE_FOR_BOOLEAN;
        }
    }

    public long getLong(String key) {
        try {
            return value(key).asLong();
        } catch (IllegalArgumentException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    public double getDouble(String key) {
        try {
            return value(key).asDouble();
        } catch (IllegalArgumentException e) {
            return DEFAULT_VALUE_FOR_DOUBLE;
        }
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return value(key);
    }

    public Map<String, FirebaseRemoteConfigValue> getAll() {
        TreeSet<String> keys = new TreeSet<>();
        synchronized (this) {
            keys.addAll(defaults.keySet());
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PROPERTY_PREFIX) && !name.equals(PROPERTY_PREFIX + "file")) {
                keys.add(name.substring(PROPERTY_PREFIX.length()));
            }
        }
        keys.addAll(fileProperties().stringPropertyNames());
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (String key : keys) all.put(key, value(key));
        return all;
    }

    /**
     * Returns each matching key with its string value, and a null prefix matches every key.
     * Firebase's method returns only the set of matching keys and does not accept a null prefix.
     */
    public Map<String, String> getKeysByPrefix(String prefix) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, FirebaseRemoteConfigValue> e : getAll().entrySet()) {
            if (prefix == null || e.getKey().startsWith(prefix)) result.put(e.getKey(), e.getValue().asString());
        }
        return result;
    }

    // ---------------------------------------------------------------- defaults and settings

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        synchronized (this) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                // String.valueOf turns a byte[] default into its object string, while Firebase
                // decodes byte arrays into text. The task here is already complete when it is
                // returned.
                defaults.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    /** Reads a defaults XML resource: {@code <defaultsMap><entry><key/><value/></entry>...}. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Context context = applicationContext();
        if (context == null) return Tasks.forException(new IllegalStateException("no application context"));
        Map<String, Object> values = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key.trim(), value == null ? "" : value.trim());
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return setDefaultsAsync(values);
    }

    private static Context applicationContext() {
        try {
            return com.google.firebase.FirebaseApp.getInstance().getApplicationContext();
        } catch (Exception ignored) {
        }
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }

    // ---------------------------------------------------------------- fetching: the values are the run's already

    public Task<Boolean> fetchAndActivate() {
        // Always reports true, while Firebase gives false when no newer fetched values were
        // activated.
        return Tasks.forResult(true);
    }

    public Task<Void> fetch() {
        return Tasks.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate() {
        return Tasks.forResult(true);
    }

    public Task<Void> reset() {
        synchronized (this) {
            // Clears only the defaults, so system-property and file values keep winning
            // afterwards. Firebase's reset also clears fetched and activated values.
            defaults.clear();
        }
        return Tasks.forResult(null);
    }

    private static final class Value implements FirebaseRemoteConfigValue {
        private final String value;
        private final int source;

        Value(String value, int source) {
            this.value = value;
            this.source = source;
        }

        @Override
        public long asLong() {
            if (source == VALUE_SOURCE_STATIC) return DEFAULT_VALUE_FOR_LONG;
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a long: " + value);
            }
        }

        @Override
        public double asDouble() {
            if (source == VALUE_SOURCE_STATIC) return DEFAULT_VALUE_FOR_DOUBLE;
            try {
                return Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a double: " + value);
            }
        }

        @Override
        public String asString() {
            return value;
        }

        @Override
        public byte[] asByteArray() {
            return value.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public boolean asBoolean() {
            if (source == VALUE_SOURCE_STATIC) return DEFAULT_VALUE_FOR_BOOLEAN;
            String v = value.trim().toLowerCase();
            if (v.equals("1") || v.equals("true") || v.equals("t") || v.equals("yes") || v.equals("y") || v.equals("on")) return true;
            if (v.equals("0") || v.equals("false") || v.equals("f") || v.equals("no") || v.equals("n") || v.equals("off") || v.isEmpty()) return false;
            throw new IllegalArgumentException("not a boolean: " + value);
        }

        @Override
        public int getSource() {
            return source;
        }
    }
}
