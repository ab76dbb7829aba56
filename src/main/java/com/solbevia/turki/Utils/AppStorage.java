/*
 * Persists the app's song list, the player's current playlist with its index, and a few integer
 * counters in one private SharedPreferences file. Each song list is turned into bytes by Java
 * serialization and kept as a Base64 string under its key. Loading reverses this, and gives null
 * both when the key is absent and when the bytes cannot be read back. A favourite change loads,
 * edits and re-stores each of the two lists in turn. Writes go through apply(), so the in-memory
 * preferences change at once and the disk write is queued.
 */
package com.solbevia.turki.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.solbevia.turki.Music.Song;
import com.solbevia.turki.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The app's persistent store, kept in its SharedPreferences. Song lists are stored through Java
 * serialization, as Base64 text.
 */
public class AppStorage {
    private static final String STORAGE = "com.solbevia.turki.STORAGE";
    private static final String SONG_LIST = "songList";
    private static final String AUDIO_LIST = "audioList";
    private static final String AUDIO_INDEX = "audioIndex";
    private static final String ADD_COUNTER_SECONDS = "addCounterSeconds";
    private static final String NUMBER_OF_CLICKS = "numberOfClicks";
    private static final String MEDIA_STATUS = "mediaStatus";

    private SharedPreferences preferences;

    public AppStorage(Context context) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    /**
     * The app's song list, null while none was saved.
     */
    public void saveData(ArrayList<Song> songs) {
        storeList(SONG_LIST, songs);
    }

    public ArrayList<Song> loadData() {
        return loadList(SONG_LIST);
    }

    public void addToFavorite(Song song) {
        // Only the audioId is used, so the passed object itself is left unchanged and every stored
        // song with that id is marked.
        setFavorite(song.getAudioId(), true);
    }

    public void removeFavorite(int audioId) {
        setFavorite(audioId, false);
    }

    /**
     * Marks the song with this audioId in the song list and in the playlist, so that both show it
     * when they are read again.
     */
    private void setFavorite(int audioId, boolean favorite) {
        // The song list and the playlist are separate serialized copies, so a change to one never
        // reaches the other by itself; both must be edited.
        for (String key : new String[]{SONG_LIST, AUDIO_LIST}) {
            ArrayList<Song> songs = loadList(key);
            // A list that was never stored, or cannot be read, is skipped rather than created.
            if (songs == null) continue;
            for (Song s : songs) {
                // Matching is by audioId, so duplicate entries with the same id all change
                // together.
                if (s.getAudioId() == audioId) {
                    s.setFavorite(favorite);
                    s.setFavoriteImageId(favorite ? R.mipmap.ic_favorite_filled : R.mipmap.ic_favorite_border);
                }
            }
            // The list is written back even when no song matched, which rewrites the same data.
            storeList(key, songs);
        }
    }

    /**
     * The playlist that the player plays, and the index in it; -1 while no index is stored.
     */
    public void storeCurrentAudioList(ArrayList<Song> songs) {
        storeList(AUDIO_LIST, songs);
    }

    public ArrayList<Song> loadCurrentAudioList() {
        return loadList(AUDIO_LIST);
    }

    public void storeAudioIndex(int index) {
        preferences.edit().putInt(AUDIO_INDEX, index).apply();
    }

    public int loadAudioIndex() {
        return preferences.getInt(AUDIO_INDEX, -1);
    }

    /**
     * Both keys are removed in one edit, so a playlist is never left without its index or the
     * reverse; the song list and its favourites stay.
     */
    public void clearCachedAudioPlaylist() {
        preferences.edit().remove(AUDIO_LIST).remove(AUDIO_INDEX).apply();
    }

    public void storeAddCounterSeconds(int seconds) {
        preferences.edit().putInt(ADD_COUNTER_SECONDS, seconds).apply();
    }

    public int loadAddCounterSeconds() {
        // Counters that were never stored read as 0, while the audio index reads as -1.
        return preferences.getInt(ADD_COUNTER_SECONDS, 0);
    }

    public void storeNumberOfClicks(int clicks) {
        preferences.edit().putInt(NUMBER_OF_CLICKS, clicks).apply();
    }

    public int loadNumberOfClicks() {
        return preferences.getInt(NUMBER_OF_CLICKS, 0);
    }

    public void storeMediaStatus(int status) {
        preferences.edit().putInt(MEDIA_STATUS, status).apply();
    }

    public int loadMediaStatus() {
        return preferences.getInt(MEDIA_STATUS, 0);
    }

    private void storeList(String key, ArrayList<Song> songs) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(songs);
            // Closing flushes the object stream's buffer into the byte array; calling toByteArray
            // before this could return incomplete data.
            out.close();
            // NO_WRAP keeps the text on one line, and loadList decodes with the same flag.
            preferences.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
        } catch (IOException e) {
            // If writing fails, the error is printed and the value stored earlier under the key
            // stays as it was.
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList<Song> loadList(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            // The cast checks only that the object is an ArrayList; the element types are not
            // checked here.
            return (ArrayList<Song>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
