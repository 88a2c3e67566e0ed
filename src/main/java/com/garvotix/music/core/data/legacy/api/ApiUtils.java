/*
 * Turns JSON payloads, given either as Gson trees or as org.json objects, into music entities and
 * into maps keyed by integer id. Most entity parsers walk an object whose keys are numeric id
 * strings: they skip non-numeric keys and catch failures per entry, so one bad record does not
 * stop the rest. The parsers depend on call order: people must be parsed first, albums resolve
 * their people against that map, tracks resolve both people and albums, and showcases link
 * selections, albums, people and tracks plus the per-person and per-album track id lists gathered
 * earlier. The fill helpers do that linking by turning id arrays into lists of already parsed
 * objects and dropping unknown ids. Small opt helpers give fallbacks for values that are missing,
 * null, of the wrong type or the literal string "false".
 */
package com.garvotix.music.core.data.legacy.api;

import com.garvotix.music.core.data.legacy.L;
import com.garvotix.music.core.data.legacy.Utils;
import com.garvotix.music.core.data.legacy.entity.Album;
import com.garvotix.music.core.data.legacy.entity.Category;
import com.garvotix.music.core.data.legacy.entity.Lyric;
import com.garvotix.music.core.data.legacy.entity.People;
import com.garvotix.music.core.data.legacy.entity.Playlist;
import com.garvotix.music.core.data.legacy.entity.Selection;
import com.garvotix.music.core.data.legacy.entity.ShowCase;
import com.garvotix.music.core.data.legacy.entity.Station;
import com.garvotix.music.core.data.legacy.entity.SubPrice;
import com.garvotix.music.core.data.legacy.entity.SubStatus;
import com.garvotix.music.core.data.legacy.entity.Track;
import com.garvotix.music.core.data.legacy.entity.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class has no fields, so nothing is kept between calls; the
 * map-filling parsers write into the map the caller passes and return that same map.
 */
public class ApiUtils {

  /**
   * isNull is true both for an absent key and for a JSON null, so either gives the fallback;
   * non-string values such as numbers come back as their text form.
   */
  protected static String optString(JSONObject json, String key, String fallback) {
    if (json.isNull(key)) return fallback;
    String value = json.optString(key, fallback);
    // The literal text "false" counts as absent, so a JSON false, or the string "false", both give
    // the fallback.
    if ("false".equals(value)) return fallback;
    return value;
  }

  /**
   * Objects, arrays and JSON null are not primitives and give the fallback; a boolean false
   * becomes the text "false" and is treated as absent like in the org.json version.
   */
  protected static String optString(JsonObject json, String key, String fallback) {
    if (!json.has(key)) return fallback;
    JsonElement value = json.get(key);
    if (!value.isJsonPrimitive()) return fallback;
    try {
      String v = value.getAsString();
      if ("false".equals(v)) return fallback;
      return v;
    } catch (Exception ignore) {
    }
    return fallback;
  }

  /**
   * With "" as the fallback, callers cannot tell a missing key from an empty value.
   */
  protected static String optString(JSONObject json, String key) {
    return optString(json, key, "");
  }

  protected static String optString(JsonObject json, String key) {
    return optString(json, key, "");
  }

  /**
   * Numeric strings are accepted, so "42" gives 42, while "abc" makes getAsInt throw and the
   * fallback is returned.
   */
  static int optInt(JsonObject json, String key, int fallback) {
    if (!json.has(key)) return fallback;
    JsonElement value = json.get(key);
    if (!value.isJsonPrimitive()) return fallback;
    try {
      return value.getAsInt();
    } catch (Exception ignore) {
    }
    return fallback;
  }

  static int optInt(JsonObject json, String key) {
    return optInt(json, key, 0);
  }

  /**
   * Non-primitive elements give the fallback, but getAsInt is not wrapped here, so a non-numeric
   * string element throws to the caller; in the parsers below that drops the whole entry being
   * parsed.
   */
  static int optInt(JsonArray json, int index, int fallback) {
    if (json.size() < index) return fallback;
    JsonElement value = json.get(index);
    if (!value.isJsonPrimitive()) return fallback;
    return value.getAsInt();
  }

