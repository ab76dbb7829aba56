/*
 * Checks AppStorage's playlist and favourite bookkeeping, the m:ss timer format and the countdown
 * of AddsService. The count helper swaps ShadowLog's stream for a filter that notes which thread
 * writes each countdown line. It then starts the service, polls in real time until the service
 * stops itself, and restores the stream. It reports true only when such lines came from a thread
 * other than the test's.
 */
package com.solbevia.turki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final AppStorage storage = new AppStorage(Host.app());

    @Test
    public void clearingThePlaylistKeepsTheSongsAndFavourites() {
        assertNull(storage.loadData());
        // In fresh preferences the song list is null and the index falls back to -1.
        assertEquals(-1, storage.loadAudioIndex());
        ArrayList<Song> songs = new ArrayList<>();
        songs.add(new Song("A", "0:03", R.mipmap.ic_favorite_border, R.mipmap.song1, R.raw.song1, false));
        songs.add(new Song("B", "0:04", R.mipmap.ic_favorite_border, R.mipmap.song2, R.raw.song2, false));
        storage.saveData(songs);
        storage.storeCurrentAudioList(songs);
        storage.storeAudioIndex(1);
        storage.addToFavorite(songs.get(1));
        // Favouriting goes through the stored lists, so the playlist copy changes too, not only
        // the song list.
        assertTrue(storage.loadCurrentAudioList().get(1).isFavorite());

        storage.clearCachedAudioPlaylist();
        assertNull(storage.loadCurrentAudioList());
        assertEquals(-1, storage.loadAudioIndex());
        Song saved = storage.loadData().get(1);
        assertTrue(saved.isFavorite());
        assertEquals(R.mipmap.ic_favorite_filled, saved.getFavoriteImageId());
        // Only the song with B's audioId changed; A keeps its state.
        assertFalse(storage.loadData().get(0).isFavorite());
    }

    @Test
    public void timerFormat() {
        Utilities utilities = new Utilities();
        // 999 ms is truncated to 0 seconds; 3723000 ms is 1 h, 2 min and 3 s, so the hours are
        // shown.
        assertEquals("0:00", utilities.milliSecondsToTimer(999));
        assertEquals("1:05", utilities.milliSecondsToTimer(65000));
        assertEquals("1:02:03", utilities.milliSecondsToTimer(3723000));
    }

    /** Starts the service and waits for it to stop itself; true if it counted off the main thread. */
    private static boolean count(Intent intent) throws Exception {
        // The service may log from another thread while the test reads this list, so a thread-safe
        // list is used.
        List<Thread> counting = new CopyOnWriteArrayList<>();
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // Lines that contain " - " are taken as the service's countdown lines, and the
                // thread that wrote each one is recorded.
                if (line.contains(" - ")) counting.add(Thread.currentThread());
            }
        };
        AddsService service = Robolectric.buildService(AddsService.class, intent).create().startCommand(0, 1).get();
        // Polls up to 500 times with 10 ms sleeps, about five seconds of real time, for the
        // service to stop itself.
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        ShadowLog.stream = log;
        assertTrue(shadowOf(service).isStoppedBySelf());
        // A countdown that logged nothing, or logged from the test thread, gives false.
        return !counting.isEmpty() && !counting.contains(Thread.currentThread());
    }

    @Test
    public void addsServiceCountsTheGivenOrStoredSecondsDown() throws Exception {
        Intent intent = new Intent(Host.app(), AddsService.class);
        assertNotNull(Host.app().getPackageManager().resolveService(intent, 0));
        long start = SystemClock.uptimeMillis();
        storage.storeAddCounterSeconds(3);
        assertTrue(count(intent.putExtra("type", true)));
        assertEquals(0, storage.loadAddCounterSeconds());
        // Counting down from the stored 3 moves the Robolectric clock forward by exactly 4000 ms.
        assertEquals(4000, SystemClock.uptimeMillis() - start);

        start = SystemClock.uptimeMillis();
        storage.storeAddCounterSeconds(30);
        assertTrue(count(new Intent(intent).putExtra("type", false).putExtra("seconds", 1)));
        assertEquals(0, storage.loadAddCounterSeconds());
        // With type false, the seconds extra of 1 is used instead of the stored 30, the clock
        // moves 2000 ms, and the counter is still left at 0.
        assertEquals(2000, SystemClock.uptimeMillis() - start);
    }
}
