/*
 * Reads the host application's icon, renders it to a Bitmap through IconEncoder, compresses it to
 * PNG, Base64-encodes it and POSTs it inside an UploadAppIconRequest to api/uploadAppIcon.
 * Reading, encoding and the HTTP exchange share one try block. Any thrown error, including an
 * OutOfMemoryError from a large bitmap, therefore makes uploadIcon return false and doWork ask for
 * a retry. Connections are instrumented for Firebase performance monitoring and use the inherited
 * sslContext for HTTPS.
 */
package pro.userx.server.workers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import pro.userx.ServerUrls;
import pro.userx.server.BaseService;
import pro.userx.server.model.request.UploadAppIconRequest;
import pro.userx.server.model.response.BaseApiResponse;

import userx.IconEncoder;
import userx.JsonMapper;
import userx.Logger;
import userx.SdkConfig;

public class UploadIconWorker extends BaseService {
    public UploadIconWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    private boolean uploadIcon() {
        Logger.info("Upload icon");

        JsonMapper mapper = new JsonMapper();
        try {
            Drawable appIcon = getApplicationContext().getPackageManager().getApplicationIcon(getApplicationContext().getPackageName());
            Bitmap bitmap = IconEncoder.drawableToBitmap(appIcon);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so compress ignores the quality value of 100. Base64.DEFAULT
            // inserts line breaks into the encoded text.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            String base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

            UploadAppIconRequest request = new UploadAppIconRequest(getApplicationContext(), base64);
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(ServerUrls.baseUrl(SdkConfig.apiKey()) + "api/uploadAppIcon").openConnection());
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
            // Timeouts of 30000 ms apply separately to connecting and to each read, and every
            // header must be set before this connect() call.
            httpConnection.connect();

            DataOutputStream dos = new DataOutputStream(httpConnection.getOutputStream());
            byte[] bytes = mapper.toJson(request).getBytes("UTF-8");
            dos.write(bytes);
            dos.flush();
            dos.close();

            int responseCode = httpConnection.getResponseCode();

            // A 200 reply body is parsed as a BaseApiResponse. The method's result depends only on
            // whether an exception was thrown, so other HTTP statuses also return true.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                BaseApiResponse baseApiResponse = mapper.fromJson(reader, BaseApiResponse.class);
            }

            Logger.info("Upload icon success");
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error("uploadData", ex);
            return false;
        }

        return true;
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean success = uploadIcon();
        // Result.retry() lets WorkManager run the icon upload again later under the job's backoff
        // policy; true ends the work with success.
        return success ? Result.success() : Result.retry();
    }
}
