/*
 * Uploads stored crash reports one crash file at a time, skipping the session given in the
 * EXCLUDED_SESSION_ID input. doWork reads that input, and uploadCrashes asks SessionFileStore for
 * the matching crash files. uploadCrash turns each line of a file into a SingleCrashRequest,
 * bundles them into one UploadCrashRequest and POSTs it to api/uploadCrash. A file is deleted only
 * after an HTTP 200 reply whose parsed status equals Status.OK; otherwise it stays on disk for a
 * later run.
 */
package pro.userx.server.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import pro.userx.ServerUrls;
import pro.userx.server.BaseService;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.UploadCrashRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;

import userx.JsonMapper;
import userx.Logger;
import userx.SdkConfig;
import userx.SessionFileStore;

public class UploadCrashWorker extends BaseService {
    public UploadCrashWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Each line of the file holds one crash as JSON, so a three-line file yields a request with
     * three entries in crashes. Errors inside the try block are logged and not rethrown. The
     * method either returns true or propagates an exception thrown earlier, while reading or
     * parsing the file.
     */
    private boolean uploadCrash(File crashFile) {
        Logger.info("Upload crash");

        @SuppressWarnings({"unchecked", "TypeMayBeWeakened"}) UploadCrashRequest request = new UploadCrashRequest(getApplicationContext());

        @SuppressWarnings({"unchecked", "TypeMayBeWeakened"}) List<String> existingSessions = SessionFileStore.readLines(crashFile);
        JsonMapper mapper = new JsonMapper();

        for (String str : existingSessions) {
            SingleCrashRequest singleCrashRequest = mapper.fromJson(str, SingleCrashRequest.class);
            request.crashes.add(singleCrashRequest);
        }

        try {
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(ServerUrls.baseUrl(SdkConfig.apiKey()) + "api/uploadCrash").openConnection());
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            if (httpConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) httpConnection).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setConnectTimeout(30000);
            httpConnection.setReadTimeout(30000);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            httpConnection.setRequestProperty("Accept", "application/json");
            httpConnection.setRequestProperty("Api-Key", SdkConfig.apiKey());
            httpConnection.setRequestProperty("Sdk-Version", "169");
            httpConnection.setDoOutput(true);
            httpConnection.setRequestProperty("Connection", "Close");
            httpConnection.setDoInput(true);
            httpConnection.connect();

            DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
            byte[] bytes = mapper.toJson(request).getBytes("UTF-8");
            dos.write(bytes);
            dos.flush();
            dos.close();

            int responseCode = httpConnection.getResponseCode();

            // Statuses are compared by getValue(). The file is removed only when the HTTP code is
            // 200 and the body's status is OK, so a 200 carrying any other status keeps the
            // crashes for another run.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                BaseApiResponse baseApiResponse = mapper.fromJson(reader, BaseApiResponse.class);
                if (baseApiResponse.status.getValue() == Status.OK.getValue()) {
                    SessionFileStore.deleteFile(crashFile);
                }
            }

            Logger.info("Upload crash success");
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error("uploadData", ex);
        }

        return true;
    }

    private void uploadCrashes(String excludeSessionId) {
        try {
            // excludeSessionId is null when the input Data has no EXCLUDED_SESSION_ID key.
            List<File> crashFiles = SessionFileStore.crashFiles(excludeSessionId);
            for (File crashFile : crashFiles) {
                boolean uploaded = false;
                // Allows up to five attempts per file, stopping as soon as uploadCrash returns
                // true. An exception thrown by uploadCrash is logged and counts as a failed
                // attempt.
                for (int i = 0; !uploaded && i < 5; i++) {
                    try {
                        uploaded = uploadCrash(crashFile);
                    } catch (Exception ex) {
                        Logger.error("UploadService", ex);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure while listing files, or one escaping the loop, ends the whole pass. Any
            // files not yet reached are left on disk.
            Logger.info(">>uploadc", "crash");
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        String excludeSessionId = getInputData().getString("EXCLUDED_SESSION_ID");
        uploadCrashes(excludeSessionId);
        // Reports success whatever happened to individual files, so WorkManager does not schedule
        // this job again; files that were not deleted wait for the next enqueued run.
        return Result.success();
    }
}
