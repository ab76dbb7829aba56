package com.solbevia.turki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.solbevia.turki.Music.Song;
import com.solbevia.turki.Services.AddsService;
import com.solbevia.turki.Utils.AppStorage;
import com.solbevia.turki.Utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final AppStorage storage = new AppStorage(Host.app());

    @Test
    public void clearingThePlaylistKeepsTheSongsAndFavourites() {
        assertNull(storage.loadData());
        assertEquals(-1, storage.loadAudioIndex());
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(new Song("A", "0:03", R.mipmap.ic_favorite_border, R.mipmap.song1, R.raw.song1, false));
        songs.add(new Song("B", "0:04", R.mipmap.ic_favorite_border, R.mipmap.song2, R.raw.song2, false));
        storage.saveData(songs);
        storage.storeCurrentAudioList(songs);
        storage.storeAudioIndex(1);
        storage.addToFavorite(songs.get(1));
        assertTrue(storage.loadCurrentAudioList().get(1).isFavorite());

        storage.clearCachedAudioPlaylist();
        assertNull(storage.loadCurrentAudioList());
        assertEquals(-1, storage.loadAudioIndex());
        Song saved = storage.loadData().get(1);
        assertTrue(saved.isFavorite());
        assertEquals(R.mipmap.ic_favorite_filled, saved.getFavoriteImageId());
        assertFalse(storage.loadData().get(0).isFavorite());
    }

    @Test
    public void timerFormat() {
        Utilities utilities = new Utilities();
        assertEquals("0:00", utilities.milliSecondsToTimer(999));
        assertEquals("1:05", utilities.milliSecondsToTimer(65000));
        assertEquals("1:02:03", utilities.milliSecondsToTimer(3723000));
    }

    @Test
    public void addsServiceCountsTheGivenOrStoredSecondsDown() {
        Intent intent = new Intent(Host.app(), AddsService.class);
        assertNotNull(Host.app().getPackageManager().resolveService(intent, 0));
        long start = SystemClock.uptimeMillis();
        storage.storeAddCounterSeconds(3);
        Robolectric.buildService(AddsService.class, intent.putExtra("type", true)).create().startCommand(0, 1);
        assertEquals(0, storage.loadAddCounterSeconds());
        assertEquals(4000, SystemClock.uptimeMillis() - start);

        start = SystemClock.uptimeMillis();
        storage.storeAddCounterSeconds(30);
        Robolectric.buildService(AddsService.class, new Intent(intent).putExtra("type", false).putExtra("seconds", 1)).create().startCommand(0, 1);
        assertEquals(0, storage.loadAddCounterSeconds());
        assertEquals(2000, SystemClock.uptimeMillis() - start);
    }
}