  /**
   * Missing, non-primitive or unconvertible values all read as false; for a string primitive the
   * result follows Boolean.parseBoolean, so "true" gives true and "yes" gives false.
   */
  static boolean optBoolean(JsonObject json, String key) {
    if (!json.has(key)) return false;
    JsonElement value = json.get(key);
    if (!value.isJsonPrimitive()) return false;
    try {
      return value.getAsBoolean();
    } catch (Exception ignore) {
    }
    return false;
  }

  /**
   * Returns null when the key is missing or holds anything but an object, so callers must
   * null-check.
   */
  static JsonObject optJsonObject(JsonObject json, String key) {
    if (!json.has(key)) return null;
    JsonElement el = json.get(key);
    return el.isJsonObject() ? el.getAsJsonObject() : null;
  }

  /**
   * Returns null when the key is missing or holds anything but an array.
   */
  static JsonArray optJsonArray(JsonObject json, String key) {
    if (!json.has(key)) return null;
    JsonElement el = json.get(key);
    return el.isJsonArray() ? el.getAsJsonArray() : null;
  }

  /**
   * Converts the Gson object to org.json by printing it to text and parsing that text again,
   * giving null if the key is missing, is not an object, or the text cannot be parsed.
   */
  static JSONObject optJSONObject(JsonObject json, String key) {
    JsonObject el = optJsonObject(json, key);
    if (el == null) return null;
    try {
      return new JSONObject(el.toString());
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Same text round trip as above, for arrays.
   */
  static JSONArray optJSONArray(JsonObject json, String key) {
    JsonArray el = optJsonArray(json, key);
    if (el == null) return null;
    try {
      return new JSONArray(el.toString());
    } catch (JSONException e) {
      return null;
    }
  }

  /**
   * Reads each numeric-keyed person object into the people map, and records its track ids and
   * category ids in the two side maps, which parseShowCase later copies and uses to attach tracks.
   */
  protected static HashMap<Integer, People> parsePeoples(
      JsonObject json,
      HashMap<Integer, People> people,
      HashMap<Integer, List<Integer>> trackIDsForPeople,
      HashMap<Integer, List<Integer>> genreIDsForPeople) {
    // A null payload leaves all three maps untouched and hands back the people map.
    if (json == null) return people;

    Set<Map.Entry<String, JsonElement>> it = json.entrySet();
    for (Map.Entry<String, JsonElement> entry : it) {
      try {
        String key = entry.getKey();
        int id;
        try {
          // Keys that are not integers are not entities and are skipped.
          id = Integer.parseInt(key);
        } catch (Exception ignore) {
          continue;
        }
        // getAsJsonObject throws for a non-object value; the catch below passes the exception to
        // L.w and the loop goes on with the next entry.
        JsonObject po = entry.getValue().getAsJsonObject();
        if (po != null) {
          // Every field set below overwrites what the returned object already held; genres are
          // always reassigned, even to an empty array.
          People p = People.getORCreate(id);
          p.name = Utils.processHTMLSymbols(optString(po, "name"));
          p.cover = optString(po, "coverUrl");
          p.description = optString(po, "description");
          p.dir = optString(po, "dir");
          p.albumsCount = optInt(po, "productCount", 0);
          p.trackCount = optInt(po, "productChildCount", 0);

          // Parse people genres
          JsonArray genreIDs = optJsonArray(po, "genreIds");
          // The array keeps the input length: for ["5", {}] the second slot stays 0 because the
          // object gives -1, which is not stored, so genres becomes [5, 0].
          if (genreIDs != null) {
            p.genres = new int[genreIDs.size()];
            for (int i = 0; i < p.genres.length; ++i) {
              int value = optInt(genreIDs, i, -1);
              if (value != -1) p.genres[i] = value;
            }
          } else p.genres = new int[0];

          // Parse people tracks
          JsonArray tracks = optJsonArray(po, "trackIds");
          // An absent or empty trackIds array puts no entry in the map, so lookups for that person
          // return null instead of an empty list.
          if (tracks != null && tracks.size() > 0) {
            List<Integer> trackIDs = new ArrayList<>();
            for (int i = 0; i < tracks.size(); ++i) {
              trackIDs.add(optInt(tracks, i, 0));
            }
            // Keyed by the object's id field, while the people map below uses the parsed key.
            trackIDsForPeople.put(p.id, trackIDs);
          }

          // Parse people categories
          JsonArray categories = optJsonArray(po, "categoryIds");
          // Category ids go into the map named for genres; parseShowCase copies that map into the
          // showcase's genresForPeoples.
          if (categories != null && categories.size() > 0) {
            List<Integer> catIDs = new ArrayList<>();
            for (int i = 0; i < categories.size(); ++i) {
              catIDs.add(optInt(categories, i, 0));
            }
            genreIDsForPeople.put(p.id, catIDs);
          }

          people.put(id, p);
        }
      } catch (Exception e) {
        L.w(e);
      }
    }
    return people;
  }

  /**
   * Builds a new Album for each numeric key and resolves its peopleIds against the people map, so
   * that map must already be filled for album artists to be linked.
   */
  protected static HashMap<Integer, Album> parseAlbums(
      JsonObject json,
      HashMap<Integer, People> people,
      HashMap<Integer, Album> albums,
      HashMap<Integer, List<Integer>> trackIDsForAlbum) {
    if (json == null || json.isJsonNull() || !json.isJsonObject()) return albums;
    Set<Map.Entry<String, JsonElement>> it = json.entrySet();
    for (Map.Entry<String, JsonElement> entry : it) {
      try {
        int id;
        try {
          id = Integer.parseInt(entry.getKey());
        } catch (Exception ignore) {
          continue;
        }
        JsonObject jo = entry.getValue().getAsJsonObject();
        if (jo != null) {
          String album_name = Utils.processHTMLSymbols(optString(jo, "name"));
          String cover = optString(jo, "coverUrl");
          Album a = new Album(id, album_name, cover);
          // The album is put in the map before its other fields are set, so an exception later in
          // this entry leaves it in the map with those fields unset.
          albums.put(id, a);
          // Only a state of exactly 1 marks the album active; a missing state reads as 0 and gives
          // false.
          a.state = optInt(jo, "state", 0) == 1;
          a.dir = optString(jo, "dir");

          // Parse album tracks
          JsonArray tracks = optJsonArray(jo, "trackIds");
          if (tracks != null && tracks.size() > 0) {
            List<Integer> trackIDs = new ArrayList<>();
            for (int i = 0; i < tracks.size(); ++i) {
              trackIDs.add(optInt(tracks, i, 0));
            }
            trackIDsForAlbum.put(a.id, trackIDs);
            // The album and the side map share the same list object, so changing one changes the
            // other.
            a.trackIds = trackIDs;
          }
          // Appends only people found in the map; ids that are unknown or unreadable (read as -1)
          // are dropped silently.
          fill(optJsonArray(jo, "peopleIds"), people, a.peoples);
          int[] peopleIds = new int[a.peoples.size()];
          for (int i = 0; i < a.peoples.size(); i++) {
            peopleIds[i] = a.peoples.get(i).getId();
          }
          // Stores the resolved ids as text, so people 3 and 7 give "[3, 7]" and none gives "[]";
          // ids dropped by fill do not appear.
          a.peopleIds = Arrays.toString(peopleIds);
        }
      } catch (Exception e) {
        L.w(e);
      }
    }
    return albums;
  }

  /**
   * Convenience overload that parses into a fresh track map.
   */
  protected static HashMap<Integer, Track> parseTracks(
      JsonObject json,
      HashMap<Integer, People> people,
      HashMap<Integer, Album> albumsMap) {
    return parseTracks(json, people, albumsMap, new HashMap<Integer, Track>());
  }

  /**
   * Builds a Track for each numeric key, linking it to its album through "parent" and to its
   * people; call it after people and albums are parsed.
   */
  protected static HashMap<Integer, Track> parseTracks(
      JsonObject json,
      HashMap<Integer, People> people,
      HashMap<Integer, Album> albumsMap,
      HashMap<Integer, Track> tracks) {
    if (json == null) return tracks;
    Set<Map.Entry<String, JsonElement>> it = json.entrySet();
    for (Map.Entry<String, JsonElement> entry : it) {
      try {
        int id;
        try {
          id = Integer.parseInt(entry.getKey());
        } catch (Exception ignore) {
          continue;
        }
        JsonObject tj = entry.getValue().getAsJsonObject();
        if (tj != null) {
          String track_name = Utils.processHTMLSymbols(optString(tj, "name"));
          int duration = optInt(tj, "duration");
          // A missing parent gives -1, which normally matches no album, so track.album is null.
          int albumID = optInt(tj, "parent", -1);
          String lyrics_text = optString(tj, "lyrics2");
          boolean hasLyrics = optBoolean(tj, "hasLyrics");
          // An empty lyrics2 value, which is also what a missing key or a literal "false" yields,
          // is turned into null here.
          if (lyrics_text.length() == 0) lyrics_text = null;
          ArrayList<People> trackPeoples = new ArrayList<>();
          fill(optJsonArray(tj, "peopleIds"), people, trackPeoples);
          Track track = new Track(id, track_name, duration);
          tracks.put(id, track);
          track.setAlbumId(albumID);
          track.album = albumsMap.get(albumID);
          track.setState(optInt(tj, "state", 0) == 1);
          // The text "null" is also treated as no lyrics; otherwise line breaks are handled by
          // removeBR before tags are stripped.
          track.lyrics =
              lyrics_text == null || "null".equals(lyrics_text) || lyrics_text.length() == 0
                  ? null
                  : Utils.stripTags(Utils.removeBR(lyrics_text));
          track.setCover_int(optString(tj, "coverUrl"));
          track.hasLyrics = hasLyrics;

          // Resolves the same peopleIds as above straight into the track's own people list;
          // unknown ids are dropped.
          fill(optJsonArray(tj, "peopleIds"), people, track.getPeoples());
          int[] peopleIds = new int[track.getPeoples().size()];
          for (int i = 0; i < track.getPeoples().size(); i++) {
            // The explicit cast means getPeoples is not typed as a list of People here.
            peopleIds[i] = ((People) track.getPeoples().get(i)).getId();
          }
          track.peopleIds = Arrays.toString(peopleIds);
        }
      } catch (Exception e) {
        L.w(e);
      }
    }
    return tracks;
  }

  /**
   * Unlike the other parsers this one is strict: id, name, sys_name, cover and the nested property
   * object with big_cover and link must all be present, or the JSONException goes to the caller;
   * only state is optional.
   */
  public static Station parseStation(JSONObject json) throws JSONException {
    Station s = new Station();
    s.id = json.getInt("id");
    s.title = json.getString("name");
    s.sysName = json.getString("sys_name");
    s.setCover(json.getString("cover"));
    s.state = json.optInt("state", 0) == 1;
    JSONObject pObj = json.getJSONObject("property");
    s.bigcover = pObj.getString("big_cover");
    s.url = pObj.getString("link");
    return s;
  }

  /**
   * Convenience overload that parses into a fresh category map.
   */
  protected static HashMap<Integer, Category> parseCategories(JSONObject json) {
    return parseCategories(json, new HashMap<Integer, Category>());
  }

  /**
   * Adds one Category per numeric key; values that are not objects give null from optJSONObject
   * and are skipped.
   */
  protected static HashMap<Integer, Category> parseCategories(
      JSONObject json, HashMap<Integer, Category> categories) {
    if (json == null) return categories;
    Iterator<String> it = json.keys();
    while (it.hasNext()) {
      try {
        String key = it.next();
        int id;
        try {
          id = Integer.parseInt(key);
        } catch (Exception ignore) {
          continue;
        }
        JSONObject po = json.optJSONObject(key);
        if (po != null) {
          Category ct = parseCategory(po);
          categories.put(id, ct);
        }
      } catch (Exception e) {
        L.w(e);
      }
    }
    return categories;
  }

  /**
   * Appends to the given list, creating one if it is null, so the result is never null; array
   * elements that are not objects are skipped.
   */
  static List<Category> parseCategoryes(JSONArray array, List<Category> categories) {
    if (categories == null) categories = new ArrayList<>();
    if (array == null) return categories;
    int size = array.length();
    for (int i = 0; i < size; ++i) {
      JSONObject obj = array.optJSONObject(i);
      if (obj != null) categories.add(parseCategory(obj));
    }
    return categories;
  }

  /**
   * A missing id becomes 0, and missing names, or names holding "false", become empty strings.
   */
  static Category parseCategory(JSONObject json) {
    return new Category(
        json.optInt("id"),
        optString(json, "name"),
        optString(json, "en_name"),
        optString(json, "kz_name"));
  }

  /**
   * Appends each lyric that Gson can map, creating the list if null; elements that fail to map are
   * left out.
   */
  static List<Lyric> parseLyrics(JsonArray json, List<Lyric> lyrics) {
    if (lyrics == null) lyrics = new ArrayList<>();
    if (json == null) return lyrics;
    int size = json.size();
    for (int i = 0; i < size; ++i) {

      JsonElement obj = json.get(i);
      if (obj != null) {
        Lyric lyric = parseLyric(obj);
        if (lyric != null) lyrics.add(lyric);
      }
    }
    return lyrics;
  }

  /**
   * Maps the element onto Lyric by Gson's field matching; a JsonSyntaxException gives null, which
   * the caller skips.
   */
  static Lyric parseLyric(JsonElement json) {
    Lyric lyric = null;
    try {
      lyric = new Gson().fromJson(json, Lyric.class);
    } catch (JsonSyntaxException ignored) {
    }
    return lyric;
  }

  /**
   * Same pattern as parseLyrics, for subscription prices.
   */
  static List<SubPrice> parsePrices(JsonArray json, List<SubPrice> prices) {
    if (prices == null) prices = new ArrayList<>();
    if (json == null) return prices;
    int size = json.size();
    for (int i = 0; i < size; ++i) {

      JsonElement obj = json.get(i);
      if (obj != null) {
        SubPrice price = parsePrice(obj);
        if (price != null) prices.add(price);
      }
    }
    return prices;
  }

  /**
   * A JsonSyntaxException gives null, which parsePrices skips.
   */
  static SubPrice parsePrice(JsonElement json) {
    SubPrice price = null;
    try {
      price = new Gson().fromJson(json, SubPrice.class);
    } catch (JsonSyntaxException ignored) {
    }
    return price;
  }

  /**
   * Fills scs with one showcase per numeric key; entries that fail to parse or whose slug is not
   * accepted are left out without any report.
   */
  static void parseShowCase(
      JSONObject scsJson,
      HashMap<Integer, ShowCase> scs,
      HashMap<Integer, Selection> selections,
      HashMap<Integer, Album> album,
      HashMap<Integer, People> people,
      HashMap<Integer, Track> tracks,
      HashMap<Integer, List<Integer>> trackIDsForPeople,
      HashMap<Integer, List<Integer>> trackIDsForAlbum,
      HashMap<Integer, List<Integer>> genreIDsForPeople) {
    // An empty or null object leaves scs unchanged.
    if (scsJson == null || scsJson.length() == 0) return;
    Iterator<String> iterator = scsJson.keys();
    while (iterator.hasNext()) {
      try {
        String key = iterator.next();
        // Here a non-numeric key throws and is swallowed by the catch below, with the same result
        // as the skip used in the other parsers.
        Integer id = Integer.parseInt(key);
        ShowCase sc =
            parseShowCase(
                scsJson.getJSONObject(key),
                selections,
                album,
                people,
                tracks,
                trackIDsForPeople,
                trackIDsForAlbum,
                genreIDsForPeople);
        if (sc == null) continue;
        scs.put(id, sc);
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Builds one showcase from its JSON, linking the already parsed objects by id; returns null when
   * the slug is not accepted, and throws JSONException when id is missing.
   */
  static ShowCase parseShowCase(
      JSONObject json,
      HashMap<Integer, Selection> selections,
      HashMap<Integer, Album> albums,
      HashMap<Integer, People> peoples,
      HashMap<Integer, Track> tracks,
      HashMap<Integer, List<Integer>> trackIDsForPeople,
      HashMap<Integer, List<Integer>> trackIDsForAlbum,
      HashMap<Integer, List<Integer>> genreIDsForPeople)
      throws JSONException {
    String slug = json.optString("slug");
    // Only slugs listed in ShowCase.SLUGS are accepted; a missing slug reads as "" and is accepted
    // only if that list contains it.
    if (Utils.indexOf(ShowCase.SLUGS, slug) == -1) return null;
    ShowCase sc = new ShowCase();
    sc.id = json.getInt("id");
    sc.slug = slug;
    // pages and categoryId are set only when present, so otherwise they keep the values ShowCase
    // starts with.
    if (json.has("pages")) sc.pages = json.getInt("pages");
    if (json.has("categoryId")) sc.categoryId = json.getInt("categoryId");
    // Each showcase gets a copy of the whole id maps, not only the entries for its own people and
    // albums.
    sc.tracksForPeople.putAll(trackIDsForPeople);
    sc.tracksForAlbums.putAll(trackIDsForAlbum);
    sc.genresForPeoples.putAll(genreIDsForPeople);
    // Collects title, kz_title, kk_title and en_title under language codes; see
    // parseLangStrStrMap.
    parseLangStrStrMap(json, "title", sc.titles);
    parseLangStrStrMap(json, "description", sc.descriptions);
    // Ids not found in the given maps are dropped, so the maps must be filled before this call.
    fill(json.optJSONArray("selectionIds"), selections, sc.selections);
    fill(json.optJSONArray("albumIds"), albums, sc.albums);
    fill(json.optJSONArray("peopleIds"), peoples, sc.peoples);
    // Tracks end up in this order: explicit trackIds first, then each listed person's tracks, then
    // each listed album's tracks; they are appended without checking for ones already in the list.
    fill(json.optJSONArray("trackIds"), tracks, sc.tracks);
    for (People p : sc.peoples) {
      List<Integer> trackIDs = trackIDsForPeople.get(p.id);
      if (trackIDs == null) continue;
      for (Integer id : trackIDs) {
        Track track = tracks.get(id);
        if (track != null) sc.tracks.add(track);
      }
    }
    for (Album a : sc.albums) {
      List<Integer> trackIDs = trackIDsForAlbum.get(a.id);
      if (trackIDs == null) continue;
      for (Integer id : trackIDs) {
        Track track = tracks.get(id);
        if (track != null) sc.tracks.add(track);
      }
    }
    return sc;
  }

  /**
   * Convenience overload that parses into a fresh playlist map.
   */
  protected static HashMap<Integer, Playlist> parsePlaylists(JSONObject json) {
    return parsePlaylists(json, new HashMap<Integer, Playlist>());
  }

  /**
   * Adds or replaces one Playlist per numeric key in the given map and returns it.
   */
  protected static HashMap<Integer, Playlist> parsePlaylists(
      JSONObject json, HashMap<Integer, Playlist> currentPlaylists) {
    if (json == null) return currentPlaylists;
    Iterator<String> it = json.keys();
    while (it.hasNext()) {
      try {
        String key = it.next();
        int id;
        try {
          id = Integer.parseInt(key);
        } catch (Exception ignore) {
          continue;
        }
        JSONObject po = json.optJSONObject(key);
        if (po != null) {
          Playlist playlist = new Playlist(id, optString(po, "title"));
          // -1 marks a missing "tracks", so {"trackCount": 12} gives 12 and a payload with neither
          // key gives 0; duration falls back to allTrackDuration the same way.
          playlist.tracks = po.optInt("tracks", -1);
          if (playlist.tracks == -1) playlist.tracks = po.optInt("trackCount", 0);
          playlist.duration = po.optInt("duration", -1);
          if (playlist.duration == -1)
            playlist.duration = po.optInt("allTrackDuration", 0);
          // A missing user gives 0 and a missing public flag gives false.
          playlist.userId = po.optInt("user");
          playlist.isPublic = po.optBoolean("public");
          currentPlaylists.put(id, playlist);
        }
      } catch (Exception e) {
        L.w(e);
      }
    }
    return currentPlaylists;
  }

  /**
   * Adds one Selection per numeric key; titles use the "false"-aware helper while subtitles and
   * localized titles keep null when absent or JSON null.
   */
  protected static HashMap<Integer, Selection> parseSelections(
      JSONObject json, HashMap<Integer, Selection> selections) {
    if (json == null) return selections;
    Iterator<String> it = json.keys();
    while (it.hasNext()) {
      try {
        String key = it.next();
        int id;
        try {
          id = Integer.parseInt(key);
        } catch (Exception ignore) {
          continue;
        }
        JSONObject po = json.optJSONObject(key);
        if (po != null) {
          Selection t = new Selection();
          t.id = id;
          t.title = optString(po, "title");
          // isNull is checked first because optString would turn an absent value into "" rather
          // than null.
          t.subtitle = po.isNull("subtitle") ? null : po.optString("subtitle");
          t.kz_title = po.isNull("kz_title") ? null : po.optString("kz_title");
          t.kz_subtitle = po.isNull("kz_subtitle") ? null : po.optString("kz_subtitle");
          t.en_title = po.isNull("en_title") ? null : po.optString("en_title");
          t.en_subtitle = po.isNull("en_subtitle") ? null : po.optString("en_subtitle");
          // Every "fullsize/" part is removed, so "img/fullsize/a.jpg" becomes "img/a.jpg"; a
          // missing cover gives "".
          t.cover = optString(po, "cover").replace("fullsize/", "");
          t.extraCover = optString(po, "selectionImages_square").replace("fullsize/", "");
          t.extraLargeCover =
              optString(po, "selectionImages_wide").replace("fullsize/", "");
          // Same -1 fallback as in parsePlaylists: tracks, else trackCount, else 0; duration, else
          // allTrackDuration, else 0.
          t.tracksCount = po.optInt("tracks", -1);
          if (t.tracksCount == -1) t.tracksCount = po.optInt("trackCount", 0);
          t.tracksDuration = po.optInt("duration", -1);
          if (t.tracksDuration == -1) t.tracksDuration = po.optInt("allTrackDuration", 0);
          // org.json's optString gives "" for these keys when they are missing.
          t.sysName = po.optString("sys_name");
          t.slug = po.optString("slug");
          t.dir = po.optString("dir");
          selections.put(id, t);
        }
      } catch (Exception e) {
        L.w(e);
      }
    }
    return selections;
  }

  /**
   * Builds one User per numeric key from its phone, which becomes "" if missing, and its guid.
   */
  protected static HashMap<Integer, User> parseUsers(
      JSONObject json, HashMap<Integer, User> users) {
    if (json == null) return users;
    Iterator<String> it = json.keys();
    while (it.hasNext()) {
      try {
        String key = it.next();
        int id;
        try {
          id = Integer.parseInt(key);
        } catch (Exception ignore) {
          continue;
        }
        JSONObject uj = json.optJSONObject(key);
        if (uj != null) {
          String phone = optString(uj, "phone", "");
          User user = new User(id, phone);
          user.guid = uj.optString("guid");
          users.put(id, user);
        }
      } catch (Exception e) {
        L.w(e);
      }
    }
    return users;
  }

  /**
   * Reads the array as ints and hands them to the int[] overload; elements that are not numbers
   * become -1.
   */
  protected static <T> void fill(
      JSONArray jsonArray, HashMap<Integer, T> fromMap, List<T> toList) {
    if (jsonArray == null) return;
    int[] ids = new int[jsonArray.length()];
    for (int i = 0; i < ids.length; ++i) {
      ids[i] = jsonArray.optInt(i, -1);
    }
    fill(ids, fromMap, toList);
  }

  /**
   * Gson version of the same step; it reads each element with the optInt above, so a non-numeric
   * string element throws.
   */
  protected static <T> void fill(
      JsonArray jsonArray, HashMap<Integer, T> fromMap, List<T> toList) {
    if (jsonArray == null) return;
    int[] ids = new int[jsonArray.size()];
    for (int i = 0; i < ids.length; ++i) {
      ids[i] = optInt(jsonArray, i, -1);
    }
    fill(ids, fromMap, toList);
  }

  /**
   * Appends, in array order, the map value for each id that is a key in the map; other ids are
   * skipped, and an id listed twice is added twice.
   */
  protected static <T> void fill(
      int[] ids, HashMap<Integer, T> fromMap, List<T> toList) {
    if (ids == null || ids.length == 0) return;
    for (int id : ids) {
      if (fromMap.containsKey(id)) {
        toList.add(fromMap.get(id));
      }
    }
  }

  /**
   * Overload that passes isUnset as false.
   */
  public static SubStatus parseSubscriptionStatus(
      JSONObject status, JSONArray paymentMethods, List<SubPrice> subPrices) {
    return parseSubscriptionStatus(status, paymentMethods, subPrices, false);
  }

  /**
   * Missing values fall back to -1 for type, status and trial and to "" for subtype; a null status
   * object keeps all those defaults.
   */
  public static SubStatus parseSubscriptionStatus(
      JSONObject status,
      JSONArray paymentMethods,
      List<SubPrice> subPrices,
      boolean isUnset) {
    int type = -1, statusCode = -1, trialDays = -1;
    String subType = "";

    if (status != null) {
      type = status.optInt("type", -1);
      statusCode = status.optInt("status", -1);
      trialDays = status.optInt("trial", -1);
      subType = status.optString("subtype", "");
    }

    List<String> paymentMethodsList = new ArrayList<>();
    if (paymentMethods != null) {
      int len = paymentMethods.length();
      for (int i = 0; i < len; ++i) {
        try {
          // Each method is stored as its toString text, so an object element becomes its JSON
          // text; an element that cannot be read goes to L.e and is left out.
          paymentMethodsList.add(paymentMethods.get(i).toString());
        } catch (JSONException e) {
          L.e(e);
        }
      }
    }

    // subPrices must not be null, since toArray is called on it directly.
    return new SubStatus(
        type,
        statusCode,
        trialDays,
        subType,
        paymentMethodsList.toArray(new String[0]),
        subPrices.toArray(new SubPrice[0]),
        isUnset);
  }

  /**
   * Copies every top-level entry as key to string; entries that getString rejects are skipped.
   */
  public static void parseLangStrStrMap(JSONObject source, HashMap<String, String> langMap) {
    if (source == null) return;
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      try {
        String key = keys.next();
        langMap.put(key, source.getString(key));
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * For key "title" this maps title to "ru", kz_title to "kz", kk_title to "kk" and en_title to
   * "en"; the two arrays must stay aligned by index.
   */
  public static void parseLangStrStrMap(
      JSONObject source, String key, HashMap<String, String> langMap) {
    if (source == null) return;
    // Prepare for languages keys
    String[] languageKeys = new String[4];
    languageKeys[0] = key;
    languageKeys[1] = "kz_" + key;
    languageKeys[2] = "kk_" + key;
    languageKeys[3] = "en_" + key;
    String[] languages = new String[] {"ru", "kz", "kk", "en"};
    // Fill data
    for (int j = 0; j < languageKeys.length; j++) {
      try {
        // Only keys that are present are written, so languages the payload lacks keep any value
        // already in langMap.
        if (source.has(languageKeys[j]))
          langMap.put(languages[j], source.getString(languageKeys[j]));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Keys that are not integers, or values that getString rejects, skip that entry.
   */
  public static void parseIntStrMap(JSONObject source, HashMap<Integer, String> intMap) {
    if (source == null) return;
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      try {
        String key = keys.next();
        intMap.put(Integer.parseInt(key), source.getString(key));
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Keys that are not integers, or values that getInt rejects, skip that entry.
   */
  public static void parseIntIntMap(JSONObject source, HashMap<Integer, Integer> intMap) {
    if (source == null) return;
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      try {
        String key = keys.next();
        intMap.put(Integer.parseInt(key), source.getInt(key));
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * String.valueOf gives "null" for a null argument instead of throwing.
   */
  public static String s(Object object) {
    return String.valueOf(object);
  }
}
