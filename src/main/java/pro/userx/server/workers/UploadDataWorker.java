/*
 * Uploads recorded sessions. For each stored session file it gathers that session's clicks,
 * swipes, client params, screen names, images and activity record into one UploadSessionRequest
 * and POSTs it to api/uploadSession. doWork reads the excluded session id, a continue flag,
 * googleAId and a JSON map of third-party ids from the input Data. It then calls
 * uploadActivityFile for each file, which resolves the session id and hands off to uploadSession.
 * uploadSession returns 0 when it is done with the session, 1 when images were held back for
 * another round, and -1 on a thrown error; doWork loops on these codes per file.
 */
package pro.userx.server.workers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import pro.userx.ServerUrls;
import pro.userx.server.BaseService;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.ActivityStats;
import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.SingleClickRequest;
import pro.userx.server.model.request.SingleImageRequest;
import pro.userx.server.model.request.SwipeRequest;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.request.UploadSessionRequest;
import pro.userx.server.model.response.BaseApiResponse;
import pro.userx.server.model.response.Status;

import userx.JsonMapper;
import userx.Logger;
import userx.RequestEmptyChecker;
import userx.SdkConfig;
import userx.SessionFileStore;
import userx.TypeToken;

public class UploadDataWorker extends BaseService {
    /**
     * This generic type lets jsonParser turn the THIRD_PARTY_IDS string into a Map keyed by
     * ThirdPartyId rather than a raw map.
     */
    private Type thirdPartyIdsType = new TypeToken<Map<ThirdPartyId, String>>() {}.getType();

    public UploadDataWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * Uses the unique id inside the parsed ActivityRequest. If the content does not parse, the id
     * comes from the file name by stripping a leading "activity" and a trailing "txt" plus the one
     * character before it, so activityabc.txt yields abc.
     */
    @SuppressWarnings("unchecked")
    private int uploadActivityFile(File file, String googleAId, String thirdPartyId, Map<ThirdPartyId, String> thirdPartyIds) {
        String content = SessionFileStore.readFile(file).toString();
        JsonMapper mapper = new JsonMapper();
        ActivityRequest activity = mapper.fromJson(content, ActivityRequest.class);
        String sessionId = activity == null
                ? file.getName().replaceAll("^activity|.txt$", "")
                : activity.getUniqueId();
        return uploadSession(sessionId, googleAId, thirdPartyId, thirdPartyIds);
    }

