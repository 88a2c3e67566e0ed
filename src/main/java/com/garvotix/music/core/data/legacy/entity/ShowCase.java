/*
 * Describes a showcase section identified by id and slug, holding selections, albums, people,
 * tracks, maps from integer keys to integer lists, and localized titles and descriptions. getTitle
 * picks a title by app language. merge and mergeUnique fold another chunk of the same section
 * (same id and slug) into this one, the second skipping list items already present. isEmpty and
 * hashCode are computed from this content.
 */
package com.garvotix.music.core.data.legacy.entity;

import com.garvotix.music.core.util.Locale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowCase implements IId {
    public static final String SLUG_POPULAR_ALBUMS = "popular-albums";
    public static final String SLUG_MAYBE_LIKE_IT = "maybe-like-it";
    public static final String SLUG_NOW_LISTENING = "now-listening";
    public static final String SLUG_GENRE_NEW_TRACKS = "genre-new-tracks";
    public static final String SLUG_GENRE_SELECTED = "selected-genre";
    public static final String SLUG_LISTEN_TRACKS = "listen-tracks";
    public static final String SLUG_SELECTIONS = "selections";
    public static final String SLUG_TOP_SEARCH_TRACKS = "top-search-tracks";
    public static final String SLUG_TOP_SEARCH_ALBUMS = "top-search-albums";
    public static final String SLUG_TOP_SEARCH_ARTISTS = "top-search-artists";
    /**
     * Collects all ten slug constants.
     */
    public static final String[] SLUGS = new String[] {
            SLUG_POPULAR_ALBUMS,
            SLUG_MAYBE_LIKE_IT,
            SLUG_NOW_LISTENING,
            SLUG_GENRE_NEW_TRACKS,
            SLUG_GENRE_SELECTED,
            SLUG_LISTEN_TRACKS,
            SLUG_SELECTIONS,
            SLUG_TOP_SEARCH_TRACKS,
            SLUG_TOP_SEARCH_ALBUMS,
            SLUG_TOP_SEARCH_ARTISTS,
    };

    public int id;
    public int pages;
    public int categoryId;
    public String slug;

    public final ArrayList<Selection> selections = new ArrayList<>();
    public final ArrayList<Album> albums = new ArrayList<>();
    public final ArrayList<People> peoples = new ArrayList<>();
    public final ArrayList<Track> tracks = new ArrayList<>();
    public final HashMap<Integer, List<Integer>> tracksForPeople = new HashMap<>();
    public final HashMap<Integer, List<Integer>> tracksForAlbums = new HashMap<>();
    public final HashMap<Integer, List<Integer>> genresForPeoples = new HashMap<>();
    public final HashMap<String, String> titles = new HashMap<>();
    public final HashMap<String, String> descriptions = new HashMap<>();

    @Override
    public int getId() {
        return id;
    }

    /**
     * An empty map returns slug. Kazakh tries "kk" then "kz". Uzbek, Tajik and Ukrainian try the
     * current code, then "kk", then "kz". Other languages try only the current code.
     */
    public String getTitle() {
        if (titles.size() == 0) {
            return slug;
        } else {
            String title = null;
            final Locale.Language lang = Locale.INSTANCE.getCurrent();
            if (lang == Locale.Language.KAZAKH) {
                title = titles.get("kk");
                if (title == null || title.isEmpty()) {
                    title = titles.get("kz");
                }
            } else if (lang == Locale.Language.UZBEK || lang == Locale.Language.TAJIK ||
                    lang == Locale.Language.UKRAINIAN) {
                title = titles.get(Locale.INSTANCE.getCurrentCode());
                if (title == null || title.isEmpty()) {
                    title = titles.get("kk");
                }
                if (title == null || title.isEmpty()) {
                    title = titles.get("kz");
                }
            } else {
                title = titles.get(Locale.INSTANCE.getCurrentCode());
            }
            // Null and empty titles both fall back to the first value in HashMap iteration order,
            // which can itself be empty.
            if (title == null || title.length() == 0) {
                return titles.values().iterator().next();
            }
            return title;
        }
    }

    /**
     * Does nothing unless id and slug match, and slug on this instance must be non-null. Lists are
     * appended with duplicates kept. Map keys from the argument overwrite existing ones, so titles
     * {en:A} merged with {en:B} becomes {en:B}.
     */
    public void merge(ShowCase showCase) {
        if (id == showCase.id && slug.equals(showCase.slug)) {
            selections.addAll(showCase.selections);
            albums.addAll(showCase.albums);
            peoples.addAll(showCase.peoples);
            tracks.addAll(showCase.tracks);
            tracksForPeople.putAll(showCase.tracksForPeople);
            tracksForAlbums.putAll(showCase.tracksForAlbums);
            genresForPeoples.putAll(showCase.genresForPeoples);
            titles.putAll(showCase.titles);
            descriptions.putAll(showCase.descriptions);
        }
    }

    /**
     * Uses the same guard and the same map overwriting as merge, but each list gains only items
     * not already present.
     */
    public void mergeUnique(ShowCase showCase) {
        if (id == showCase.id && slug.equals(showCase.slug)) {
            mergeUniqueArrayList(selections, showCase.selections);
            mergeUniqueArrayList(albums, showCase.albums);
            mergeUniqueArrayList(peoples, showCase.peoples);
            mergeUniqueArrayList(tracks, showCase.tracks);
            tracksForPeople.putAll(showCase.tracksForPeople);
            tracksForAlbums.putAll(showCase.tracksForAlbums);
            genresForPeoples.putAll(showCase.genresForPeoples);
            titles.putAll(showCase.titles);
            descriptions.putAll(showCase.descriptions);
        }
    }

    /**
     * Copies the incoming items, removes any that equal an existing item, then appends the rest.
     * Duplicates inside listAdd itself survive: target [1] with add [1,2,2] becomes [1,2,2].
     */
    private static <T> void mergeUniqueArrayList(ArrayList<T> listTarget, ArrayList<T> listAdd) {
        ArrayList<T> uniqueItems = new ArrayList<>(listAdd);
        uniqueItems.removeAll(listTarget);
        listTarget.addAll(uniqueItems);
    }

    /**
     * titles are not checked, so a showcase holding only titles counts as empty.
     */
    public boolean isEmpty() {
        return selections.isEmpty() && albums.isEmpty() && peoples.isEmpty() && tracks.isEmpty() &&
                tracksForPeople.isEmpty() && tracksForAlbums.isEmpty() &&
                genresForPeoples.isEmpty() && descriptions.isEmpty();
    }

    @Override
    public int hashCode() {
        // Sums the hashes of all collections and the slug, so slug must be non-null.
        int hash = 0;
        hash += selections.hashCode();
        hash += albums.hashCode();
        hash += peoples.hashCode();
        hash += tracks.hashCode();
        hash += tracksForPeople.hashCode();
        hash += tracksForAlbums.hashCode();
        hash += genresForPeoples.hashCode();
        hash += titles.hashCode();
        hash += descriptions.hashCode();
        hash += slug.hashCode();
        // Packs the ints by shifting and OR-ing: id 1, pages 2, categoryId 3 gives 65536|512|3 =
        // 66051. Values above 255 share bits with the field above them.
        hash += id << 16 | pages << 8 | categoryId;
        return hash;
    }
}
