/*
 * Starts the player through Home, then starts PlayerService from the intent the Player sent, and
 * checks the service through its foreground notification, its broadcasts, the Player's play icon
 * and storage. The helpers fire the notification's action PendingIntents, read the notification
 * title and drive the audio-focus listener that the service registered. The tests cover automatic
 * advance, wrap-around at both ends of the playlist, and pauses and resumes caused by focus
 * changes, headset and noisy-audio broadcasts and call states. They also check the release that
 * follows a permanent loss of focus.
 */
package com.solbevia.turki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.solbevia.turki.Services.PlayerService;
import com.solbevia.turki.Utils.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final AppStorage storage = new AppStorage(Host.app());
    private Player player;
    private ServiceController<PlayerService> service;

    private void start(int pos) {
        // The Player must come first: Host.service() starts the service from the intent the Player
        // queued.
        player = Host.player(pos).get();
        service = Host.service();
    }

    private Notification notification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    /** Sends the notification's action i: previous, seek back, play/pause, seek forward, next. */
    private void action(int i) throws Exception {
        // The action's PendingIntent is fired directly, as a tap on the notification button would.
        notification().actions[i].actionIntent.send();
        Host.idle();
    }

    private String title() {
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    /** Whether the Player shows playback running, after the service's next tick. */
    private boolean playing() {
        // The looper advances 500 ms so that the service's next update reaches the Player's icon.
        PlayerTest.wait(500);
        return PlayerTest.image((ImageView) player.findViewById(R.id.play_pause_button)) == R.mipmap.ic_pause_song;
    }

    private void focus(int change) {
        // The listener from the service's latest focus request is called directly, standing in for
        // the system.
        shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        Host.idle();
    }

    @Test
    public void playsTheStoredSongBroadcastsAndMovesOn() throws Exception {
        List<Integer> buffering = Host.record(App.BROADCAST_BUFFER, PlayerService.BUFFER_STATE_EXTRA_KEY);
        start(1);
        // The recorded buffer-state extras must arrive in exactly this order, and all of them
        // before playback.
        assertEquals(Arrays.asList(1, 1, 0), buffering);
        assertEquals("Song 2", title());
        assertEquals(5, notification().actions.length);
        assertTrue(playing());

        // The media info that Host sets makes each song SONG_MS long, so waiting that long ends
        // Song 2; Song 3 then plays and index 2 is stored.
        PlayerTest.wait(Host.SONG_MS);
        assertEquals("Song 3", title());
        assertEquals(2, storage.loadAudioIndex());

        action(2);
        assertEquals("play", notification().actions[2].title);
        action(2);
        assertEquals("pause", notification().actions[2].title);
        action(4);
        // Next from the last song wraps to the first, and previous from the first wraps back to
        // the last.
        assertEquals("Song 1", title());
        action(0);
        assertEquals("Song 3", title());
    }

    @Test
    public void seekFallsBackToPreviousAndNextNearTheEnds() throws Exception {
        start(0);
        action(1);
        // Seeking back at the very start of Song 1 goes to the previous song, wrapping to Song 3.
        assertEquals("Song 3", title());
        PlayerTest.wait(Host.SONG_MS - 4000);
        // Four seconds before the end of Song 3, seeking forward moves to the next song, which
        // wraps to Song 1.
        action(3);
        assertEquals("Song 1", title());
    }

    @Test
    public void interruptionsPauseAndResume() throws Exception {
        start(0);
        // no play action is recorded yet: focus coming back still resumes
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());

        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The headset is plugged and then unplugged, and only the unplug is expected to pause.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idle();
        assertFalse(playing());
        action(2);
        assertTrue(playing());

        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(playing());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Ringing pauses playback and the idle state resumes it.
        assertTrue(playing());

        // after becoming noisy, the player's play button resumes
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        assertFalse(playing());
        PlayerTest.click(player, R.id.play_pause_button);
        assertTrue(playing());

        // a call does not undo the user's pause
        action(2);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(playing());
    }

    @Test
    public void permanentFocusLossReleasesAndClosesThePlayer() throws Exception {
        start(0);
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(player.isFinishing());
        // The status is stored before the service stops itself.
        assertEquals(App.MEDIA_NULL_LOSS_FOCUS, storage.loadMediaStatus());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        action(2);
        // After the release, this action asserts nothing, so the test needs only that it does not
        // throw.
        PlayerTest.wait(1000);

        start(0);
        // A fresh start after the loss stores the playing status again.
        assertEquals(App.MEDIA_PLAYING, storage.loadMediaStatus());
    }
}
