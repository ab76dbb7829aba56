package com.solbevia.turki;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.solbevia.turki.Services.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part in the tests: it builds the activities and services the app asks for.
 */
final class Host {
    static final int SONG_MS = 20000;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<Home> home() {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        idle();
        return home;
    }

    /** Taps row pos of the list and returns the intent of the activity the tap started. */
    static Intent tap(RecyclerView list, int pos) {
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens Home, taps row pos of the song list, opens the Player it asked for. */
    static ActivityController<Player> player(int pos) {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        Home home = home().get();
        return Robolectric.buildActivity(Player.class, tap(home.findViewById(R.id.songview), pos)).setup();
    }

    /** Starts the service the app asked for and lets it prepare its song. */
    static ServiceController<PlayerService> service() {
        Intent intent = shadowOf(app()).getNextStartedService();
        ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** Records the given int extra of every broadcast with this action. */
    static List<Integer> record(String action, String extra) {
        List<Integer> values = new ArrayList<>();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                values.add(intent.getIntExtra(extra, -1));
            }
        }, new IntentFilter(action));
        return values;
    }

    /**
     * Android copies a broadcast's intent when it is sent; Robolectric keeps the object, so an
     * intent that the app reuses would arrive with its last extras.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class CopyingContext extends ShadowContextImpl {
        @Implementation
        @Override
        public void sendBroadcast(Intent intent) {
            super.sendBroadcast(new Intent(intent));
        }
    }
}
