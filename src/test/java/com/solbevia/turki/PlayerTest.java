/*
 * Exercises the Player activity against a running PlayerService under Robolectric. Host taps a
 * song row, builds the Player from the resulting intent and starts the service it requested. The
 * static helpers read icons by the resource id they were created from, read labels, click a view
 * and advance the paused main looper by a given time, and PlayerServiceTest reuses them. The tests
 * cover the shown song and its progress, the transport controls, favourites, the ad countdown
 * across a recreation, a resume after the notification paused playback, and the cleanup when the
 * Player is left.
 */
package com.solbevia.turki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solbevia.turki.Services.PlayerService;
import com.solbevia.turki.Utils.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final AppStorage storage = new AppStorage(Host.app());

    static int image(ImageView view) {
        // Icons are compared by the resource id that the drawable was created from, not by their
        // pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String text(Player player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static void click(Player player, int id) {
        player.findViewById(id).performClick();
        Host.idle();
    }

    static void wait(int ms) {
        // The paused main looper advances by this time and runs every delayed task that falls due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void showsTheSongAndFollowsProgress() {
        Player player = Host.player(1).get();
        // peek leaves the intent queued, so Host.service() can still take it.
        assertEquals(PlayerService.class.getName(), shadowOf(Host.app()).peekNextStartedService().getComponent().getClassName());
        Host.service();
        assertEquals("Song 2", text(player, R.id.song_title));
        assertEquals(R.mipmap.song2, image(player.findViewById(R.id.song_icon)));
        assertEquals(R.mipmap.ic_favorite_border, image(player.findViewById(R.id.favorite_button)));
        wait(2600);
        assertEquals("0:02", text(player, R.id.songCurrentDurationLabel1));
        // At 2600 ms the label shows the whole seconds as 0:02, and the 20000 ms total formats as
        // 0:20.
        assertEquals("0:20", text(player, R.id.songTotalDurationLabel));
        assertEquals(Host.SONG_MS, ((SeekBar) player.findViewById(R.id.seekBar)).getMax());
    }

    @Test
    public void controlsReachTheService() {
        Player player = Host.player(0).get();
        Host.service();
        ImageView play = player.findViewById(R.id.play_pause_button);
        click(player, R.id.play_pause_button);
        assertEquals(R.mipmap.ic_play_song, image(play));
        click(player, R.id.play_pause_button);
        assertEquals(R.mipmap.ic_pause_song, image(play));

        click(player, R.id.prev_song);
        assertEquals("Song 3", text(player, R.id.song_title));
        click(player, R.id.next_song_but);
        assertEquals("Song 1", text(player, R.id.song_title));

        click(player, R.id.next_sec_but);
        wait(500);
        assertEquals("0:05", text(player, R.id.songCurrentDurationLabel1));
        click(player, R.id.prev_sec_but);
        wait(500);
        // Starting from about 0 ms, a forward step and 500 ms show 0:05; a back step and another
        // 500 ms give about 1000 ms, shown as 0:01.
        assertEquals("0:01", text(player, R.id.songCurrentDurationLabel1));

        SeekBar seekBar = player.findViewById(R.id.seekBar);
        seekBar.setProgress(12000);
        // setProgress called from code reports fromUser as false, so the callback is called by
        // hand with true to make the Player seek.
        player.onProgressChanged(seekBar, 12000, true);
        wait(500);
        assertEquals("0:12", text(player, R.id.songCurrentDurationLabel1));
    }

    @Test
    public void favouriteFromThePlayer() {
        Player player = Host.player(2).get();
        Host.service();
        ImageView heart = player.findViewById(R.id.favorite_button);
        click(player, R.id.favorite_button);
        assertEquals(R.mipmap.ic_favorite_filled, image(heart));
        assertTrue(storage.loadData().get(2).isFavorite());
        click(player, R.id.favorite_button);
        assertEquals(R.mipmap.ic_favorite_border, image(heart));
        assertFalse(storage.loadData().get(2).isFavorite());
    }

    @Test
    @Config(shadows = Host.CopyingContext.class)
    public void adCountdownPausesForTheInterstitialAndSurvivesRecreation() {
        ActivityController<Player> controller = Host.player(0);
        Host.service();
        List<Integer> actions = Host.record(App.BROADCAST_MEDIA_ACTION, Player.MEDIA_ACTION_EXTRA_KEY);
        wait(1000);
        assertEquals(69, storage.loadAddCounterSeconds());
        wait(69500);
        // Over the next 69.5 s, exactly these three action codes are broadcast, in this order, and
        // playback ends up shown as running again.
        assertEquals(Arrays.asList(2, 7, 1), actions);
        assertEquals(R.mipmap.ic_pause_song, image(controller.get().findViewById(R.id.play_pause_button)));
        // The stored countdown reads 70 once again.
        assertEquals(70, storage.loadAddCounterSeconds());

        // the play button's own ad, at its seventh tap, leaves one countdown running: no other
        // ad comes before it ends
        for (int i = 0; i < 7; i++) click(controller.get(), R.id.play_pause_button);
        wait(2000);
        // After seven taps plus two seconds, the recorded actions must match this exact sequence.
        assertEquals(Arrays.asList(2, 7, 1, 2, 1, 2, 1, 2, 1, 2, 7, 2), actions);
        actions.clear();
        wait(69000);
        // No further action is broadcast for 69 s, so only one countdown is running.
        assertTrue(actions.isEmpty());

        controller.recreate();
        wait(1000);
        int left = storage.loadAddCounterSeconds();
        wait(2000);
        // After recreation the countdown still drops by one per second, so the value is not reset.
        assertEquals(left - 2, storage.loadAddCounterSeconds());
    }

    @Test
    public void tellsTheServiceWhenShownAgain() throws Exception {
        ActivityController<Player> controller = Host.player(0);
        ServiceController<PlayerService> service = Host.service();
        // The Player is stopped, so the pause sent from the notification happens while it is not
        // visible.
        controller.pause().stop();
        Host.idle();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        notification.actions[2].actionIntent.send();
        Host.idle();
        controller.restart().resume();
        wait(500);
        ImageView play = controller.get().findViewById(R.id.play_pause_button);
        // On resume the Player shows the service's paused state rather than the state it had when
        // it stopped.
        assertEquals(R.mipmap.ic_play_song, image(play));
        click(controller.get(), R.id.play_pause_button);
        assertEquals(R.mipmap.ic_pause_song, image(play));
    }

    @Test
    public void leavingStopsTheServiceAndClearsThePlaylist() {
        ActivityController<Player> controller = Host.player(0);
        ServiceController<PlayerService> service = Host.service();
        click(controller.get(), R.id.button_back);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // Destroying the Player after the back button stops PlayerService.
        assertEquals(PlayerService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(storage.loadCurrentAudioList());
        // The playlist is cleared, while the saved song list keeps all three songs.
        assertEquals(3, storage.loadData().size());
        for (ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers()) {
            // No receiver from the app's package stays registered after cleanup.
            assertFalse(wrapper.broadcastReceiver.getClass().getName().startsWith("com.solbevia.turki"));
        }
    }
}
