// Stands in for the UserX SDK's server addresses (pro.userx, not served by the registry). The server comes
// from a setting: the system property userx.url (e.g. http://127.0.0.1:8080/). The code holds no UserX host,
// so without the setting there is no server and uploads are not scheduled.
package pro.userx;

import userx.SessionFileStore;

public final class ServerUrls {
    public static final String URL_PROPERTY = "userx.url";
    private static final String DEFAULT_URL = "";

    private ServerUrls() {
    }

    /** True when a server is set. */
    public static boolean isSet() {
        return !apiBaseUrl().isEmpty();
    }

    /** The server for this api key, ending with '/'. */
    public static String baseUrl(String apiKey) {
        return apiBaseUrl();
    }

    /** The session-upload server, ending with '/'; empty when none is set. */
    public static String apiBaseUrl() {
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL).trim();
        return url.isEmpty() || url.endsWith("/") ? url : url + "/";
    }

    /** The folder of the screenshots waiting for upload. */
    public static String imagesDirectory() {
        return SessionFileStore.imagesDirectory().getAbsolutePath();
    }
}
