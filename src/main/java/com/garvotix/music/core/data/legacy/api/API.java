package com.garvotix.music.core.data.legacy.api;

import com.garvotix.music.BuildConfig;
import com.garvotix.music.core.data.ApiResult;
import com.garvotix.music.core.data.ApiResultCode;
import com.garvotix.music.core.data.BonusState;
import com.garvotix.music.core.data.BonusStatus;
import com.garvotix.music.core.data.FlavorConstants;
import com.garvotix.music.core.data.HashCheckResult;
import com.garvotix.music.core.data.PlaylistInfo;
import com.garvotix.music.core.data.legacy.Auth;
import com.garvotix.music.core.data.legacy.Prefs;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.AlbumFull;
import com.garvotix.music.core.data.legacy.entity.Category;
import com.garvotix.music.core.data.legacy.entity.Lyric;
import com.garvotix.music.core.data.legacy.entity.MyCollection;
import com.garvotix.music.core.data.legacy.entity.People;
import com.garvotix.music.core.data.legacy.entity.PeopleByGenres;
import com.garvotix.music.core.data.legacy.entity.PersonCard;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.ResizeType;
import com.garvotix.music.core.data.legacy.entity.SearchResults;
import com.garvotix.music.core.data.legacy.entity.SearchSuggest;
import com.garvotix.music.core.data.legacy.entity.Selection;
import com.garvotix.music.core.data.legacy.entity.ShopWindowSelections;
import com.garvotix.music.core.data.legacy.entity.ShowCase;
import com.garvotix.music.core.data.legacy.entity.Station;
import com.garvotix.music.core.data.legacy.entity.SubStatus;
import com.garvotix.music.core.data.legacy.entity.Track;
import com.garvotix.music.core.data.legacy.entity.User;
import com.garvotix.music.core.data.legacy.entity.UserPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.koin.java.standalone.KoinJavaComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The music backend's legacy API: one static method per call. Every request is
 * {@code GET <api url>/?method=<name>&device=<uid>&app=<flavor>&token=<user token>&...}
 * (POST form or JSON body where there is data to send); every answer is the envelope that
 * {@link ApiResponse} parses.
 */
public final class API {

    /** Envelope error codes and what they mean to the screens. */
    public static final int ERROR_SERVER = -1;
    public static final int ERROR_NOT_AUTHORIZED = -2;
    public static final int ERROR_MESSAGE = -3;
    public static final int ERROR_NOT_FOUND = 300;
    public static final int ERROR_USER_NOT_FOUND = 100;
    public static final int ERROR_PLAYLIST_NOT_FOUND = 200;
    public static final int ERROR_PLAYLIST_ALREADY_EXISTS = 201;
    public static final int ERROR_PLAYLIST_NAME_NOT_SPECIFIED = 202;
    public static final int ERROR_CANNOT_CREATE_PLAYLIST = 203;
    public static final int ERROR_PLAYLIST_IS_NOT_AVAILABLE_TO_USER = 204;
    public static final int ERROR_BONUS_ALREADY_ACTIVATED = 400;
    public static final int ERROR_BONUS_IS_NOT_AVAILABLE = 401;
    public static final int ERROR_BONUS_ACTIVATION_ERROR = 402;
    public static final int ERROR_BONUS_NO_MONEY = 403;

    private API() {
    }

    // ---------------------------------------------------------------- transport

