// Stands in for the UserX SDK's session store (pro.userx, not served by the registry). Under the app's
// files dir, in userx/:
//   activity<session>.txt         the session's ActivityRequest (JSON); one file per session
//   clicks<session>.txt, swipes<session>.txt, clientParams<session>.txt, screenNames<session>.txt,
//   images<session>.txt           one JSON request a line
//   crashes<session>.txt          one SingleCrashRequest a line
//   images/<uniqueId>.jpg         the screenshots that images<session>.txt names (ServerUrls.imagesDirectory())
package userx;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.userx.server.model.request.ActivityRequest;

public final class SessionFileStore {
    public static final String ACTIVITY = "activity";
    public static final String CLICKS = "clicks";
    public static final String SWIPES = "swipes";
    public static final String CLIENT_PARAMS = "clientParams";
    public static final String SCREEN_NAMES = "screenNames";
    public static final String IMAGES = "images";
    public static final String CRASHES = "crashes";
    private static final String SUFFIX = ".txt";

    private SessionFileStore() {
    }

    /** The store's folder (files/userx), made if missing. */
    public static File directory() {
        Context context = SdkConfig.getContext();
        if (context == null) {
            throw new IllegalStateException("UserX.init was not called");
        }
        File dir = new File(context.getFilesDir(), "userx");
        dir.mkdirs();
        return dir;
    }

    /** The screenshots' folder, made if missing. */
    public static File imagesDirectory() {
        File dir = new File(directory(), "images");
        dir.mkdirs();
        return dir;
    }

    private static File file(String kind, String sessionId) {
        return new File(directory(), kind + sessionId + SUFFIX);
    }

    // --- writing ---

    public static synchronized void appendLine(String kind, String sessionId, String line) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(kind, sessionId), true), StandardCharsets.UTF_8)) {
            writer.write(line.replace('\n', ' '));
            writer.write('\n');
        } catch (IOException e) {
            Logger.error("SessionFileStore", e);
        }
    }

    private static synchronized void writeLines(File file, List<String> lines) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (IOException e) {
            Logger.error("SessionFileStore", e);
        }
    }

    public static void saveActivity(String sessionId, ActivityRequest activity) {
        writeLines(file(ACTIVITY, sessionId), Collections.singletonList(new JsonMapper().toJson(activity)));
    }

    /** Replaces the session's list of images with these lines. */
    public static void saveImages(String sessionId, List<String> images) {
        writeLines(file(IMAGES, sessionId), images);
    }

    /** Writes a screenshot as images/<uniqueId>.jpg; returns its size in bytes (0 if it failed). */
    public static long saveImage(String uniqueId, Bitmap bitmap) {
        File image = new File(imagesDirectory(), uniqueId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (IOException e) {
            Logger.error("SessionFileStore", e);
            return 0;
        }
        return image.length();
    }

    // --- reading ---

    public static StringBuilder readFile(File file) {
        StringBuilder result = new StringBuilder();
        for (String line : readLines(file)) {
            result.append(line);
        }
        return result;
    }

    public static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        if (file == null || !file.isFile()) return lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) lines.add(line);
            }
        } catch (IOException e) {
            Logger.error("SessionFileStore", e);
        }
        return lines;
    }

    public static String readBase64(String path) throws IOException {
        return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
    }

    public static StringBuilder readActivity(String sessionId) {
        return readFile(file(ACTIVITY, sessionId));
    }

    public static List<String> clickFiles(String sessionId) {
        return readLines(file(CLICKS, sessionId));
    }

    public static List<String> swipeFiles(String sessionId) {
        return readLines(file(SWIPES, sessionId));
    }

    public static List<String> clientParamFiles(String sessionId) {
        return readLines(file(CLIENT_PARAMS, sessionId));
    }

    public static List<String> screenNameFiles(String sessionId) {
        return readLines(file(SCREEN_NAMES, sessionId));
    }

    public static List<String> imageFiles(String sessionId) {
        return readLines(file(IMAGES, sessionId));
    }

    /** The sessions' activity files, but that of excludeSessionId (the running session). */
    public static List<File> sessionFiles(String excludeSessionId) {
        return files(ACTIVITY, excludeSessionId);
    }

    /** The crash files, but that of excludeSessionId. */
    public static List<File> crashFiles(String excludeSessionId) {
        return files(CRASHES, excludeSessionId);
    }

    private static List<File> files(String kind, String excludeSessionId) {
        List<File> result = new ArrayList<>();
        File[] all = directory().listFiles();
        if (all == null) return result;
        String excluded = excludeSessionId == null ? null : kind + excludeSessionId + SUFFIX;
        for (File f : all) {
            String name = f.getName();
            if (f.isFile() && name.startsWith(kind) && name.endsWith(SUFFIX) && !name.equals(excluded)) {
                result.add(f);
            }
        }
        Collections.sort(result);
        return result;
    }

    /** Bytes held by the store. */
    public static long folderSize() {
        return size(directory());
    }

    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) total += size(child);
        }
        return total;
    }

    // --- deleting ---

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    public static void deleteImage(String uniqueId) {
        new File(imagesDirectory(), uniqueId + ".jpg").delete();
    }

    public static void deleteClicks(String sessionId) {
        file(CLICKS, sessionId).delete();
    }

    public static void deleteSwipes(String sessionId) {
        file(SWIPES, sessionId).delete();
    }

    public static void deleteClientParams(String sessionId) {
        file(CLIENT_PARAMS, sessionId).delete();
    }

    public static void deleteScreenNames(String sessionId) {
        file(SCREEN_NAMES, sessionId).delete();
    }

    public static void deleteActivityFiles(String sessionId) {
        file(ACTIVITY, sessionId).delete();
    }

    /** Deletes the session's event files and the screenshots they name (not its crashes). */
    public static void deleteSessionFiles(String sessionId) {
        JsonMapper mapper = new JsonMapper();
        for (String line : imageFiles(sessionId)) {
            try {
                pro.userx.server.model.request.SingleImageRequest image =
                        mapper.fromJson(line, pro.userx.server.model.request.SingleImageRequest.class);
                if (image != null && image.uniqueId != null) deleteImage(image.uniqueId);
            } catch (RuntimeException ignored) {
                // a broken line names no image
            }
        }
        file(IMAGES, sessionId).delete();
        deleteClicks(sessionId);
        deleteSwipes(sessionId);
        deleteClientParams(sessionId);
        deleteScreenNames(sessionId);
    }
}
