/*
 * Builds and runs one HTTP call through a shared OkHttp client and keeps its Response for later
 * parsing. Callers fill GET parameters, POST form fields or a JSON body, headers and optional
 * basic auth, then call execute (or executeFromAssets for a bundled file), which turns those lists
 * into a Request through generateUrl and createRequest. The status code is returned, while a
 * failure is kept in executeException and the Response in the response field, so getGSON and
 * getResponse only work after an execute call. The shared client has a 5 MB disk cache that
 * execute either uses for a given number of seconds or bypasses, and purgeFromCache drops an entry
 * whose body proved to be an API error or unparsable.
 */
package com.garvotix.music.core.data.legacy.api;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.garvotix.music.BuildConfig;
import com.garvotix.music.core.analytics.Analytics;
import com.garvotix.music.core.analytics.PerformanceMeasurer;
import com.garvotix.music.core.data.CompanyName;
import com.garvotix.music.core.data.legacy.L;
import com.garvotix.music.core.data.legacy.Prefs;
import com.garvotix.music.core.data.legacy.Utils;
import com.garvotix.music.core.util.LoggingInterceptor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.metrics.HttpMetric;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.Okio;

import org.json.JSONObject;
import org.koin.java.standalone.KoinJavaComponent;

public class APIRequest {

	public static OkHttpClient httpClient;
	/**
	 * Resolved from Koin when the class loads, so Koin must be started before the first APIRequest
	 * is touched.
	 */
	private static Context context = KoinJavaComponent.get(Context.class);
	private static Prefs prefs = KoinJavaComponent.get(Prefs.class);

