/*
 * Builds an AppEventRequest from the application context, serializes it to JSON and POSTs it once
 * to the api/appevent endpoint, then reports success or asks the work framework to retry. The
 * connection is wrapped for Firebase performance monitoring, and HTTPS connections use the socket
 * factory of the inherited sslContext. The response body is never read.
 */
package pro.userx.server.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import pro.userx.ServerUrls;
import pro.userx.server.BaseService;
import pro.userx.server.model.request.AppEventRequest;

import userx.JsonMapper;
import userx.Logger;
import userx.SdkConfig;

public class UploadAppEventWorker extends BaseService {
    public UploadAppEventWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Returns false only when an exception or OutOfMemoryError is thrown while connecting, writing
     * or reading the status. A non-200 status, for example 500, still reaches the info log and
     * returns true.
     */
    private boolean uploadAppEvent() {
        Context context = getApplicationContext();
        AppEventRequest request = new AppEventRequest(context);
        JsonMapper mapper = new JsonMapper();
        try {
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(ServerUrls.baseUrl(SdkConfig.apiKey()) + "api/appevent").openConnection());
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
            // The method, timeouts and headers must all be set before connect(), because
            // HttpURLConnection rejects these changes once the connection is open.
            httpConnection.connect();

            DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
            byte[] bytes = mapper.toJson(request).getBytes("UTF-8");
            dos.write(bytes);
            dos.flush();
            dos.close();

            int responseCode = httpConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                Logger.debug(UploadAppEventWorker.class.getSimpleName(), "uploadAppEvent success");
            }

            Logger.info("Upload app event success");
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error("uploadData", ex);
            return false;
        }

        return true;
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean success = uploadAppEvent();
        // A false result becomes Result.retry(), so WorkManager runs the job again later under its
        // backoff policy.
        return success ? Result.success() : Result.retry();
    }
}