    static String host() {
        String url = FlavorConstants.Companion.getApiUrl();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private static APIRequest request(String method) {
        APIRequest request = new APIRequest(host());
        request.addGETParameter(new NameValuePair("method", method));
        String device = null;
        try {
            device = KoinJavaComponent.get(Prefs.class).getUID();
        } catch (Exception ignored) {
        }
        request.addGETParameter(new NameValuePair("device", device == null || device.isEmpty() ? "android" : device));
        request.addGETParameter(new NameValuePair("app", "android-" + BuildConfig.FLAVOR));
        User user = Auth.getUser();
        if (user != null && user.token != null) {
            request.addGETParameter(new NameValuePair("token", user.token));
        }
        return request;
    }

    private static APIRequest request(String method, Object... params) {
        APIRequest request = request(method);
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                request.addGETParameter(new NameValuePair(String.valueOf(params[i]), String.valueOf(params[i + 1])));
            }
        }
        return request;
    }

    /** Sends the request and parses the envelope; errors become exceptions. */
    private static ApiResponse call(APIRequest request) throws NetworkUnavaliableException, ApiErrorException {
        int status = request.execute();
        try {
            if (status == -1) {
                Exception e = request.getExecuteException();
                throw new NetworkUnavaliableException(e == null ? "offline" : e.getMessage());
            }
            try {
                return request.getResponse();
            } catch (NetworkUnavaliableException e) {
                if (status >= 500) throw new ApiErrorException(ERROR_SERVER, "HTTP " + status);
                throw e;
            }
        } finally {
            request.closeConnection();
        }
    }

    private static ApiResponse call(String method, Object... params) throws NetworkUnavaliableException, ApiErrorException {
        return call(request(method, params));
    }

    /** The result code the view models expect for a failed call. */
    public static ApiResultCode resultCode(Exception e) {
        if (e instanceof NetworkUnavaliableException) return ApiResultCode.NO_INTERNET;
        if (!(e instanceof ApiErrorException)) return ApiResultCode.UNKNOWN_ERROR;
        switch (((ApiErrorException) e).errorcode) {
            case ERROR_NOT_AUTHORIZED:
                return ApiResultCode.NOT_AUTHORIZED;
            case ERROR_SERVER:
            case ERROR_MESSAGE:
            case ERROR_NOT_FOUND:
                return ApiResultCode.API_ERROR;
            case ERROR_USER_NOT_FOUND:
                return ApiResultCode.USER_NOT_FOUND;
            case ERROR_PLAYLIST_NOT_FOUND:
                return ApiResultCode.PLAYLIST_NOT_FOUND;
            case ERROR_PLAYLIST_ALREADY_EXISTS:
                return ApiResultCode.PLAYLIST_ALREADY_EXISTS;
            case ERROR_PLAYLIST_NAME_NOT_SPECIFIED:
                return ApiResultCode.PLAYLIST_NAME_NOT_SPECIFIED;
            case ERROR_CANNOT_CREATE_PLAYLIST:
                return ApiResultCode.CANNOT_CREATE_PLAYLIST;
            case ERROR_PLAYLIST_IS_NOT_AVAILABLE_TO_USER:
                return ApiResultCode.PLAYLIST_IS_NOT_AVAILABLE_TO_USER;
            case ERROR_BONUS_ALREADY_ACTIVATED:
                return ApiResultCode.BONUS_ALREADY_ACTIVATED;
            case ERROR_BONUS_IS_NOT_AVAILABLE:
                return ApiResultCode.BONUS_IS_NOT_AVAILABLE;
            case ERROR_BONUS_ACTIVATION_ERROR:
                return ApiResultCode.BONUS_ACTIVATION_ERROR;
            case ERROR_BONUS_NO_MONEY:
                return ApiResultCode.BONUS_NO_MONEY;
            default:
                return ApiResultCode.UNKNOWN_ERROR;
        }
    }

    private static <T> ApiResult<T> success(T value, String message) {
        return new ApiResult<>(ApiResultCode.SUCCESS, value, message);
    }

    private static <T> ApiResult<T> failure(Exception e) {
        return new ApiResult<>(resultCode(e), null, e.getMessage());
    }

    // ---------------------------------------------------------------- response helpers

    private static ArrayList<Integer> ids(JSONObject json, String key) {
        ArrayList<Integer> ids = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray(key);
        if (array == null) return ids;
        for (int i = 0; i < array.length(); i++) {
            int id = array.optInt(i, Integer.MIN_VALUE);
            if (id != Integer.MIN_VALUE) ids.add(id);
        }
        return ids;
    }

    private static <T> void fill(List<Integer> ids, Map<Integer, T> from, List<T> to) {
        for (Integer id : ids) {
            T item = from.get(id);
            if (item != null) to.add(item);
        }
    }

    private static String joinIds(Collection<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    private static JSONObject response(ApiResponse r) {
        return r.response != null ? r.response : new JSONObject();
    }

    private static AlbumFull albumFull(ApiResponse r) throws ApiErrorException {
        JSONObject json = response(r);
        int albumId = json.optInt("albumId", -1);
        Album album = r.albums.get(albumId);
        if (album == null) throw new ApiErrorException(ERROR_NOT_FOUND, "album not found");
        AlbumFull full = new AlbumFull(album);
        full.trackIds = album.trackIds;
        full.peopleIds = album.peopleIds;
        List<Integer> trackIds = album.trackIds != null ? album.trackIds : ids(json, "trackIds");
        fill(trackIds, r.tracks, full.tracks);
        // the plain album: a track holding the AlbumFull that holds it sends DB.addOrUpdateTrack round in a loop
        for (Track track : full.tracks) track.album = album;
        fill(ids(json, "categoryIds"), r.categories, full.categories);
        return full;
    }

    private static ShowCase showCase(ApiResponse r, int id) {
        ShowCase showCase = r.showCases.get(id);
        if (showCase == null && r.showCases.size() == 1) showCase = r.showCases.values().iterator().next();
        return showCase;
    }

    private static User user(ApiResponse r) {
        JSONObject json = response(r);
        int userId = json.optInt("userId", -1);
        if (userId == -1) return null;
        User user = r.users.get(userId);
        if (user == null) user = new User(userId, json.optString("phone", ""));
        String token = json.optString("token", "");
        if (!token.isEmpty()) user.token = token;
        user.setSubscriptionStatus(subStatus(r));
        return user;
    }

    private static SubStatus subStatus(ApiResponse r) {
        JSONObject json = response(r);
        JSONObject status = json.optJSONObject("status");
        if (status == null) return null;
        return ApiUtils.parseSubscriptionStatus(status, json.optJSONArray("paymentMethods"), r.prices);
    }

    // ---------------------------------------------------------------- images (built locally, no request)

    private static String cdn() {
        String cdn = FlavorConstants.Companion.getStaticCdnUrl();
        return cdn.endsWith("/") ? cdn : cdn + "/";
    }

    /** A relative image name of the static CDN at the given size. */
    public static String getImageUrl(String imageName, int width, int height, ResizeType resizeType) {
        if (imageName == null || imageName.isEmpty()) return null;
        String name = imageName;
        while (name.startsWith("/")) name = name.substring(1);
        ResizeType type = resizeType == null ? ResizeType.resize : resizeType;
        return cdn() + type.name() + "/" + Math.max(width, 1) + "x" + Math.max(height, 1) + "/" + name;
    }

    /** An absolute image URL at the given size, or null when the CDN cannot resize it. */
    public static String getImageUrlV2(String url, ResizeType resizeType, int width, int height) {
        if (url == null) return null;
        String cdn = cdn();
        if (!url.startsWith(cdn)) return null;
        return getImageUrl(url.substring(cdn.length()), width, height, resizeType);
    }

    /** Any cover (relative name or absolute URL) at the given size. */
    public static String getImageUrlCommon(String cover, int width, int height, ResizeType resizeType) {
        if (cover != null && (cover.startsWith("http://") || cover.startsWith("https://"))) {
            String sized = getImageUrlV2(cover, resizeType, width, height);
            return sized != null ? sized : cover;
        }
        return getImageUrl(cover, width, height, resizeType);
    }

    // ---------------------------------------------------------------- catalogue

    public static String getStaticContent(String format, String language, String slug)
            throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("staticcontent", "format", format, "language", language, "slug", slug);
        return r.responseString != null ? r.responseString : "";
    }

    public static ArrayList<ShopWindowSelections> getSelectionGroup() throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("selection.GetGroups");
        ArrayList<ShopWindowSelections> result = new ArrayList<>();
        if (r.responseArray == null) return result;
        for (int i = 0; i < r.responseArray.length(); i++) {
            JSONObject json = r.responseArray.optJSONObject(i);
            if (json == null) continue;
            ShopWindowSelections sw = new ShopWindowSelections();
            sw.id = json.optInt("id");
            sw.type = json.optString("type");
            sw.sysName = json.optString("sys_name");
            ApiUtils.parseLangStrStrMap(json, "title", sw.names);
            fill(ids(json, "selectionIds"), r.selections, sw.selections);
            for (Selection s : sw.selections) {
                if (s.extraCover != null && !s.extraCover.isEmpty()) sw.selectionImagesSquare.put(s.id, s.extraCover);
                if (s.extraLargeCover != null && !s.extraLargeCover.isEmpty()) sw.selectionImagesWide.put(s.id, s.extraLargeCover);
            }
            result.add(sw);
        }
        return result;
    }

    public static ArrayList<Category> getCatalog() throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("catalog.GetGenres");
        ArrayList<Category> result = new ArrayList<>();
        if (r.responseArray != null) {
            ApiUtils.parseCategoryes(r.responseArray, result);
        } else {
            result.addAll(r.categories.values());
        }
        return result;
    }

    public static ArrayList<ShowCase> getRecommendationsList() {
        ArrayList<ShowCase> result = new ArrayList<>();
        try {
            ApiResponse r = call("recommendation.GetList");
            fill(ids(r.response, "showcaseIds"), r.showCases, result);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    public static ShowCase getRecommendShowcaseById(int id) {
        try {
            ApiResponse r = call("recommendation.GetShowcase", "id", id);
            return showCase(r, id);
        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<ShowCase> getRecommendationsListen() {
        ArrayList<ShowCase> result = new ArrayList<>();
        try {
            ApiResponse r = call("recommendation.GetListen");
            fill(ids(r.response, "showcaseIds"), r.showCases, result);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    public static ApiResult<ShowCase> getRecommendationsPage(String slug, int page) {
        return getRecommendationsPageByGenre(slug, page, -1);
    }

    public static ApiResult<ShowCase> getRecommendationsPageByGenre(String slug, int page, int genreId) {
        try {
            ApiResponse r = call("recommendation.GetPage", "slug", slug, "page", page,
                    "genreId", genreId >= 0 ? genreId : null);
            ShowCase showCase = showCase(r, response(r).optInt("showcaseId", -1));
            if (showCase == null) return new ApiResult<>(ApiResultCode.API_ERROR, null, "no showcase");
            return success(showCase, null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static ApiResult<AlbumFull> getAlbumFull(int albumId) {
        try {
            return success(albumFull(call("album.GetFull", "albumId", albumId)), null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static ApiResult<AlbumFull> getAlbumFromTrack(int trackId) {
        try {
            return success(albumFull(call("album.GetByTrack", "trackId", trackId)), null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static Selection getSelectionDetails(int selectionId) throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("selection.GetDetails", "selectionId", selectionId);
        Selection selection = r.selections.get(selectionId);
        if (selection == null) throw new ApiErrorException(ERROR_NOT_FOUND, "selection not found");
        JSONObject json = response(r);
        fill(ids(json, "trackIds"), r.tracks, selection.tracks);
        fill(ids(json, "albumIds"), r.albums, selection.albums);
        fill(ids(json, "peopleIds"), r.peoples, selection.peoples);
        fill(ids(json, "categoryIds"), r.categories, selection.categories);
        return selection;
    }

    public static PersonCard getPersonCard(int peopleId) throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("people.GetCard", "peopleId", peopleId);
        People people = r.peoples.get(peopleId);
        if (people == null) throw new ApiErrorException(ERROR_NOT_FOUND, "people not found");
        PersonCard card = new PersonCard(people);
        JSONObject json = response(r);
        fill(ids(json, "albumIds"), r.albums, card.albums);
        fill(ids(json, "trackIds"), r.tracks, card.tracks);
        fill(ids(json, "categoryIds"), r.categories, card.categories);
        fill(ids(json, "selectionIds"), r.selections, card.collections);
        return card;
    }

    public static ArrayList<Album> getAlbumsCatalog(int page, boolean onlyNew) throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("catalog.GetAlbums", "page", page, "new", onlyNew ? 1 : 0);
        ArrayList<Album> result = new ArrayList<>();
        fill(ids(r.response, "albumIds"), r.albums, result);
        return result;
    }

    public static ArrayList<Station> getRadiosList() throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("radio.GetList");
        ArrayList<Station> result = new ArrayList<>();
        if (r.responseArray == null) return result;
        for (int i = 0; i < r.responseArray.length(); i++) {
            try {
                result.add(ApiUtils.parseStation(r.responseArray.getJSONObject(i)));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static String getTrackURL(int trackId) throws NetworkUnavaliableException, ApiErrorException {
        return getTrackURL(trackId, 0);
    }

    /** The audio URL of a track; download = 1 asks for the file to keep. */
    public static String getTrackURL(int trackId, int download) throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("track.GetUrl", "trackId", trackId, "download", download);
        String url = response(r).optString("url", "");
        if (url.isEmpty()) throw new ApiErrorException(ERROR_NOT_FOUND, "no track url");
        return url;
    }

    /** The ids among the given ones that are no longer available. */
    public static Set<Integer> checkTracks(Collection<Integer> trackIds) throws NetworkUnavaliableException, ApiErrorException {
        APIRequest request = request("track.Check");
        request.addPOSTParameter(new NameValuePair("trackIds", joinIds(trackIds)));
        return new HashSet<>(ids(call(request).response, "unavailableIds"));
    }

    public static String getLyrics(int trackId) throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("track.GetLyrics", "trackId", trackId);
        for (Lyric lyric : r.lyrics) {
            if (lyric.id == trackId) return lyric.lyrics;
        }
        Track track = r.tracks.get(trackId);
        return track != null ? track.lyrics : null;
    }

    public static SearchResults search(String text, String category, int limit, int offset)
            throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("search.Search", "text", text, "category", category, "limit", limit, "offset", offset);
        JSONObject json = response(r);
        SearchResults results = new SearchResults();
        results.albumsCount = json.optInt("albumsCount");
        results.peoplesCount = json.optInt("peoplesCount");
        results.tracksCount = json.optInt("tracksCount");
        results.selectionCount = json.optInt("selectionCount");
        fill(ids(json, "albumIds"), r.albums, results.albums);
        fill(ids(json, "peopleIds"), r.peoples, results.peoples);
        fill(ids(json, "trackIds"), r.tracks, results.tracks);
        fill(ids(json, "selectionIds"), r.selections, results.selections);
        return results;
    }

    public static SearchSuggest searchSuggest(String text) throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("search.Suggest", "text", text);
        JSONObject json = response(r);
        SearchSuggest suggest = new SearchSuggest();
        fill(ids(json, "trackIds"), r.tracks, suggest.tracks);
        fill(ids(json, "albumIds"), r.albums, suggest.albums);
        fill(ids(json, "peopleIds"), r.peoples, suggest.peoples);
        return suggest;
    }

    // ---------------------------------------------------------------- the user's collection

    public static ArrayList<Playlist> getPlaylists() throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("playlist.GetList");
        ArrayList<Playlist> result = new ArrayList<>();
        fill(ids(r.response, "playlistIds"), r.playlists, result);
        return result;
    }

    public static ApiResult<PlaylistInfo> getPlaylistAndTracks(int playlistId) {
        try {
            ApiResponse r = call("playlist.GetWithTracks", "playlistId", playlistId);
            Playlist playlist = r.playlists.get(playlistId);
            if (playlist == null) return new ApiResult<>(ApiResultCode.PLAYLIST_NOT_FOUND, null, null);
            ArrayList<Track> tracks = new ArrayList<>();
            fill(ids(r.response, "trackIds"), r.tracks, tracks);
            return success(new PlaylistInfo(playlist, tracks), null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static List<Track> getTrackList(int playlistId) throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("playlist.GetTracks", "playlistId", playlistId);
        ArrayList<Track> tracks = new ArrayList<>();
        fill(ids(r.response, "trackIds"), r.tracks, tracks);
        return tracks;
    }

    public static MyCollection getMyCollection() throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("collection.Get");
        JSONObject json = response(r);
        MyCollection collection = new MyCollection();
        collection.playlistTracksId = json.optInt("playlistTracksId");
        collection.playlistAlbumsId = json.optInt("playlistAlbumsId");
        collection.playlistCollectionsId = json.optInt("playlistCollectionsId");
        collection.playlistPeoplesId = json.optInt("playlistPeoplesId");
        fill(ids(json, "trackIds"), r.tracks, collection.tracks);
        fill(ids(json, "albumIds"), r.albums, collection.albums);
        fill(ids(json, "selectionIds"), r.selections, collection.selections);
        fill(ids(json, "peopleIds"), r.peoples, collection.peoples);
        return collection;
    }

    /** Likes items; type is one of track, album, collection, people. */
    public static void like(String type, Collection<Integer> ids) throws NetworkUnavaliableException, ApiErrorException {
        APIRequest request = request("collection.Like", "type", type);
        request.addPOSTParameter(new NameValuePair("ids", joinIds(ids)));
        call(request);
    }

    public static void unlike(String type, Collection<Integer> ids) throws NetworkUnavaliableException, ApiErrorException {
        APIRequest request = request("collection.Unlike", "type", type);
        request.addPOSTParameter(new NameValuePair("ids", joinIds(ids)));
        call(request);
    }

    /** Value: the new playlist's id. */
    public static ApiResult<Integer> createPlaylist(String name, boolean isPublic) {
        try {
            APIRequest request = request("playlist.Create", "public", isPublic ? 1 : 0);
            request.addPOSTParameter(new NameValuePair("name", name == null ? "" : name));
            ApiResponse r = call(request);
            return success(response(r).optInt("playlistId", -1), null);
        } catch (Exception e) {
            return new ApiResult<>(resultCode(e), -1, e.getMessage());
        }
    }

    /** Value: the ids of the tracks that could not be added. */
    public static ApiResult<ArrayList<Integer>> addTracksToPlaylist(int playlistId, int... trackIds) {
        try {
            ArrayList<Integer> list = new ArrayList<>();
            for (int id : trackIds) list.add(id);
            APIRequest request = request("playlist.AddTracks", "playlistId", playlistId);
            request.addPOSTParameter(new NameValuePair("trackIds", joinIds(list)));
            return success(ids(call(request).response, "failedIds"), null);
        } catch (Exception e) {
            return new ApiResult<>(resultCode(e), new ArrayList<Integer>(), e.getMessage());
        }
    }

    public static ApiResult<Object> removeTrackFromPlaylist(int playlistId, int trackId) {
        try {
            call("playlist.RemoveTrack", "playlistId", playlistId, "trackId", trackId);
            return success(null, null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static ApiResult<Object> editPlaylist(int playlistId, String newName, boolean isPublic) {
        try {
            APIRequest request = request("playlist.Edit", "playlistId", playlistId, "public", isPublic ? 1 : 0);
            request.addPOSTParameter(new NameValuePair("name", newName == null ? "" : newName));
            ApiResponse r = call(request);
            return success(null, r.errorMessage);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static ApiResult<Object> deletePlaylist(int playlistId) {
        try {
            call("playlist.Delete", "playlistId", playlistId);
            return success(null, null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    public static boolean setPlaylistPublic(int playlistId) {
        return setPlaylistVisibility(playlistId, true);
    }

    public static boolean setPlaylistPrivate(int playlistId) {
        return setPlaylistVisibility(playlistId, false);
    }

    private static boolean setPlaylistVisibility(int playlistId, boolean isPublic) {
        try {
            call("playlist.SetPublic", "playlistId", playlistId, "public", isPublic ? 1 : 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static UserPreferences getPreferences() {
        try {
            ApiResponse r = call("user.GetPreferences");
            UserPreferences preferences = new UserPreferences();
            preferences.peopleIds.addAll(ids(r.response, "peopleIds"));
            preferences.genreIds.addAll(ids(r.response, "genreIds"));
            return preferences;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean setPreferences(UserPreferences preferences) {
        try {
            APIRequest request = request("user.SetPreferences");
            request.addPOSTParameter(new NameValuePair("peopleIds", joinIds(preferences.peopleIds)));
            request.addPOSTParameter(new NameValuePair("genreIds", joinIds(preferences.genreIds)));
            call(request);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static PeopleByGenres getPeopleByGenres(List<Integer> genreIds) {
        try {
            ApiResponse r = call("catalog.GetPeopleByGenres", "genreIds", joinIds(genreIds));
            PeopleByGenres result = new PeopleByGenres();
            fill(ids(r.response, "peopleIds"), r.peoples, result.peoples);
            result.genreIds.addAll(ids(r.response, "genreIds"));
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- account and subscription

    public static SubStatus getSubStatus() throws NetworkUnavaliableException, ApiErrorException {
        ApiResponse r = call("subscription.GetStatus");
        SubStatus status = subStatus(r);
        if (status == null) throw new ApiErrorException(ERROR_SERVER, "no status");
        return status;
    }

    public static boolean suspendUserSubscription() {
        try {
            call("subscription.Suspend");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Asks for the sign-in code to be sent by SMS to the phone. */
    public static ApiResult<Boolean> sendPassword(String phone) {
        try {
            call("auth.SendPassword", "phone", phone);
            return success(true, null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** Signs in by the phone and the SMS code, subscribing to the given subtype if one is chosen. */
    public static User authorize(String phone, String password, String subtype) throws NetworkUnavaliableException, ApiErrorException {
        User user = user(call("auth.Authorize", "phone", phone, "password", password, "subtype", subtype));
        if (user == null) throw new ApiErrorException(ERROR_SERVER, "no user");
        return user;
    }

    /** Changes the active subscription to the given subtype (SubPriceType's value: "day", "month", "addon"). */
    public static ApiResult<Object> changeSubscription(String subtype) {
        try {
            ApiResponse r = call("subscription.Change", "subtype", subtype);
            return success(null, r.errorMessage);
        } catch (Exception e) {
            return failure(e);
        }
    }

    // ---------------------------------------------------------------- 4G bonus

    /** Value: the user's bonus state and the days left until the next activation. */
    public static ApiResult<BonusStatus> getBonusStatus() {
        try {
            JSONObject json = response(call("bonus.GetStatus"));
            return success(new BonusStatus(BonusState.Companion.fromString(json.optString("state", "")),
                    json.optInt("daysLeft", 0)), null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** Activates the bonus; a refusal comes back as BONUS_* result codes. */
    public static ApiResult<BonusStatus> activateBonus() {
        try {
            JSONObject json = response(call("bonus.Activate"));
            return success(new BonusStatus(BonusState.Companion.fromString(json.optString("state", "")),
                    json.optInt("daysLeft", 0)), null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** The header-enrichment hash of the phone number, or null when the network gives none. */
    public static String getMSISDNHashUnsafe() {
        try {
            ApiResponse r = call("auth.GetMsisdnHash");
            String hash = response(r).optString("hash", "");
            return hash.isEmpty() ? null : hash;
        } catch (Exception e) {
            return null;
        }
    }

    public static ApiResult<HashCheckResult> checkMsisdnHash(String hash) {
        try {
            ApiResponse r = call("auth.CheckMsisdnHash", "hash", hash);
            boolean valid = response(r).optBoolean("isValid", false);
            return success(new HashCheckResult(valid, user(r), subStatus(r)), null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** Signs in by the header-enrichment hash, subscribing to the given subtype if one is chosen. */
    public static User authMSISDN(String hash, String subtype) throws NetworkUnavaliableException, ApiErrorException {
        return user(call("auth.AuthorizeViaMsisdn", "hash", hash, "subtype", subtype));
    }

    public static boolean feedback(String name, String email, String phone, String subject, String message) {
        try {
            APIRequest request = request("feedback.Send");
            request.addPOSTParameter(new NameValuePair("name", name));
            request.addPOSTParameter(new NameValuePair("email", email));
            request.addPOSTParameter(new NameValuePair("phone", phone));
            request.addPOSTParameter(new NameValuePair("subject", subject));
            request.addPOSTParameter(new NameValuePair("message", message));
            call(request);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean registerDevice(String pushToken) {
        try {
            call("device.Register", "pushToken", pushToken);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openMsg(String pushId) {
        try {
            call("push.Open", "pushId", pushId);
        } catch (Exception ignored) {
        }
    }

    /** Sends the app's traffic in bytes, mobile and Wi-Fi, for the period from..till (ms). */
    public static boolean setTrafficStats(long mobileBytes, long wifiBytes, long from, long till) {
        try {
            call("stat.Traffic", "mobile", mobileBytes, "wifi", wifiBytes, "from", from, "till", till);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends the offline listens: track id to times listened. */
    public static boolean setOfflineListening(HashMap<Integer, Integer> listens) {
        try {
            APIRequest request = request("stat.OfflineListening");
            JSONObject body = new JSONObject();
            for (Map.Entry<Integer, Integer> e : listens.entrySet()) {
                body.put(String.valueOf(e.getKey()), e.getValue());
            }
            request.addJSONBody(body);
            call(request);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void logPlaydelay(int trackId, int delayMs, String connectionType)
            throws NetworkUnavaliableException, ApiErrorException {
        call("stat.PlayDelay", "trackId", trackId, "delayMs", delayMs, "connectionType", connectionType);
    }
}