	static {
		// The cache holds 5 * 1024 * 1024 = 5,242,880 bytes in the app cache directory, shared by
		// every request built from this client.
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
			.followRedirects(true)
			.followSslRedirects(true)
			.connectTimeout(30, TimeUnit.SECONDS)
			.addInterceptor(new LoggingInterceptor())
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.cache(new Cache(context.getCacheDir(), 5 * 1024 * 1024));

		// For this company build, a pool with zero idle connections and a one-nanosecond
		// keep-alive means no connection is reused between calls.
		if (BuildConfig.COMPANY == CompanyName.BEELINE) {
			builder.connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS));
		}

		httpClient = builder.build();
	}

	private static Random RND = new Random();
	private static final Pattern PATTERN_JSON = Pattern.compile("^\\{.*\\}$");

	/**
	 * These lists are kept across execute calls, so a reused instance must be cleared before it is
	 * refilled.
	 */
	protected final ArrayList<NameValuePair> getParameters;
	protected final ArrayList<NameValuePair> postParameters;
	protected final ArrayList<NameValuePair> headers;
	private JSONObject jsonBody = null;
	NameValuePair basicAuthPair;
	Exception executeException;
	Response response;
	protected String host;
	int timeout;
	JSONObject jObject = null;
	JsonObject gObject = null;
	/**
	 * Random tag from 0 to 999, used only to match this request's log lines for timing, caching
	 * and parsing.
	 */
	int code = RND.nextInt(1000);

	public APIRequest(final String host) {
		this.host = host;
		this.getParameters = new ArrayList<>(15);
		this.postParameters = new ArrayList<>(10);
		this.headers = new ArrayList<>(5);
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void clearGETParameters() {
		this.getParameters.clear();
	}

	public void clearPOSTParameters() {
		this.postParameters.clear();
	}

	public void clearHeaders() {
		this.headers.clear();
	}

	public void addGETParameter(NameValuePair nameValuePair) {
		this.getParameters.add(nameValuePair);
	}

	public void addPOSTParameter(final NameValuePair nameValuePair) {
		this.postParameters.add(nameValuePair);
	}

	public void addJSONBody(JSONObject json) {
		this.jsonBody = json;
	}

	public void addHeader(NameValuePair nameValuePair) {
		this.headers.add(nameValuePair);
	}

	public ArrayList<NameValuePair> getGETParameters() {
		return this.getParameters;
	}

	public ArrayList<NameValuePair> getPOSTParameters() {
		return this.postParameters;
	}

	/**
	 * Returns this so it can be chained; the pair is turned into an Authorization header in
	 * createRequest.
	 */
	public APIRequest setBasicAuth(final String user, final String password) {
		basicAuthPair = new NameValuePair(user, password);
		return this;
	}

	public int getGETParametersSize() {
		return this.getParameters.size();
	}

	public int getPOSTParametersSize() {
		return this.postParameters.size();
	}

	/**
	 * A missing connection still propagates, but any other exception becomes -1.
	 */
	public int execute() throws NetworkUnavaliableException {
		try {
			return execute(0);
		} catch (NetworkUnavaliableException e) {
			throw e;
		} catch (Exception e) {
			return -1;
		}
	}

	public int executeFromAssets(final String url) {
		try {
			InputStream in = context.getAssets().open(url);
			response = new Response.Builder()
				.code(200)
				.protocol(Protocol.HTTP_1_0)
				.request(new Request.Builder().url("http://" + url).build())
				.body(ResponseBody.create(MediaType.parse("application/json"), -1, Okio.buffer(Okio.source(in))))
				.build();
			return 0;
		} catch (Exception e) {
			final String logMessage = e.getMessage();
			if (logMessage != null) {
				FirebaseCrashlytics.getInstance().log("executeException: " + logMessage);
			}
			executeException = e;
			return -1;
		}
	}

	/**
	 * time is a cache lifetime in seconds: above 0 the response may come from, and is written to,
	 * the cache for that long; 0 or less forces a network fetch with nothing stored. Returns the
	 * HTTP status, or -1 on failure or when offline mode leaves no allowed source.
	 */
	public int execute(final int time) throws NetworkUnavaliableException {
		// Only a non-cached call fails fast when disconnected; a cached call goes on and may be
		// served from disk.
		if (!Utils.isConnected(context) && time == 0) {
			throw new NetworkUnavaliableException();
		}

		L.v(toString());

		long start = SystemClock.elapsedRealtime();

		// newBuilder keeps the shared pool and cache, so per-call timeouts and interceptors don't
		// change httpClient itself.
		OkHttpClient.Builder builder = httpClient.newBuilder();
		if (timeout > 0) {
			builder.connectTimeout(timeout, TimeUnit.SECONDS);
			builder.readTimeout(timeout, TimeUnit.SECONDS);
			builder.writeTimeout(timeout, TimeUnit.SECONDS);
		}
		if (BuildConfig.COMPANY == CompanyName.BEELINE) {
			builder.connectionPool(new ConnectionPool(0, 1, TimeUnit.NANOSECONDS));
		}

		// The app's offline setting, not real connectivity, decides whether the network may be
		// used at all.
		boolean isOffline = prefs.isOffline();
		CacheControl cacheControl;
		if (time > 0) {
			CacheControl.Builder cacheBuilder = new CacheControl.Builder().maxAge(time, TimeUnit.SECONDS);
			// Offline with time > 0 restricts OkHttp to the cache; with no entry OkHttp answers
			// with an error status rather than going online.
			if (isOffline) {
				cacheBuilder.onlyIfCached();
			}
			cacheControl = cacheBuilder.build();
			// Added as a network interceptor, so it rewrites only replies that came from the
			// server, before OkHttp decides whether to store them.
			builder.addNetworkInterceptor(new CacheInterceptor(time));
		} else if (!isOffline) {
			cacheControl = new CacheControl.Builder().noCache().noStore().build();
		} else {
			// Offline with no cache allowance: no request is sent and executeException stays
			// unchanged.
			return -1;
		}

		try {
			final Request request = createRequest(cacheControl);
			final Call call = builder.build().newCall(request);
			// The metric spans the whole call and is stopped with the status code once a response
			// arrives.
			final HttpMetric requestExecutingMetric = PerformanceMeasurer.Metrics.INSTANCE.startApiMethodExecutingMetric(request.url().toString());
			response = FirebasePerfOkHttpClient.execute(call);
			final int statusCode = response.code();
			PerformanceMeasurer.Metrics.INSTANCE.stopApiMethodExecutingMetric(statusCode, requestExecutingMetric);

			switch (statusCode) {
				case HttpURLConnection.HTTP_INTERNAL_ERROR:
				case HttpURLConnection.HTTP_BAD_GATEWAY:
				case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: {
					// Integer division gives whole seconds: sent at 1000 ms and received at 3500
					// ms yields 2.
					final long responseTime = (response.receivedResponseAtMillis() - response.sentRequestAtMillis()) / 1000;
					Analytics.System.INSTANCE.responseError(request.url(), responseTime);
				}
			}

			// Checks whether the body's class name contains "cache"; the result only picks the
			// label of the timing log.
			final boolean isCached = response.body() != null && response.body().getClass().getName().toLowerCase().contains("cache");
			if (!isCached) {
				L.v("Network " + code + ": " + (SystemClock.elapsedRealtime() - start) + "ms");
			} else {
				L.v("Cache " + code + ": " + (SystemClock.elapsedRealtime() - start) + "ms");
			}

			return response.code();
		} catch (Exception e) {
			final String logMessage = e.getMessage();
			if (logMessage != null) {
				FirebaseCrashlytics.getInstance().log("executeException: " + logMessage);
			}
			// Stored so ApiResponse can tell an I/O failure apart and report the network as
			// unavailable.
			executeException = e;
			return -1;
		}
	}

	/**
	 * Calls the Cache's "remove" method by reflection with the last response's request, so a bad
	 * body isn't served again from disk; all failures are ignored.
	 */
	public void purgeFromCache() {
		if (response == null) {
			return;
		}
		try {
			Method myMethod = httpClient.cache().getClass().getDeclaredMethod("remove", new Class[]{Request.class});
			myMethod.setAccessible(true);
			myMethod.invoke(httpClient.cache(), new Object[]{response.request()});
		} catch (Exception e) {
		}
	}

	protected String generateUrl() {
		final Buffer queryString = new Buffer();
		final FormBody.Builder formBuilder = new FormBody.Builder();
		for (NameValuePair param : this.getParameters) {
			formBuilder.add(param.getName(), param.getValue());
		}
		try {
			formBuilder.build().writeTo(queryString);
		} catch (final Exception ignored) {
		}
		return this.host + "/?" + queryString.readString(Charset.forName("UTF-8"));
	}

	/**
	 * The body is chosen in order: POST pairs as a form, else the JSON body, else a plain GET, so
	 * a JSON body is dropped whenever any POST pair is set.
	 */
	Request createRequest(CacheControl cacheControl) {
		final Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(generateUrl());
		requestBuilder.cacheControl(cacheControl);

		for (NameValuePair header : this.headers) {
			requestBuilder.addHeader(header.getName(), header.getValue());
		}

		if (basicAuthPair != null) {
			final String username = basicAuthPair.getName();
			final String password = basicAuthPair.getValue();
			final String credentials = username + ":" + password;
			// NO_WRAP keeps the Base64 text on one line, as an HTTP header value needs.
			requestBuilder.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		}

		if (this.postParameters.size() > 0) {
			final FormBody.Builder bodyBuilder = new FormBody.Builder();
			for (NameValuePair param : this.postParameters) {
				bodyBuilder.add(param.getName(), param.getValue());
			}
			requestBuilder.post(bodyBuilder.build());
		} else if (jsonBody != null) {
			RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString());
			requestBuilder.post(body);
		} else {
			requestBuilder.get();
		}

		return requestBuilder.build();
	}

	public void closeConnection() {
		if (response != null) {
			response.close();
		}
	}

	/**
	 * An "error" object with a nonzero code throws; a missing object or a code of 0 counts as
	 * success.
	 */
	protected void testForErrorNew(JSONObject json) throws ApiErrorException {
		JSONObject e = json.optJSONObject("error");
		if (e != null) {
			int code = e.optInt("code");
			if (code != 0) {
				throw new ApiErrorException(code, e.optString("message"));
			}
		}
	}

	protected void testForErrorNew(JsonObject json) throws ApiErrorException {
		JsonObject e = ApiUtils.optJsonObject(json, "error");
		if (e != null) {
			int code = ApiUtils.optInt(e, "code", 0);
			if (code != 0) {
				throw new ApiErrorException(code, ApiUtils.optString(e, "message"));
			}
		}
	}

	/**
	 * Reads the body as UTF-8 and requires a JSON object at the top level. An API error purges the
	 * cache entry and is rethrown; every other failure, including a null response after a failed
	 * execute, also purges and becomes NetworkUnavaliableException.
	 */
	public JsonObject getGSON() throws NetworkUnavaliableException, ApiErrorException {
		try {
			long start = SystemClock.elapsedRealtime();
			InputStreamReader isr = new InputStreamReader(response.body().byteStream(), "UTF-8");
			gObject = new JsonParser().parse(isr).getAsJsonObject();
			// Closing the body here releases the connection once parsing is done.
			response.body().close();
			L.v("GSON " + this.code + ": " + (SystemClock.elapsedRealtime() - start) + "ms");
			testForErrorNew(gObject);
		} catch (ApiErrorException e) {
			purgeFromCache();
			throw e;
		} catch (Exception e) {
			L.w(e.toString());
			purgeFromCache();
			throw new NetworkUnavaliableException();
		}
		return gObject;
	}

	/**
	 * Parsing runs in the ApiResponse constructor, so its exceptions come from this call.
	 */
	public ApiResponse getResponse() throws NetworkUnavaliableException, ApiErrorException {
		return new ApiResponse(this);
	}

	public Exception getExecuteException() {
		return executeException;
	}

	@Override
	public String toString() {
		// Logged at the start of execute; it shows the full URL with GET parameters and the POST
		// pairs.
		return String.format("APIRequest " + code + ": { %s, POST: %s }", generateUrl(), this.postParameters);
	}


	/**
	 * Strips the server's caching headers and sets "public, max-age=" plus the lifetime, so time
	 * 300 gives "public, max-age=300" and OkHttp keeps the reply for 300 seconds whatever the
	 * server sent.
	 */
	class CacheInterceptor implements Interceptor {
		int cacheTime;

		CacheInterceptor(int time) {
			this.cacheTime = time;
		}

		@Override
		public Response intercept(Chain chain) throws IOException {
			Response originalResponse = chain.proceed(chain.request());
			return originalResponse.newBuilder()
				.removeHeader("Pragma")
				.removeHeader("Expires")
				.removeHeader("Last-Modified")
				.removeHeader("ETag")
				.removeHeader("Cache-Control")
				.header("Cache-Control", "public, max-age=" + this.cacheTime)
				.build();
		}
	}

}
