/*
 * Turns an executed APIRequest into parsed data: it maps transport failures to
 * NetworkUnavaliableException, parses the body through getGSON, reacts to error code -2 by signing
 * the user out and resetting local data, and then fills public maps from the "response" and
 * "collection" parts. Callers read the public fields directly after construction.
 */
package com.garvotix.music.core.data.legacy.api;

import android.content.Context;
import android.os.SystemClock;

import com.garvotix.music.core.data.DataUpdaterService;
import com.garvotix.music.core.data.legacy.Auth;
import com.garvotix.music.core.data.legacy.L;
import com.garvotix.music.core.data.legacy.Prefs;
import com.garvotix.music.core.data.legacy.db.DB;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.Category;
import com.garvotix.music.core.data.legacy.entity.Lyric;
import com.garvotix.music.core.data.legacy.entity.People;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.Selection;
import com.garvotix.music.core.data.legacy.entity.ShowCase;
import com.garvotix.music.core.data.legacy.entity.SubPrice;
import com.garvotix.music.core.data.legacy.entity.Track;
import com.garvotix.music.core.data.legacy.entity.User;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.koin.java.standalone.KoinJavaComponent;

public class ApiResponse extends ApiUtils {

	/**
	 * The "response" key is read as an object, an array and a string; callers use the has* checks
	 * to see which of these came out non-null.
	 */
	public JSONObject response;
	public JSONArray responseArray;
	public String responseString;
	public JsonObject error;
	public int errorCode;
	public String errorMessage;

	/**
	 * Filled only from the "collection" object; they stay empty when it is absent.
	 */
	public final HashMap<Integer, Category> categories = new HashMap<Integer, Category>();
	public final HashMap<Integer, People> peoples = new HashMap<Integer, People>();
	public final HashMap<Integer, Album> albums = new HashMap<Integer, Album>();
	public final HashMap<Integer, Track> tracks = new HashMap<Integer, Track>();
	public final HashMap<Integer, Playlist> playlists = new HashMap<Integer, Playlist>();
	public final HashMap<Integer, Selection> selections = new HashMap<Integer, Selection>();
	public final HashMap<Integer, ShowCase> showCases = new HashMap<Integer, ShowCase>();
	public final HashMap<Integer, User> users = new HashMap<Integer, User>();
	public final List<Lyric> lyrics = new ArrayList<Lyric>();
	public final List<SubPrice> prices = new ArrayList<SubPrice>();

	public final HashMap<Integer, List<Integer>> tracksForPeople = new HashMap<Integer, List<Integer>>();
	public final HashMap<Integer, List<Integer>> tracksForAlbums = new HashMap<Integer, List<Integer>>();
	public final HashMap<Integer, List<Integer>> genresForPeople = new HashMap<Integer, List<Integer>>();

	public ApiResponse(APIRequest request) throws NetworkUnavaliableException, ApiErrorException {
		// A null request gives an empty response with every field unset or empty.
		if (request == null)
			return;

		Exception e = request.getExecuteException();
		// UnknownHostException is itself an IOException, so any I/O failure during execute is
		// reported as network unavailable; other exceptions fall through to getGSON.
		if (e instanceof UnknownHostException || e instanceof IOException)
			throw new NetworkUnavaliableException(e.getMessage());

		JsonObject json;
		try {
			json = request.getGSON();
		} catch (ApiErrorException ae) {
			// Code -2 logs the user out, clears the database, zeroes both recommendation
			// timestamps and starts a data update before the error is rethrown.
			if (ae.errorcode == -2) {
				Auth.setUser(null, false);
				DB.instance().clear();
				Prefs prefs = KoinJavaComponent.get(Prefs.class);
				prefs.setRecommendationsTime(0);
				prefs.setRecommendationsListenTime(0);
				DataUpdaterService.startUpdate(KoinJavaComponent.get(Context.class));
			}
			throw ae;
		}
		if (json == null)
			return;

		long start = SystemClock.elapsedRealtime();
		error = optJsonObject(json, "error");
		if (error != null) {
			errorCode = optInt(error, "code", 0);
			errorMessage = optString(error, "message", "");
		}
		JsonElement el = json.get("response");
		if (el != null && !el.isJsonNull()) {
			response = optJSONObject(json, "response");
			responseArray = optJSONArray(json, "response");
			responseString = optString(json, "response");
		}
		// The order matters: each later parser receives maps already filled by earlier ones, such
		// as albums getting peoples and the showcase getting nearly all of them.
		JsonObject col = optJsonObject(json, "collection");
		if (col != null) {
			parseCategories(optJSONObject(col, "category"), categories);
			parsePeoples(optJsonObject(col, "people"), peoples, tracksForPeople, genresForPeople);
			parseAlbums(optJsonObject(col, "album"), peoples, albums, tracksForAlbums);
			parseTracks(optJsonObject(col, "track"), peoples, albums, tracks);
			parsePlaylists(optJSONObject(col, "playlist"), playlists);
			// Both the "collaction" and "selection" keys are parsed into the same selections map.
			parseSelections(optJSONObject(col, "collaction"), selections);
			parseSelections(optJSONObject(col, "selection"), selections);
			parseShowCase(optJSONObject(col, "showcase"), showCases, selections, albums, peoples, tracks, tracksForPeople, tracksForAlbums, genresForPeople);
			parseUsers(optJSONObject(col, "user"), users);
			parseLyrics(optJsonArray(col, "lyrics"), lyrics);
			parsePrices(optJsonArray(col, "subscriptionTypes"), prices);
		}
		L.v("Parse " + request.code + ": " + (SystemClock.elapsedRealtime() - start) + "ms");
	}

	public boolean hasResponse() {
		return response != null;
	}

	public boolean hasResponseArray() {
		return responseArray != null;
	}

	/**
	 * An empty string counts as no string response.
	 */
	public boolean hasResponseString() {
		return responseString != null && responseString.length() > 0;
	}

}
