/*
 * Holds one track's data for the song list: its name, duration text, image and audio resource ids,
 * and a favorite flag with the icon that goes with it. Being Serializable lets a whole list of
 * songs be written and read back with Java serialization.
 */
package com.solbevia.turki.Music;

import java.io.Serializable;

public class Song implements Serializable {
    private String songName;
    /**
     * Kept as display text that a row shows as-is; nothing here parses it.
     */
    private String songDuration;
    /**
     * Icon shown on a song row's favorite button. It is a field of its own, set along with
     * isFavorite where a row or the store flips the flag.
     */
    private int favoriteImageId;
    /**
     * Image resource id; when the fragment builds the list and an entry is missing, it falls back
     * to R.mipmap.player0.
     */
    private int songImageId;


    /**
     * Raw audio resource id, 0 when the raws array has no entry, and the key used to remove a song
     * from favorites.
     */
    private int audioId;

    /**
     * The initializer is always overwritten by the constructor.
     */
    private boolean isFavorite = false;

    public Song(String songName, String songDuration, int favoriteImageId, int songImageId, int audioId, boolean isFavorite) {
        this.songName = songName;
        this.songDuration = songDuration;
        this.favoriteImageId = favoriteImageId;
        this.songImageId = songImageId;
        this.audioId = audioId;
        this.isFavorite = isFavorite;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSongDuration() {
        return songDuration;
    }

    public void setSongDuration(String songDuration) {
        this.songDuration = songDuration;
    }

    public int getFavoriteImageId() {
        return favoriteImageId;
    }

    public void setFavoriteImageId(int favoriteImageId) {
        this.favoriteImageId = favoriteImageId;
    }

    public int getSongImageId() {
        return songImageId;
    }

    public void setSongImageId(int songImageId) {
        this.songImageId = songImageId;
    }

    public int getAudioId() {
        return audioId;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Does not touch favoriteImageId, so callers set both or the row icon falls out of step.
     */
    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }
}
