/*
 * Base RecyclerView holder for one track row. Subclasses draw the track through the four update
 * hooks, and the shared Callback lets a row ask its owner to play a track.
 */
package com.garvotix.music.core.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.garvotix.music.core.data.legacy.entity.Track;

public abstract class BaseTrackHolder extends RecyclerView.ViewHolder {

    Callback callback;
    protected Track track;

    public interface Callback {
        void playTrack(Track track);
    }

    public abstract void updateData();
    public abstract void updateDownload();
    public abstract void updateCanPlay();
    public abstract void updateLike(boolean remember);

    public BaseTrackHolder(final View itemView, Callback callback) {
        super(itemView);
        this.callback  = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The track is stored before updateData and updateDownload run, so both hooks can read it.
     * Like and can-play state are not refreshed here.
     */
    public void setTrack(Track track) {
        this.track = track;
        updateData();
        updateDownload();
    }
}
