// Stands in for the music backend (the legacy "?method=" API, the Retrofit auth calls, the static CDN, the
// audio files) and for the UserX upload server. Not part of the app: a test or the start command runs it.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A small HTTP server on 127.0.0.1 answering the app's requests from a catalogue file
 * (stubs/backend/catalogue.json) and in-memory user state.
 *
 * <p>Envelope: {@code {"error": {"code", "message"}, "response": ..., "collection": ...}}. Error codes:
 * -1 server error (sent with HTTP 500), -2 not authorised (missing or unknown token), -3 a message to show,
 * 100 user not found, 200 playlist not found, 201 playlist already exists, 202 playlist name not specified,
 * 203 cannot create playlist, 204 playlist not available to the user, 300 item or method not found,
 * 400 bonus already activated, 401 bonus not available, 403 not enough money for the bonus.
 *
 * <p>Tokens are issued only by the auth calls. A new user has no paid subscription; only
 * {@link #activateSubscription(String, String)}, a Java call of the test, makes one active.
 */
public final class Backend {

    public static final int ERROR_SERVER = -1;
    public static final int ERROR_NOT_AUTHORIZED = -2;
    public static final int ERROR_MESSAGE = -3;
    public static final int ERROR_USER_NOT_FOUND = 100;
    public static final int ERROR_PLAYLIST_NOT_FOUND = 200;
    public static final int ERROR_PLAYLIST_ALREADY_EXISTS = 201;
    public static final int ERROR_PLAYLIST_NAME_NOT_SPECIFIED = 202;
    public static final int ERROR_CANNOT_CREATE_PLAYLIST = 203;
    public static final int ERROR_PLAYLIST_IS_NOT_AVAILABLE_TO_USER = 204;
    public static final int ERROR_NOT_FOUND = 300;
    public static final int ERROR_BONUS_ALREADY_ACTIVATED = 400;
    public static final int ERROR_BONUS_IS_NOT_AVAILABLE = 401;
    public static final int ERROR_BONUS_NO_MONEY = 403;

    private static final int PAGE_SIZE = 10;
    private static final int LISTEN_SHOWCASE_ID = 50;

    /** What the server received on an upload path (UserX) or a feedback form. */
    public static final class Upload {
        public final String path;
        public final Map<String, String> headers;
        public final byte[] body;

        Upload(String path, Map<String, String> headers, byte[] body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final class Account {
        final int id;
        final String phone;
        final String guid = UUID.randomUUID().toString();
        int subStatus;
        int subType;
        String subtype = "";
        String bonusState = "available";
        int bonusDaysLeft = 0;
        boolean bonusNoMoney;
        final Map<String, LinkedHashSet<Integer>> likes = new HashMap<>();
        final List<Integer> preferredPeople = new ArrayList<>();
        final List<Integer> preferredGenres = new ArrayList<>();
        final Map<Integer, Integer> listens = new LinkedHashMap<>();

        Account(int id, String phone) {
            this.id = id;
            this.phone = phone;
            for (String type : new String[]{"track", "album", "collection", "people"}) likes.put(type, new LinkedHashSet<>());
        }
    }

    private static final class PlaylistState {
        final int id;
        final int ownerId;
        String title;
        boolean isPublic;
        final List<Integer> trackIds = new ArrayList<>();

        PlaylistState(int id, int ownerId, String title, boolean isPublic) {
            this.id = id;
            this.ownerId = ownerId;
            this.title = title;
            this.isPublic = isPublic;
        }
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- catalogue (read-only)

    private final Map<Integer, JsonObject> genres = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> people = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> albums = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> tracks = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> selections = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> showcases = new LinkedHashMap<>();
    private final List<JsonObject> shopwindows = new ArrayList<>();
    private final List<JsonObject> stations = new ArrayList<>();
    private final JsonArray subscriptionTypes;
    private final JsonArray countries;
    private final JsonObject staticContent;

    // ---------------------------------------------------------------- state

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByPhone = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    /** Header-enrichment hashes the operator's network gives, hash to phone. */
    private final Map<String, String> msisdnHashes = new HashMap<>();
    private String lineHash = "";
    private final Map<Integer, PlaylistState> playlists = new LinkedHashMap<>();
    private final Set<String> failing = new HashSet<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private int nextAccountId = 1000;
    private int nextPlaylistId = 5000;

    private HttpServer server;

    public Backend() {
        this(readDefaultCatalogue());
    }

    public Backend(String catalogueJson) {
        JsonObject c = JsonParser.parseString(catalogueJson).getAsJsonObject();
        for (JsonElement e : c.getAsJsonArray("genres")) genres.put(id(e), e.getAsJsonObject());
        for (JsonElement e : c.getAsJsonArray("people")) people.put(id(e), e.getAsJsonObject());
        for (JsonElement e : c.getAsJsonArray("albums")) {
            JsonObject album = e.getAsJsonObject();
            albums.put(id(album), album);
            JsonArray trackIds = new JsonArray();
            for (JsonElement t : album.getAsJsonArray("tracks")) {
                JsonObject track = t.getAsJsonObject();
                track.addProperty("albumId", id(album));
                if (!track.has("peopleIds")) track.add("peopleIds", album.get("peopleIds"));
                tracks.put(id(track), track);
                trackIds.add(id(track));
            }
            album.add("trackIds", trackIds);
        }
        for (JsonElement e : c.getAsJsonArray("selections")) selections.put(id(e), e.getAsJsonObject());
        for (JsonElement e : c.getAsJsonArray("showcases")) showcases.put(id(e), e.getAsJsonObject());
        for (JsonElement e : c.getAsJsonArray("shopwindows")) shopwindows.add(e.getAsJsonObject());
        for (JsonElement e : c.getAsJsonArray("stations")) stations.add(e.getAsJsonObject());
        subscriptionTypes = c.getAsJsonArray("subscriptionTypes");
        countries = c.getAsJsonArray("countries");
        staticContent = c.getAsJsonObject("staticcontent");
    }

    /** The catalogue: system property backend.catalogue, else stubs/backend/catalogue.json above the working folder. */
    private static String readDefaultCatalogue() {
        try {
            String path = System.getProperty("backend.catalogue");
            if (path != null) return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            InputStream in = Backend.class.getResourceAsStream("/backend/catalogue.json");
            if (in != null) {
                try (InputStream stream = in) {
                    return new String(readAll(stream), StandardCharsets.UTF_8);
                }
            }
            for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
                File file = new File(dir, "stubs/backend/catalogue.json");
                if (file.isFile()) return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the catalogue", e);
        }
        throw new IllegalStateException("catalogue.json not found (set -Dbackend.catalogue=PATH)");
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts on 127.0.0.1 and the given port (0: any free port). */
    public synchronized Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return this;
    }

    public Backend start() throws IOException {
        return start(0);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The API base URL, e.g. http://127.0.0.1:PORT/ (the RemoteConfig API_URL value). */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The static CDN base URL (the RemoteConfig STATIC_CDN_URL value). */
    public String staticUrl() {
        return url() + "static/";
    }

    // ---------------------------------------------------------------- test controls (Java calls only, never HTTP)

    /** The last SMS or call code "sent" to the phone, or null. */
    public synchronized String lastSmsCode(String phone) {
        return smsCodes.get(normalizePhone(phone));
    }

    /** The offline listens the user's app has sent: track id to count. */
    public synchronized Map<Integer, Integer> listens(String phone) {
        return new LinkedHashMap<>(accountsByPhone.get(normalizePhone(phone)).listens);
    }

    /** Puts the device on the operator's mobile line of the phone (null: off it): GetMsisdnHash gives its hash. */
    public synchronized String mobileLine(String phone) {
        if (phone == null) return lineHash = "";
        String hash = "he" + Integer.toHexString(normalizePhone(phone).hashCode());
        msisdnHashes.put(hash, normalizePhone(phone));
        lineHash = hash;
        return hash;
    }

    /** Makes the user's subscription active (the billing side of the stand-in). */
    public synchronized void activateSubscription(String phone, String subtype) {
        Account account = accountsByPhone.get(normalizePhone(phone));
        if (account == null) throw new IllegalArgumentException("no user with phone " + phone);
        account.subStatus = 1;
        account.subType = 2;
        account.subtype = subtype;
    }

    /** Sets the user's subscription status (0 none, 1 active, 2 suspended, 3 stopped). */
    public synchronized void setSubscriptionStatus(String phone, int status) {
        Account account = accountsByPhone.get(normalizePhone(phone));
        if (account == null) throw new IllegalArgumentException("no user with phone " + phone);
        account.subStatus = status;
    }

    /** Sets the user's 4G bonus: state "available", "pending", "active" or "closed"; noMoney refuses activation. */
    public synchronized void setBonus(String phone, String state, boolean noMoney) {
        Account account = accountsByPhone.get(normalizePhone(phone));
        if (account == null) throw new IllegalArgumentException("no user with phone " + phone);
        account.bonusState = state;
        account.bonusNoMoney = noMoney;
    }

    /** Makes every call of the method answer with a server error (HTTP 500), until cleared. */
    public synchronized void failMethod(String method) {
        failing.add(method);
    }

    public synchronized void clearFailures() {
        failing.clear();
    }

    /** Takes the track out of the catalogue, as when it is no longer offered. */
    public synchronized void withdrawTrack(int id) {
        tracks.remove(id);
    }

    public List<Upload> uploads() {
        return Collections.unmodifiableList(uploads);
    }

    /** The request lines received (method, path and query), oldest first. */
    public List<String> requests() {
        return Collections.unmodifiableList(requests);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            byte[] body = readAll(ex.getRequestBody());
            String trimmed = path.replaceAll("^/+", "");
            if (trimmed.startsWith("static/")) {
                send(ex, 200, "image/png", png(trimmed));
            } else if (trimmed.startsWith("audio/") || trimmed.startsWith("radio/")) {
                send(ex, 200, "audio/wav", wav(audioSeconds(trimmed)));
            } else if (trimmed.startsWith("api/")) {
                Map<String, String> headers = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                    headers.put(h.getKey(), String.join(",", h.getValue()));
                }
                uploads.add(new Upload(trimmed, headers, body));
                send(ex, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if (trimmed.isEmpty()) {
                Map<String, String> params = new LinkedHashMap<>();
                parseForm(query, params);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                JsonObject jsonBody = null;
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                } else if (type != null && type.startsWith("application/json") && body.length > 0) {
                    try {
                        jsonBody = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    } catch (Exception ignored) {
                    }
                }
                answer(ex, params, jsonBody);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, Map<String, String> p, JsonObject jsonBody) throws IOException {
        String method = p.getOrDefault("method", "");
        boolean retrofit = method.contains(".") && Character.isLowerCase(method.charAt(0))
                && (method.startsWith("country.") || method.startsWith("partners.") || method.startsWith("user.Generate")
                || method.equals("auth.AuthorizeViaSMS"));
        JsonObject collection = new JsonObject();
        JsonObject envelope = new JsonObject();
        int status = 200;
        JsonElement response;
        synchronized (this) {
            try {
                if (failing.contains(method)) throw new Failure(ERROR_SERVER, "Internal server error");
                if (method.equals("staticcontent") && !p.containsKey("app")) {
                    // The web view opens this URL itself: a plain page.
                    String html = staticPage(p.get("slug"));
                    send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                response = dispatch(method, p, jsonBody, collection);
                envelope.add("error", error(0, ""));
            } catch (Failure f) {
                response = new JsonObject();
                envelope.add("error", error(f.code, f.getMessage()));
                if (f.code == ERROR_SERVER) status = 500;
            }
        }
        envelope.add("response", response);
        envelope.add("collection", retrofit ? new JsonArray() : collection);
        send(ex, status, "application/json; charset=utf-8", new Gson().toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement dispatch(String method, Map<String, String> p, JsonObject jsonBody, JsonObject c) throws Failure {
        Account account = account(p);
        switch (method) {
            // ------------------------------------------------ Retrofit auth calls
            case "country.countriesList":
                return result(countries);
            case "partners.UserIsBelongs": {
                JsonObject r = new JsonObject();
                r.addProperty("result", !normalizePhone(p.get("phone")).isEmpty());
                r.addProperty("partnerId", "enaza");
                return r;
            }
            case "user.GenerateSmsCode":
            case "user.GenerateCallCode": {
                String phone = normalizePhone(p.get("phone"));
                if (phone.length() < 9) throw new Failure(ERROR_MESSAGE, "Неверный номер телефона");
                smsCodes.put(phone, String.format(Locale.ROOT, "%04d", random.nextInt(10000)));
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "auth.AuthorizeViaSMS": {
                String phone = normalizePhone(p.get("phone"));
                String code = smsCodes.get(phone);
                if (code == null || !code.equals(p.get("password"))) throw new Failure(ERROR_MESSAGE, "Неверный код");
                smsCodes.remove(phone);
                boolean isNew = !accountsByPhone.containsKey(phone);
                Account a = accountsByPhone.computeIfAbsent(phone, k -> new Account(nextAccountId++, k));
                String token = newToken();
                accountsByToken.put(token, a);
                JsonObject r = new JsonObject();
                r.addProperty("isNewUser", isNew);
                r.addProperty("phone", a.phone);
                JsonObject s = statusJson(a);
                r.add("subscriptionStatus", s);
                r.addProperty("token", token);
                r.addProperty("tokenJWT", token);
                r.addProperty("userId", a.id);
                return result(r);
            }
            // ------------------------------------------------ legacy: catalogue
            case "staticcontent":
                return new com.google.gson.JsonPrimitive(staticPage(p.get("slug")));
            case "selection.GetGroups": {
                JsonArray r = new JsonArray();
                for (JsonObject sw : shopwindows) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", id(sw));
                    o.add("type", sw.get("type"));
                    o.add("sys_name", sw.get("sys_name"));
                    copyTitles(sw, o, "title");
                    o.add("selectionIds", sw.get("selectionIds"));
                    for (int id : ints(sw.getAsJsonArray("selectionIds"))) addSelection(c, id, false);
                    r.add(o);
                }
                return r;
            }
            case "catalog.GetGenres": {
                JsonArray r = new JsonArray();
                for (JsonObject g : genres.values()) r.add(g);
                return r;
            }
            case "catalog.GetAlbums": {
                boolean onlyNew = "1".equals(p.get("new"));
                List<Integer> ids = new ArrayList<>();
                for (JsonObject a : albums.values()) if (!onlyNew || bool(a, "isNew")) ids.add(id(a));
                int page = Math.max(1, integer(p, "page", 1));
                List<Integer> pageIds = page(ids, page);
                for (int id : pageIds) addAlbum(c, id, false);
                JsonObject r = new JsonObject();
                r.addProperty("page", page);
                r.addProperty("pages", pages(ids.size()));
                r.addProperty("total", ids.size());
                r.add("albumIds", array(pageIds));
                return r;
            }
            case "catalog.GetPeopleByGenres": {
                List<Integer> genreIds = csv(p.get("genreIds"));
                List<Integer> ids = new ArrayList<>();
                for (JsonObject pe : people.values()) {
                    for (int g : ints(pe.getAsJsonArray("genreIds"))) {
                        if (genreIds.contains(g)) {
                            ids.add(id(pe));
                            break;
                        }
                    }
                }
                for (int id : ids) addPeople(c, id);
                JsonObject r = new JsonObject();
                r.add("peopleIds", array(ids));
                r.add("genreIds", array(genreIds));
                return r;
            }
            case "recommendation.GetList": {
                List<Integer> ids = new ArrayList<>();
                for (JsonObject sc : showcases.values()) {
                    if (!str(sc, "slug").startsWith("top-search")) {
                        ids.add(id(sc));
                        // a showcase comes with its first page; recommendation.GetPage gives the others
                        addShowcase(c, sc, 1);
                    }
                }
                if (account != null) {
                    ids.add(LISTEN_SHOWCASE_ID);
                    addShowcase(c, listenShowcase(account), -1);
                }
                JsonObject r = new JsonObject();
                r.add("showcaseIds", array(ids));
                return r;
            }
            case "recommendation.GetShowcase": {
                int id = integer(p, "id", -1);
                JsonObject sc = id == LISTEN_SHOWCASE_ID ? listenShowcase(requireAccount(account)) : showcases.get(id);
                if (sc == null) throw new Failure(ERROR_NOT_FOUND, "Showcase not found");
                addShowcase(c, sc, id == LISTEN_SHOWCASE_ID ? -1 : 1);
                JsonObject r = new JsonObject();
                r.addProperty("showcaseId", id);
                return r;
            }
            case "recommendation.GetListen": {
                // the app's updater asks for everyone: a guest has listened to nothing
                JsonObject r = new JsonObject();
                if (account == null) {
                    r.add("showcaseIds", new JsonArray());
                    return r;
                }
                addShowcase(c, listenShowcase(account), -1);
                r.add("showcaseIds", array(Collections.singletonList(LISTEN_SHOWCASE_ID)));
                return r;
            }
            case "recommendation.GetPage": {
                String slug = p.getOrDefault("slug", "");
                JsonObject sc = null;
                if (slug.equals("listen-tracks")) {
                    sc = listenShowcase(requireAccount(account));
                } else {
                    for (JsonObject s : showcases.values()) if (str(s, "slug").equals(slug)) sc = s;
                }
                if (sc == null) throw new Failure(ERROR_NOT_FOUND, "Showcase not found");
                int genreId = integer(p, "genreId", -1);
                if (genreId >= 0) {
                    sc = sc.deepCopy();
                    sc.addProperty("categoryId", genreId);
                    JsonArray filtered = new JsonArray();
                    for (int id : ints(sc.getAsJsonArray("albumIds"))) {
                        if (ints(albums.get(id).getAsJsonArray("genreIds")).contains(genreId)) filtered.add(id);
                    }
                    sc.add("albumIds", filtered);
                }
                addShowcase(c, sc, Math.max(1, integer(p, "page", 1)));
                JsonObject r = new JsonObject();
                r.addProperty("showcaseId", id(sc));
                return r;
            }
            case "album.GetFull":
            case "album.GetByTrack": {
                int albumId;
                if (method.equals("album.GetByTrack")) {
                    JsonObject track = tracks.get(integer(p, "trackId", -1));
                    if (track == null) throw new Failure(ERROR_NOT_FOUND, "Track not found");
                    albumId = track.get("albumId").getAsInt();
                } else {
                    albumId = integer(p, "albumId", -1);
                }
                JsonObject album = albums.get(albumId);
                if (album == null) throw new Failure(ERROR_NOT_FOUND, "Album not found");
                addAlbum(c, albumId, true);
                for (int g : ints(album.getAsJsonArray("genreIds"))) addGenre(c, g);
                JsonObject r = new JsonObject();
                r.addProperty("albumId", albumId);
                r.add("trackIds", album.get("trackIds"));
                r.add("categoryIds", album.get("genreIds"));
                return r;
            }
            case "selection.GetDetails": {
                int id = integer(p, "selectionId", -1);
                if (!selections.containsKey(id)) throw new Failure(ERROR_NOT_FOUND, "Selection not found");
                addSelection(c, id, true);
                JsonObject s = selections.get(id);
                Set<Integer> albumIds = new LinkedHashSet<>(), peopleIds = new LinkedHashSet<>(), genreIds = new LinkedHashSet<>();
                for (int t : ints(s.getAsJsonArray("trackIds"))) {
                    JsonObject album = albums.get(tracks.get(t).get("albumId").getAsInt());
                    albumIds.add(id(album));
                    peopleIds.addAll(ints(tracks.get(t).getAsJsonArray("peopleIds")));
                    genreIds.addAll(ints(album.getAsJsonArray("genreIds")));
                }
                for (int g : genreIds) addGenre(c, g);
                JsonObject r = new JsonObject();
                r.addProperty("selectionId", id);
                r.add("trackIds", s.get("trackIds"));
                r.add("albumIds", array(albumIds));
                r.add("peopleIds", array(peopleIds));
                r.add("categoryIds", array(genreIds));
                return r;
            }
            case "people.GetCard": {
                int id = integer(p, "peopleId", -1);
                JsonObject pe = people.get(id);
                if (pe == null) throw new Failure(ERROR_NOT_FOUND, "Artist not found");
                addPeople(c, id);
                List<Integer> albumIds = new ArrayList<>(), trackIds = new ArrayList<>(), selectionIds = new ArrayList<>();
                for (JsonObject a : albums.values()) {
                    if (ints(a.getAsJsonArray("peopleIds")).contains(id)) {
                        albumIds.add(id(a));
                        addAlbum(c, id(a), true);
                    }
                }
                for (JsonObject t : tracks.values()) {
                    if (ints(t.getAsJsonArray("peopleIds")).contains(id)) {
                        trackIds.add(id(t));
                        addTrack(c, id(t));
                    }
                }
                for (JsonObject s : selections.values()) {
                    for (int t : ints(s.getAsJsonArray("trackIds"))) {
                        if (trackIds.contains(t)) {
                            selectionIds.add(id(s));
                            addSelection(c, id(s), false);
                            break;
                        }
                    }
                }
                for (int g : ints(pe.getAsJsonArray("genreIds"))) addGenre(c, g);
                JsonObject r = new JsonObject();
                r.addProperty("peopleId", id);
                r.add("albumIds", array(albumIds));
                r.add("trackIds", array(trackIds));
                r.add("categoryIds", pe.get("genreIds"));
                r.add("selectionIds", array(selectionIds));
                return r;
            }
            case "radio.GetList": {
                JsonArray r = new JsonArray();
                for (JsonObject s : stations) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", id(s));
                    o.add("name", s.get("name"));
                    o.add("sys_name", s.get("sys_name"));
                    o.add("cover", s.get("cover"));
                    o.addProperty("state", 1);
                    JsonObject property = new JsonObject();
                    property.add("big_cover", s.get("cover"));
                    property.addProperty("link", url() + "radio/" + id(s) + ".wav");
                    o.add("property", property);
                    r.add(o);
                }
                return r;
            }
            case "track.GetUrl": {
                Account a = requireAccount(account);
                if (a.subStatus != 1) throw new Failure(ERROR_MESSAGE, "Нужна подписка");
                int id = integer(p, "trackId", -1);
                if (!tracks.containsKey(id)) throw new Failure(ERROR_NOT_FOUND, "Track not found");
                JsonObject r = new JsonObject();
                r.addProperty("url", url() + "audio/" + id + ".wav");
                return r;
            }
            case "track.Check": {
                List<Integer> missing = new ArrayList<>();
                for (int id : csv(p.get("trackIds"))) if (!tracks.containsKey(id)) missing.add(id);
                JsonObject r = new JsonObject();
                r.add("unavailableIds", array(missing));
                return r;
            }
            case "track.GetLyrics": {
                int id = integer(p, "trackId", -1);
                JsonObject track = tracks.get(id);
                if (track == null) throw new Failure(ERROR_NOT_FOUND, "Track not found");
                JsonArray lyrics = new JsonArray();
                if (track.has("lyrics")) {
                    JsonObject l = new JsonObject();
                    l.addProperty("id", id);
                    l.addProperty("lyrics", str(track, "lyrics").replace("<br>", "\n"));
                    lyrics.add(l);
                }
                c.add("lyrics", lyrics);
                return new JsonObject();
            }
            case "search.Search":
            case "search.Suggest": {
                String text = p.getOrDefault("text", "").toLowerCase(Locale.ROOT).trim();
                String category = p.get("category");
                boolean suggest = method.equals("search.Suggest");
                int limit = suggest ? 3 : integer(p, "limit", 30);
                int offset = suggest ? 0 : integer(p, "offset", 0);
                JsonObject r = new JsonObject();
                searchIn(r, c, "album", "albumIds", "albumsCount", albums, "name", text, category, limit, offset);
                searchIn(r, c, "people", "peopleIds", "peoplesCount", people, "name", text, category, limit, offset);
                searchIn(r, c, "track", "trackIds", "tracksCount", tracks, "name", text, category, limit, offset);
                if (!suggest) searchIn(r, c, "selection", "selectionIds", "selectionCount", selections, "title", text, category, limit, offset);
                return r;
            }
            // ------------------------------------------------ legacy: the user's collection
            case "collection.Get": {
                Account a = requireAccount(account);
                JsonObject r = new JsonObject();
                r.addProperty("playlistTracksId", a.id * 10 + 1);
                r.addProperty("playlistAlbumsId", a.id * 10 + 2);
                r.addProperty("playlistCollectionsId", a.id * 10 + 3);
                r.addProperty("playlistPeoplesId", a.id * 10 + 4);
                for (int id : a.likes.get("track")) addTrack(c, id);
                for (int id : a.likes.get("album")) addAlbum(c, id, false);
                for (int id : a.likes.get("collection")) addSelection(c, id, false);
                for (int id : a.likes.get("people")) addPeople(c, id);
                r.add("trackIds", array(a.likes.get("track")));
                r.add("albumIds", array(a.likes.get("album")));
                r.add("selectionIds", array(a.likes.get("collection")));
                r.add("peopleIds", array(a.likes.get("people")));
                return r;
            }
            case "collection.Like":
            case "collection.Unlike": {
                Account a = requireAccount(account);
                LinkedHashSet<Integer> set = a.likes.get(p.getOrDefault("type", ""));
                if (set == null) throw new Failure(ERROR_NOT_FOUND, "Unknown type");
                for (int id : csv(p.get("ids"))) {
                    if (method.endsWith("Unlike")) set.remove(id);
                    else set.add(id);
                }
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "playlist.GetList": {
                Account a = requireAccount(account);
                List<Integer> ids = new ArrayList<>();
                for (PlaylistState pl : playlists.values()) {
                    if (pl.ownerId == a.id) {
                        ids.add(pl.id);
                        addPlaylist(c, pl);
                    }
                }
                JsonObject r = new JsonObject();
                r.add("playlistIds", array(ids));
                return r;
            }
            case "playlist.GetWithTracks":
            case "playlist.GetTracks": {
                PlaylistState pl = playlists.get(integer(p, "playlistId", -1));
                if (pl == null) throw new Failure(ERROR_PLAYLIST_NOT_FOUND, "Playlist not found");
                if (!pl.isPublic && (account == null || account.id != pl.ownerId)) {
                    throw new Failure(ERROR_PLAYLIST_IS_NOT_AVAILABLE_TO_USER, "Playlist is closed");
                }
                addPlaylist(c, pl);
                for (int id : pl.trackIds) addTrack(c, id);
                JsonObject r = new JsonObject();
                r.addProperty("playlistId", pl.id);
                r.add("trackIds", array(pl.trackIds));
                return r;
            }
            case "playlist.Create": {
                Account a = requireAccount(account);
                String name = p.getOrDefault("name", "").trim();
                if (name.isEmpty()) throw new Failure(ERROR_PLAYLIST_NAME_NOT_SPECIFIED, "Name is empty");
                if (name.length() > 100) throw new Failure(ERROR_CANNOT_CREATE_PLAYLIST, "Name is too long");
                for (PlaylistState pl : playlists.values()) {
                    if (pl.ownerId == a.id && pl.title.equalsIgnoreCase(name)) {
                        throw new Failure(ERROR_PLAYLIST_ALREADY_EXISTS, "Playlist already exists");
                    }
                }
                PlaylistState pl = new PlaylistState(nextPlaylistId++, a.id, name, "1".equals(p.get("public")));
                playlists.put(pl.id, pl);
                addPlaylist(c, pl);
                JsonObject r = new JsonObject();
                r.addProperty("playlistId", pl.id);
                return r;
            }
            case "playlist.AddTracks": {
                PlaylistState pl = ownPlaylist(account, p);
                List<Integer> failed = new ArrayList<>();
                for (int id : csv(p.get("trackIds"))) {
                    if (!tracks.containsKey(id)) failed.add(id);
                    else if (!pl.trackIds.contains(id)) pl.trackIds.add(id);
                }
                JsonObject r = new JsonObject();
                r.add("failedIds", array(failed));
                return r;
            }
            case "playlist.RemoveTrack": {
                PlaylistState pl = ownPlaylist(account, p);
                pl.trackIds.remove(Integer.valueOf(integer(p, "trackId", -1)));
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "playlist.Edit": {
                PlaylistState pl = ownPlaylist(account, p);
                String name = p.getOrDefault("name", "").trim();
                if (name.isEmpty()) throw new Failure(ERROR_PLAYLIST_NAME_NOT_SPECIFIED, "Name is empty");
                pl.title = name;
                if (p.containsKey("public")) pl.isPublic = "1".equals(p.get("public"));
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "playlist.SetPublic": {
                PlaylistState pl = ownPlaylist(account, p);
                pl.isPublic = "1".equals(p.get("public"));
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "playlist.Delete": {
                PlaylistState pl = ownPlaylist(account, p);
                playlists.remove(pl.id);
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "user.GetPreferences": {
                Account a = requireAccount(account);
                JsonObject r = new JsonObject();
                r.add("peopleIds", array(a.preferredPeople));
                r.add("genreIds", array(a.preferredGenres));
                return r;
            }
            case "user.SetPreferences": {
                Account a = requireAccount(account);
                a.preferredPeople.clear();
                a.preferredPeople.addAll(csv(p.get("peopleIds")));
                a.preferredGenres.clear();
                a.preferredGenres.addAll(csv(p.get("genreIds")));
                return result(new com.google.gson.JsonPrimitive(true));
            }
            // ------------------------------------------------ legacy: account, subscription, statistics
            case "subscription.GetStatus": {
                Account a = requireAccount(account);
                c.add("subscriptionTypes", subscriptionTypes);
                addUser(c, a);
                JsonObject r = new JsonObject();
                r.add("status", statusJson(a));
                JsonArray methods = new JsonArray();
                methods.add("day");
                methods.add("month");
                r.add("paymentMethods", methods);
                return r;
            }
            case "subscription.Suspend": {
                Account a = requireAccount(account);
                if (a.subStatus == 1 || a.subStatus == 2) a.subStatus = 3;
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "auth.SendPassword": {
                String phone = normalizePhone(p.get("phone"));
                if (phone.isEmpty()) throw new Failure(ERROR_MESSAGE, "Введите номер телефона");
                if (phone.length() < 9) throw new Failure(ERROR_MESSAGE, "Неверный номер телефона");
                smsCodes.put(phone, String.format(Locale.ROOT, "%04d", random.nextInt(10000)));
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "auth.Authorize": {
                String phone = normalizePhone(p.get("phone"));
                if (phone.isEmpty()) throw new Failure(ERROR_MESSAGE, "Введите номер телефона");
                String code = smsCodes.get(phone);
                if (code == null || !code.equals(p.get("password"))) throw new Failure(ERROR_MESSAGE, "Неверный код");
                smsCodes.remove(phone);
                Account a = accountsByPhone.computeIfAbsent(phone, k -> new Account(nextAccountId++, k));
                String token = newToken();
                accountsByToken.put(token, a);
                c.add("subscriptionTypes", subscriptionTypes);
                addUser(c, a);
                JsonObject r = new JsonObject();
                r.addProperty("userId", a.id);
                r.addProperty("phone", a.phone);
                r.addProperty("token", token);
                r.add("status", statusJson(a));
                JsonArray methods = new JsonArray();
                methods.add("day");
                methods.add("month");
                r.add("paymentMethods", methods);
                return r;
            }
            case "subscription.Change": {
                Account a = requireAccount(account);
                String subtype = p.getOrDefault("subtype", "");
                boolean known = false;
                for (JsonElement e : subscriptionTypes) {
                    if (subtype.equals(e.getAsJsonObject().get("subtype").getAsString())) known = true;
                }
                if (!known) throw new Failure(ERROR_MESSAGE, "Unknown subscription " + subtype);
                if (a.subStatus != 1) throw new Failure(ERROR_MESSAGE, "No active subscription to change");
                a.subtype = subtype;
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "bonus.GetStatus": {
                Account a = requireAccount(account);
                JsonObject r = new JsonObject();
                r.addProperty("state", a.bonusState);
                r.addProperty("daysLeft", a.bonusDaysLeft);
                return r;
            }
            case "bonus.Activate": {
                Account a = requireAccount(account);
                if (a.bonusState.equals("active") || a.bonusState.equals("pending"))
                    throw new Failure(ERROR_BONUS_ALREADY_ACTIVATED, "Bonus already activated");
                if (!a.bonusState.equals("available")) throw new Failure(ERROR_BONUS_IS_NOT_AVAILABLE, "Bonus not available");
                if (a.bonusNoMoney) throw new Failure(ERROR_BONUS_NO_MONEY, "Not enough money");
                a.bonusState = "active";
                a.bonusDaysLeft = 30;
                JsonObject r = new JsonObject();
                r.addProperty("state", a.bonusState);
                r.addProperty("daysLeft", a.bonusDaysLeft);
                return r;
            }
            case "auth.GetMsisdnHash": {
                JsonObject r = new JsonObject();
                r.addProperty("hash", lineHash);
                return r;
            }
            case "auth.CheckMsisdnHash": {
                JsonObject r = new JsonObject();
                String phone = msisdnHashes.get(p.getOrDefault("hash", ""));
                r.addProperty("isValid", phone != null);
                Account a = phone == null ? null : accountsByPhone.get(phone);
                if (a != null) {
                    c.add("subscriptionTypes", subscriptionTypes);
                    addUser(c, a);
                    r.addProperty("userId", a.id);
                    r.addProperty("phone", a.phone);
                    r.add("status", statusJson(a));
                    JsonArray methods = new JsonArray();
                    methods.add("day");
                    methods.add("month");
                    r.add("paymentMethods", methods);
                }
                return r;
            }
            case "auth.AuthorizeViaMsisdn": {
                String phone = msisdnHashes.get(p.getOrDefault("hash", ""));
                if (phone == null) throw new Failure(ERROR_USER_NOT_FOUND, "No user for this hash");
                Account a = accountsByPhone.computeIfAbsent(phone, k -> new Account(nextAccountId++, k));
                String token = newToken();
                accountsByToken.put(token, a);
                c.add("subscriptionTypes", subscriptionTypes);
                addUser(c, a);
                JsonObject r = new JsonObject();
                r.addProperty("userId", a.id);
                r.addProperty("phone", a.phone);
                r.addProperty("token", token);
                r.add("status", statusJson(a));
                return r;
            }
            case "stat.OfflineListening": {
                Account a = requireAccount(account);
                if (jsonBody != null) {
                    for (Map.Entry<String, JsonElement> e : jsonBody.entrySet()) {
                        int id = Integer.parseInt(e.getKey());
                        a.listens.merge(id, e.getValue().getAsInt(), Integer::sum);
                    }
                }
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "feedback.Send": {
                uploads.add(new Upload("feedback", new LinkedHashMap<>(p), p.getOrDefault("message", "").getBytes(StandardCharsets.UTF_8)));
                return result(new com.google.gson.JsonPrimitive(true));
            }
            case "stat.Traffic":
                uploads.add(new Upload("traffic", new LinkedHashMap<>(p), new byte[0]));
                return result(new com.google.gson.JsonPrimitive(true));
            case "device.Register":
            case "push.Open":
            case "stat.PlayDelay":
                return result(new com.google.gson.JsonPrimitive(true));
            default:
                throw new Failure(ERROR_NOT_FOUND, "Unknown method " + method);
        }
    }

    // ---------------------------------------------------------------- auth helpers

    /** The account of the request's token; a token the server never issued is refused. */
    private Account account(Map<String, String> p) throws Failure {
        String token = p.get("token");
        if (token == null || token.isEmpty()) return null;
        Account a = accountsByToken.get(token);
        if (a == null) throw new Failure(ERROR_NOT_AUTHORIZED, "Not authorized");
        return a;
    }

    private static Account requireAccount(Account a) throws Failure {
        if (a == null) throw new Failure(ERROR_NOT_AUTHORIZED, "Not authorized");
        return a;
    }

    private PlaylistState ownPlaylist(Account account, Map<String, String> p) throws Failure {
        Account a = requireAccount(account);
        PlaylistState pl = playlists.get(integer(p, "playlistId", -1));
        if (pl == null) throw new Failure(ERROR_PLAYLIST_NOT_FOUND, "Playlist not found");
        if (pl.ownerId != a.id) throw new Failure(ERROR_PLAYLIST_IS_NOT_AVAILABLE_TO_USER, "Not your playlist");
        return pl;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    private static String normalizePhone(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private static JsonObject statusJson(Account a) {
        JsonObject s = new JsonObject();
        s.addProperty("type", a.subType);
        s.addProperty("status", a.subStatus);
        s.addProperty("trial", 0);
        s.addProperty("subtype", a.subtype);
        return s;
    }

    // ---------------------------------------------------------------- collection builders

    private static JsonObject section(JsonObject c, String key) {
        if (!c.has(key)) c.add(key, new JsonObject());
        return c.getAsJsonObject(key);
    }

    private void addGenre(JsonObject c, int id) {
        JsonObject g = genres.get(id);
        if (g != null) section(c, "category").add(String.valueOf(id), g);
    }

    private void addPeople(JsonObject c, int id) {
        JsonObject pe = people.get(id);
        if (pe == null) return;
        List<Integer> trackIds = new ArrayList<>();
        int albumCount = 0;
        for (JsonObject a : albums.values()) if (ints(a.getAsJsonArray("peopleIds")).contains(id)) albumCount++;
        for (JsonObject t : tracks.values()) if (ints(t.getAsJsonArray("peopleIds")).contains(id)) trackIds.add(id(t));
        JsonObject o = new JsonObject();
        o.add("name", pe.get("name"));
        o.add("coverUrl", pe.get("cover"));
        o.add("description", pe.get("description"));
        o.addProperty("dir", "people-" + id);
        o.addProperty("productCount", albumCount);
        o.addProperty("productChildCount", trackIds.size());
        o.add("genreIds", pe.get("genreIds"));
        o.add("categoryIds", pe.get("genreIds"));
        section(c, "people").add(String.valueOf(id), o);
    }

    private void addAlbum(JsonObject c, int id, boolean withTracks) {
        JsonObject a = albums.get(id);
        if (a == null) return;
        JsonObject o = new JsonObject();
        o.add("name", a.get("name"));
        o.add("coverUrl", a.get("cover"));
        o.addProperty("state", 1);
        o.addProperty("dir", "album-" + id);
        o.add("trackIds", a.get("trackIds"));
        o.add("peopleIds", a.get("peopleIds"));
        for (int pe : ints(a.getAsJsonArray("peopleIds"))) addPeople(c, pe);
        section(c, "album").add(String.valueOf(id), o);
        if (withTracks) for (int t : ints(a.getAsJsonArray("trackIds"))) addTrack(c, t);
    }

    private void addTrack(JsonObject c, int id) {
        JsonObject t = tracks.get(id);
        if (t == null) return;
        int albumId = t.get("albumId").getAsInt();
        addAlbum(c, albumId, false);
        JsonObject o = new JsonObject();
        o.add("name", t.get("name"));
        o.add("duration", t.get("duration"));
        o.addProperty("parent", albumId);
        o.addProperty("hasLyrics", t.has("lyrics"));
        o.addProperty("state", 1);
        o.add("coverUrl", albums.get(albumId).get("cover"));
        o.add("peopleIds", t.get("peopleIds"));
        for (int pe : ints(t.getAsJsonArray("peopleIds"))) addPeople(c, pe);
        section(c, "track").add(String.valueOf(id), o);
    }

    private void addSelection(JsonObject c, int id, boolean withTracks) {
        JsonObject s = selections.get(id);
        if (s == null) return;
        JsonObject o = new JsonObject();
        copyTitles(s, o, "title");
        copyTitles(s, o, "subtitle");
        o.add("cover", s.get("cover"));
        o.add("selectionImages_square", s.get("cover"));
        o.add("selectionImages_wide", s.get("cover"));
        List<Integer> trackIds = ints(s.getAsJsonArray("trackIds"));
        int duration = 0;
        for (int t : trackIds) duration += tracks.get(t).get("duration").getAsInt();
        o.addProperty("trackCount", trackIds.size());
        o.addProperty("allTrackDuration", duration);
        o.add("sys_name", s.get("sys_name"));
        o.add("slug", s.get("sys_name"));
        o.addProperty("dir", "selection-" + id);
        section(c, "selection").add(String.valueOf(id), o);
        if (withTracks) for (int t : trackIds) addTrack(c, t);
    }

    private void addPlaylist(JsonObject c, PlaylistState pl) {
        JsonObject o = new JsonObject();
        o.addProperty("title", pl.title);
        o.addProperty("trackCount", pl.trackIds.size());
        int duration = 0;
        for (int t : pl.trackIds) duration += tracks.get(t).get("duration").getAsInt();
        o.addProperty("allTrackDuration", duration);
        o.addProperty("user", pl.ownerId);
        o.addProperty("public", pl.isPublic);
        section(c, "playlist").add(String.valueOf(pl.id), o);
    }

    private void addUser(JsonObject c, Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("phone", a.phone);
        o.addProperty("guid", a.guid);
        section(c, "user").add(String.valueOf(a.id), o);
    }

    /** Adds a showcase with its items; page > 0 keeps only that page of its items. */
    private void addShowcase(JsonObject c, JsonObject sc, int page) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id(sc));
        o.add("slug", sc.get("slug"));
        copyTitles(sc, o, "title");
        copyTitles(sc, o, "description");
        if (sc.has("categoryId")) o.add("categoryId", sc.get("categoryId"));
        int total = 0;
        for (String key : new String[]{"albumIds", "trackIds", "peopleIds", "selectionIds"}) {
            List<Integer> ids = sc.has(key) ? ints(sc.getAsJsonArray(key)) : new ArrayList<>();
            total = Math.max(total, ids.size());
            if (page > 0) ids = page(ids, page);
            o.add(key, array(ids));
            for (int id : ids) {
                switch (key) {
                    case "albumIds": addAlbum(c, id, true); break;
                    case "trackIds": addTrack(c, id); break;
                    case "peopleIds": addPeople(c, id); break;
                    default: addSelection(c, id, false);
                }
            }
        }
        o.addProperty("pages", pages(total));
        section(c, "showcase").add(String.valueOf(id(sc)), o);
    }

    private JsonObject listenShowcase(Account a) {
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(a.listens.entrySet());
        entries.sort((x, y) -> y.getValue() - x.getValue());
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : entries) if (tracks.containsKey(e.getKey())) ids.add(e.getKey());
        JsonObject sc = new JsonObject();
        sc.addProperty("id", LISTEN_SHOWCASE_ID);
        sc.addProperty("slug", "listen-tracks");
        sc.addProperty("title", "Вы слушали");
        sc.addProperty("en_title", "You listened");
        sc.add("trackIds", array(ids));
        return sc;
    }

    private void searchIn(JsonObject r, JsonObject c, String category, String idsKey, String countKey,
                          Map<Integer, JsonObject> items, String field, String text, String wanted, int limit, int offset) {
        List<Integer> found = new ArrayList<>();
        if (wanted == null || wanted.isEmpty() || wanted.equals(category)) {
            for (JsonObject item : items.values()) {
                if (!text.isEmpty() && str(item, field).toLowerCase(Locale.ROOT).contains(text)) found.add(id(item));
            }
        }
        List<Integer> slice = found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
        for (int id : slice) {
            switch (category) {
                case "album": addAlbum(c, id, false); break;
                case "people": addPeople(c, id); break;
                case "track": addTrack(c, id); break;
                default: addSelection(c, id, false);
            }
        }
        r.addProperty(countKey, found.size());
        r.add(idsKey, array(slice));
    }

    private String staticPage(String slug) throws Failure {
        if (slug == null || !staticContent.has(slug)) throw new Failure(ERROR_NOT_FOUND, "Page not found");
        return staticContent.get(slug).getAsString();
    }

    // ---------------------------------------------------------------- JSON helpers

    private static JsonObject error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    private static JsonObject result(JsonElement value) {
        JsonObject r = new JsonObject();
        r.add("result", value);
        return r;
    }

    private static void copyTitles(JsonObject from, JsonObject to, String key) {
        for (String prefix : new String[]{"", "kz_", "kk_", "en_"}) {
            if (from.has(prefix + key)) to.add(prefix + key, from.get(prefix + key));
        }
    }

    private static int id(JsonElement e) {
        return e.getAsJsonObject().get("id").getAsInt();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static List<Integer> ints(JsonArray array) {
        List<Integer> ids = new ArrayList<>();
        if (array != null) for (JsonElement e : array) ids.add(e.getAsInt());
        return ids;
    }

    private static JsonArray array(Collection<Integer> ids) {
        JsonArray a = new JsonArray();
        for (Integer id : ids) a.add(id);
        return a;
    }

    private static List<Integer> csv(String value) {
        List<Integer> ids = new ArrayList<>();
        if (value == null) return ids;
        for (String part : value.split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return ids;
    }

    private static int integer(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static <T> List<T> page(List<T> items, int page) {
        int from = Math.min((page - 1) * PAGE_SIZE, items.size());
        return new ArrayList<>(items.subList(from, Math.min(from + PAGE_SIZE, items.size())));
    }

    private static int pages(int total) {
        return Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---------------------------------------------------------------- media made in code

    private int audioSeconds(String path) {
        try {
            String name = path.substring(path.lastIndexOf('/') + 1).replace(".wav", "");
            JsonObject track = path.startsWith("audio/") ? tracks.get(Integer.parseInt(name)) : null;
            return track == null ? 2 : Math.max(1, Math.min(track.get("duration").getAsInt(), 10));
        } catch (Exception e) {
            return 2;
        }
    }

    /** A mono 8 kHz 8-bit WAV with a 440 Hz tone. */
    static byte[] wav(int seconds) {
        int rate = 8000, samples = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        writeAscii(out, "RIFF");
        writeIntLE(out, 36 + samples);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        writeIntLE(out, 16);
        writeShortLE(out, 1);      // PCM
        writeShortLE(out, 1);      // mono
        writeIntLE(out, rate);
        writeIntLE(out, rate);     // byte rate
        writeShortLE(out, 1);      // block align
        writeShortLE(out, 8);      // bits per sample
        writeAscii(out, "data");
        writeIntLE(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate)) & 0xff);
        }
        return out.toByteArray();
    }

    /** A 16x16 PNG in one colour taken from the path. */
    static byte[] png(String path) {
        int size = 16, rgb = path.hashCode() & 0xffffff;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) compressed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeIntBE(ihdr, size);
        writeIntBE(ihdr, size);
        ihdr.write(8);  // bit depth
        ihdr.write(2);  // truecolour
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        writeIntBE(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeIntBE(out, (int) crc.getValue());
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void writeIntLE(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 24) & 0xff);
    }

    private static void writeShortLE(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private static void writeIntBE(ByteArrayOutputStream out, int v) {
        out.write((v >> 24) & 0xff);
        out.write((v >> 16) & 0xff);
        out.write((v >> 8) & 0xff);
        out.write(v & 0xff);
    }
}
