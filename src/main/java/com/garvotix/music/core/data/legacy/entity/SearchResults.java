/*
 * Holds search hits split into albums, people, tracks and selections, plus a parallel set of lists
 * and counters for the empty-search case and a list of album tracks. add folds another result into
 * this one, so several partial responses can be accumulated into a single instance.
 */
package com.garvotix.music.core.data.legacy.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResults implements Serializable {
    public int albumsCount;
    public int peoplesCount;
    public int tracksCount;
    public int selectionCount;
    public final ArrayList<Album> albums = new ArrayList<>();
    public final ArrayList<People> peoples = new ArrayList<>();
    public final ArrayList<Track> tracks = new ArrayList<>();
    public final ArrayList<Selection> selections = new ArrayList<>();
    public int emptySearchAlbumsCount;
    public int emptySearchPeoplesCount;
    public int emptySearchTracksCount;
    public int emptySearchSelectionEmptyCount;
    public final ArrayList<Album> emptySearchAlbums = new ArrayList<>();
    public final ArrayList<People> emptySearchPeoples = new ArrayList<>();
    public final ArrayList<Track> emptySearchTracks = new ArrayList<>();
    public final ArrayList<Selection> emptySearchSelections = new ArrayList<>();
    public ArrayList<Track> albumTracks = new ArrayList<>();

    /**
     * A null argument is ignored. Lists are appended without removing duplicates, and counters are
     * summed independently of list sizes. For example, tracksCount 20 plus 15 gives 35 even if the
     * two track lists overlap.
     */
    public void add(SearchResults results) {
        if (results == null) return;
        albums.addAll(results.albums);
        peoples.addAll(results.peoples);
        tracks.addAll(results.tracks);
        selections.addAll(results.selections);

        emptySearchAlbums.addAll(results.emptySearchAlbums);
        emptySearchPeoples.addAll(results.emptySearchPeoples);
        emptySearchTracks.addAll(results.emptySearchTracks);
        emptySearchSelections.addAll(results.emptySearchSelections);

        albumTracks.addAll(results.albumTracks);

        tracksCount+=results.tracksCount;
        albumsCount+=results.albumsCount;
        peoplesCount+=results.peoplesCount;
        selectionCount+=results.selectionCount;

        emptySearchTracksCount+=results.emptySearchTracksCount;
        emptySearchAlbumsCount+=results.emptySearchAlbumsCount;
        emptySearchPeoplesCount+=results.emptySearchPeoplesCount;
        emptySearchSelectionEmptyCount+=results.emptySearchSelectionEmptyCount;
    }
}