    private int uploadSession(final String sessionId, final String googleAId, String thirdPartyId, Map<ThirdPartyId, String> thirdPartyIds) {
        Logger.info("Upload session");
        // A null or empty id returns 0, which doWork treats as finished, so the file is not tried
        // again in this run.
        if (TextUtils.isEmpty(sessionId)) {
            return 0;
        }
        JsonMapper mapper = new JsonMapper();
        UploadSessionRequest request = new UploadSessionRequest(getApplicationContext(), googleAId, "2.8.9", thirdPartyId, thirdPartyIds);
        @SuppressWarnings({"unchecked", "TypeMayBeWeakened"}) List<String> existingClicks = SessionFileStore.clickFiles(sessionId);
        @SuppressWarnings({"unchecked", "TypeMayBeWeakened"}) List<String> existingImages = SessionFileStore.imageFiles(sessionId);
        @SuppressWarnings({"unchecked", "TypeMayBeWeakened"}) List<String> existingSwipes = SessionFileStore.swipeFiles(sessionId);
        List<String> remainingImages = new LinkedList<>();

        for (String str : existingClicks) {
            SingleClickRequest singleClickRequest = mapper.fromJson(str, SingleClickRequest.class);
            request.clicks.add(singleClickRequest);
        }

        for (String str : existingSwipes) {
            SwipeRequest singleSwipeRequest = mapper.fromJson(str, SwipeRequest.class);
            request.swipes.add(singleSwipeRequest);
        }

        @SuppressWarnings({"unchecked", "TypeMayBeWeakened"}) List<String> existingClientParams = SessionFileStore.clientParamFiles(sessionId);
        for (String str : existingClientParams) {
            ClientParamsRequest clientParamsRequest = mapper.fromJson(str, ClientParamsRequest.class);
            request.clientParams.add(clientParamsRequest);
        }

        @SuppressWarnings({"unchecked", "TypeMayBeWeakened"}) List<String> existingScreenNames = SessionFileStore.screenNameFiles(sessionId);
        for (String str : existingScreenNames) {
            ScreenNameRequest screenNameRequest = mapper.fromJson(str, ScreenNameRequest.class);
            request.screenNames.add(screenNameRequest);
        }

        // Images are added while the running total of getApproximateSize() is below 1048576. The
        // check comes before each add, so the last image added can push the total past the limit.
        // For example, with sizes 600000, 500000 and 300000, the first two are sent (total
        // 1100000) and the third goes to remainingImages.
        int size = 0;
        for (String str : existingImages) {
            if (size < 1048576) {
                try {
                    SingleImageRequest singleImageRequest = mapper.fromJson(str, SingleImageRequest.class);
                    singleImageRequest.base64 = SessionFileStore.readBase64(ServerUrls.imagesDirectory() + "/" + singleImageRequest.uniqueId + ".jpg");
                    request.images.add(singleImageRequest);
                    size += singleImageRequest.getApproximateSize();
                } catch (Exception ex) {
                    // images that cannot be read are skipped
                }
            } else {
                remainingImages.add(str);
            }
        }
        Logger.info("uploadData size", size + "<");

        String activityJson = SessionFileStore.readActivity(sessionId).toString();
        ActivityRequest activityRequest = mapper.fromJson(activityJson, ActivityRequest.class);
        // The activity is attached only when it parsed and has start times. Its stats count every
        // stored image, click, swipe and client param, including images held back for a later
        // request.
        if (activityRequest != null && activityRequest.getStartTimes() != null) {
            activityRequest.setStats(new ActivityStats(existingImages.size(), existingClicks.size(), existingSwipes.size(), existingClientParams.size()));
            request.activities.add(activityRequest);
        }

        int result = 0;
        // When the request has nothing to send, the session's files are deleted without any
        // network call and the method returns 0.
        if (RequestEmptyChecker.isEmpty(request)) {
            SessionFileStore.deleteActivityFiles(sessionId);
            SessionFileStore.deleteSessionFiles(sessionId);
            result = 0;
            Logger.info("Upload session success (zero data)");
            return result;
        }

        try {
            URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(ServerUrls.apiBaseUrl() + "api/uploadSession").openConnection());
            HttpURLConnection httpConnection = (HttpURLConnection) connection;
            // Session uploads use sessionSslContext and apiBaseUrl(), while the other workers use
            // sslContext and a URL built from the api key.
            if (httpConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) httpConnection).setSSLSocketFactory(sessionSslContext.getSocketFactory());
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

            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                BaseApiResponse baseApiResponse = mapper.fromJson(reader, BaseApiResponse.class);
                // Data is deleted only on a 200 reply with an OK status. Sent images are deleted
                // by id, then every click, swipe, client param and screen name of the session.
                if (baseApiResponse.status.getValue() == Status.OK.getValue()) {
                    for (SingleImageRequest image : request.images) {
                        SessionFileStore.deleteImage(image.uniqueId);
                    }
                    SessionFileStore.deleteClicks(sessionId);
                    SessionFileStore.deleteSwipes(sessionId);
                    SessionFileStore.deleteClientParams(sessionId);
                    SessionFileStore.deleteScreenNames(sessionId);

                    // With no images left, the session is finished and its activity and session
                    // files are deleted. Otherwise the unsent image records are written back along
                    // with a new ActivityRequest for the session id, and the result 1 makes doWork
                    // call again for the same file.
                    if (remainingImages.size() == 0) {
                        SessionFileStore.deleteActivityFiles(sessionId);
                        SessionFileStore.deleteSessionFiles(sessionId);
                    } else {
                        SessionFileStore.saveImages(sessionId, remainingImages);
                        SessionFileStore.saveActivity(sessionId, new ActivityRequest(sessionId, null, null, null));
                        result = 1;
                    }
                } else {
                    Logger.warn("SessionSdk", mapper.toJson(baseApiResponse));
                }
            } else {
                Logger.warning("Upload error " + responseCode);
            }

            Logger.info("Upload session success");
        } catch (Exception | OutOfMemoryError ex) {
            Logger.error("uploadData", ex);
            // -1 marks a thrown error, and doWork counts only this code toward its five-attempt
            // limit.
            result = -1;
        }

        Logger.info("folder size", SessionFileStore.folderSize() + "<");

        return result;
    }

    @NonNull
    @Override
    public Result doWork() {
        String excludeSessionId = getInputData().getString("EXCLUDED_SESSION_ID");
        // SHOULD_CONTINUE defaults to true. When it is false the inner loop never runs and the job
        // succeeds without uploading anything.
        boolean shouldContinue = getInputData().getBoolean("SHOULD_CONTINUE", true);

        String googleAId = getInputData().getString("GOOGLE_AID");
        String str = getInputData().getString("THIRD_PARTY_IDS");
        Map<ThirdPartyId, String> thirdPartyIds = (Map<ThirdPartyId, String>) jsonParser.parse(str, thirdPartyIdsType);
        // thirdPartyId comes from SdkConfig, not from the input Data.
        String thirdPartyId = SdkConfig.getUserId();

        List<File> sessionFiles = SessionFileStore.sessionFiles(excludeSessionId);
        for (File file : sessionFiles) {
            int uploaded = 1;
            int i = 0;
            // For each file, uploads repeat until a call returns 0. A result of 1 repeats without
            // using an attempt, and -1 uses one of five. For example, results -1, 1, -1, 0 make
            // four calls and stop with i at 2.
            while (uploaded != 0 && i < 5 && shouldContinue) {
                try {
                    uploaded = uploadActivityFile(file, googleAId, thirdPartyId, thirdPartyIds);
                    if (uploaded < 0) {
                        i++;
                    }
                } catch (Exception ex) {
                    Logger.error("UploadService", ex);
                    // An exception escaping uploadActivityFile ends the whole job with
                    // Result.failure(), skipping the remaining files, and WorkManager does not
                    // retry a failed result.
                    return Result.failure();
                }
            }
        }

        return Result.success();
    }
}
