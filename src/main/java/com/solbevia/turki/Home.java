/*
 * Main screen that swaps three fragments (songs, favorites, info) in one container, driven by the
 * bottom navigation bar. currentFragment records which one is shown, so that reselecting the
 * active tab does nothing. On recreation, the value is read back from the fragment the manager
 * restored. Back asks for confirmation before the activity finishes. A static context field
 * exposes the live activity and is cleared when that activity is destroyed.
 */
package com.solbevia.turki;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class Home extends AppCompatActivity {
    BottomNavigationView bottomNav;
    /**
     * 1 is songs, 2 favorites, 3 info. It starts at 1 to match the SongsFragment added in
     * onCreate; after recreation it is set to match the restored fragment.
     */
    private int currentFragment = 1;
    private int config_screen = 0;
    /**
     * Holds the current Home instance between onCreate and onDestroy, and is null outside that
     * span, so readers must allow for null.
     */
    public static Context context;
    App myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        bottomNav = findViewById(R.id.bottom_navigation);

        // The songs fragment is added only on first creation. After recreation, the fragment
        // manager has already restored the visible fragment, and a replace here would swap it for
        // a fresh songs list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SongsFragment())
                    .commit();
        } else {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Example: if a restored FavoriteFragment is in the container, currentFragment becomes
            // 2, so tapping favorites again creates nothing new.
            currentFragment = shown instanceof FavoriteFragment ? 2 : shown instanceof InfoFragment ? 3 : 1;
        }
        context = this;
        myApp = App.getInstance();
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Stays null when the tapped tab is already shown, and then no transaction is
                // committed.
                Fragment selectedFragment = null;

                switch (item.getItemId()) {
                    case R.id.nav_music:
                        if (currentFragment != 1) {
                            selectedFragment = new SongsFragment();
                        }
                        currentFragment = 1;
                        break;
                    case R.id.nav_fav:
                        if (currentFragment != 2) {
                            selectedFragment = new FavoriteFragment();
                        }
                        currentFragment = 2;
                        break;
                    case R.id.nav_info:
                        if (currentFragment != 3) {
                            selectedFragment = new InfoFragment();
                        }
                        currentFragment = 3;
                        break;
                }
                if (selectedFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, selectedFragment)
                            .commit();
                }


                // Returning true lets the bar mark the tapped item as selected.
                return true;
            }

        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for configuration changes the activity declares it handles
        // itself; other changes recreate it. config_screen records 1 for landscape and 0 for
        // portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            config_screen = 1;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            config_screen = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // The static reference is dropped so that it does not keep this destroyed activity.
        if (context == this) context = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Overrides the default back action: the activity finishes only through the positive
        // button, and the negative button leaves everything as it was.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.close_title);
        builder.setMessage(R.string.close_message);
        builder.setPositiveButton("نعم", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setNegativeButton("لا", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.show();

    }
}
