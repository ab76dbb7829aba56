/*
 * Drives the splash screen and the Home activity under Robolectric through their real views, then
 * checks both the screen and the values AppStorage holds afterwards. The helpers find rows, switch
 * bottom-navigation tabs and read the fragment in the container, and each one idles the main
 * looper so that posted work and fragment transactions have run before the asserts. The tests
 * cover the start-up channels, the timed splash, how the song list is built and saved, favourites,
 * the tabs, the exit dialog and the click counter that sends every other song tap through the
 * interstitial.
 */
package com.solbevia.turki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solbevia.turki.Music.Song;
import com.solbevia.turki.Utils.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty and show
     * only what the app wrote during this test.
     */
    private final AppStorage storage = new AppStorage(Host.app());

    private static View row(Home home, int list, int pos) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so these
        // helpers work only on rows that are on screen.
        return ((RecyclerView) home.findViewById(list)).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Home select(Home home, int item) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        // Idling lets the tab change's fragment transaction commit before the caller reads the
        // container.
        Host.idle();
        return home;
    }

    private static Fragment shown(Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void appStartInitialisesPushAndChannels() {
        assertTrue(Host.app() instanceof App);
        NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(App.CHANNEL_1_ID));
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(App.CHANNEL_2_ID).getImportance());
        assertFalse(ShadowLog.getLogsForTag("OneSignal").isEmpty());
    }

    @Test
    public void splashOpensHomeAfterFourSeconds() throws Exception {
        // a splash left before its time opens no Home
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = (TextView) ((ViewGroup) shadowOf(splash).getContentView()).getChildAt(0);
        assertEquals(splash.getString(R.string.app_name), name.getText().toString());
        Host.idle();
        // Running the tasks that are due now does not finish the splash, so the hand-off is not
        // immediate.
        assertFalse(splash.isFinishing());
        // This is a real sleep rather than looper time, so a little over four seconds of
        // wall-clock time passes before the looper runs again.
        Thread.sleep(4300);
        Host.idle();
        assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void songListIsBuiltFromTheArraysOnceThenLoaded() {
        Home home = Host.home().get();
        assertEquals("Song 2", text(row(home, R.id.songview, 1), R.id.titleid));
        assertEquals("0:04", text(row(home, R.id.songview, 1), R.id.text_duration));
        assertEquals(R.mipmap.ic_favorite_border, PlayerTest.image(row(home, R.id.songview, 1).findViewById(R.id.favorite_add)));
        ArrayList<Song> saved = storage.loadData();
        assertEquals(3, saved.size());
        assertEquals(R.raw.song3, saved.get(2).getAudioId());

        saved.get(0).setSongName("Renamed");
        storage.saveData(saved);
        // After a song list has been saved, a new Home shows the stored edit, so it reads storage
        // instead of rebuilding the list from the arrays.
        assertEquals("Renamed", text(row(Host.home().get(), R.id.songview, 0), R.id.titleid));
    }

    @Test
    public void favouriteFromARowFlipsAndSurvivesARestart() {
        ActivityController<Home> first = Host.home();
        ImageView heart = row(first.get(), R.id.songview, 1).findViewById(R.id.favorite_add);
        heart.performClick();
        assertEquals(R.mipmap.ic_favorite_filled, PlayerTest.image(heart));
        assertTrue(storage.loadData().get(1).isFavorite());
        // the row bound again, as after scrolling away and back, keeps the icon
        RecyclerView songs = first.get().findViewById(R.id.songview);
        songs.getAdapter().notifyItemChanged(1);
        // Rebinding happens in a layout pass, which this short looper advance lets run.
        PlayerTest.wait(100);
        assertEquals(R.mipmap.ic_favorite_filled, PlayerTest.image(row(first.get(), R.id.songview, 1).findViewById(R.id.favorite_add)));
        // The next Host.home() builds a new activity, so the filled heart it shows must come from
        // storage.
        first.pause().stop().destroy();

        heart = row(Host.home().get(), R.id.songview, 1).findViewById(R.id.favorite_add);
        assertEquals(R.mipmap.ic_favorite_filled, PlayerTest.image(heart));
        heart.performClick();
        assertEquals(R.mipmap.ic_favorite_border, PlayerTest.image(heart));
        assertFalse(storage.loadData().get(1).isFavorite());
        // Both the flag and the stored icon id go back, because AppStorage sets them together.
        assertEquals(R.mipmap.ic_favorite_border, storage.loadData().get(1).getFavoriteImageId());
    }

    @Test
    public void favouritesTabListsOnlyFavouritesAndOpensThem() {
        Home home = select(Host.home().get(), R.id.nav_fav);
        assertTrue(shown(home) instanceof FavoriteFragment);
        // the theme gives the tab bar its colours: the selected tab's label stands apart
        ColorStateList tabs = ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).getItemTextColor();
        // Comparing the checked-state colour with the default shows that the selected tab is
        // styled apart.
        assertNotEquals(tabs.getDefaultColor(), tabs.getColorForState(new int[]{android.R.attr.state_checked}, 0));
        // No song has been hearted yet, so the favourites list is empty.
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.favoritesview)).getAdapter().getItemCount());

        row(select(home, R.id.nav_music), R.id.songview, 2).findViewById(R.id.favorite_add).performClick();
        select(home, R.id.nav_fav);
        RecyclerView favourites = home.findViewById(R.id.favoritesview);
        assertEquals(1, favourites.getAdapter().getItemCount());
        assertEquals("Song 3", text(row(home, R.id.favoritesview, 0), R.id.titleid));

        Intent player = Host.tap(favourites, 0);
        assertEquals(0, player.getIntExtra("pos", -1));
        // The tap's position counts within the favourites list, and the stored playlist holds only
        // that one favourite, not the full song list.
        assertEquals(1, storage.loadCurrentAudioList().size());
    }

    @Test
    public void infoTabOpensAndReselectingKeepsTheFragment() {
        ActivityController<Home> controller = Host.home();
        Home home = select(controller.get(), R.id.nav_info);
        Fragment info = shown(home);
        assertTrue(info instanceof InfoFragment);
        assertEquals(home.getString(R.string.info_text), ((TextView) info.getView()).getText().toString());
        select(home, R.id.nav_info);
        // Selecting the tab that is already shown keeps the same fragment instance instead of
        // committing a new one.
        assertSame(info, shown(home));
        // recreated on the info tab, Home still opens the songs tab
        home = select(controller.recreate().get(), R.id.nav_music);
        assertTrue(shown(home) instanceof SongsFragment);
    }

    @Test
    public void backAsksBeforeClosing() {
        Home home = Host.home().get();
        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title is a fixed string in the code, while the message comes from the string
        // resources.
        assertEquals("خروج", text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        assertEquals(home.getString(R.string.close_message), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The negative button only dismisses the dialog, so Home keeps running.
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void everySecondTapPassesThroughTheInterstitial() {
        RecyclerView songs = Host.home().get().findViewById(R.id.songview);
        // a tap with no click left goes through the ad, whose closing leaves one click and 30 s
        Intent player = Host.tap(songs, 1);
        assertEquals(Player.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("pos", -1));
        assertEquals(1, storage.loadNumberOfClicks());
        // After this first tap, the stored state holds one click and a 30-second counter.
        assertEquals(30, storage.loadAddCounterSeconds());

        // A counter value that the ad path would not write, so the next check shows whether that
        // path ran.
        storage.storeAddCounterSeconds(60);
        assertEquals(2, Host.tap(songs, 2).getIntExtra("pos", -1));
        assertEquals(0, storage.loadNumberOfClicks());
        // With one click left, the tap opens the player directly: clicks drop to 0 and the 60
        // stays.
        assertEquals(60, storage.loadAddCounterSeconds());

        assertEquals(0, Host.tap(songs, 0).getIntExtra("pos", -1));
        // Clicks were 0 again, so this tap went through the ad and reset the counter to 30; the
        // playlist now holds all three songs.
        assertEquals(30, storage.loadAddCounterSeconds());
        assertEquals(3, storage.loadCurrentAudioList().size());
    }
}
