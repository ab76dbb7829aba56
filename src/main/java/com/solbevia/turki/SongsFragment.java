/*
 * Shows the song list and puts an interstitial ad in front of opening the player. onCreateView
 * loads or builds the list, attaches SongAdapter and sets up the ad. Each row tap reads a stored
 * click budget: while it is above zero, it is decremented and Player opens at the tapped position;
 * at zero the ad is tried instead. Closing the ad sets the budget to 1 and opens Player, and
 * adapter_pos carries the tapped position across that wait. After each player launch a new ad load
 * is requested if none is loading or loaded.
 */
package com.solbevia.turki;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.solbevia.turki.Music.Song;
import com.solbevia.turki.Music.SongAdapter;
import com.solbevia.turki.Utils.AppStorage;

import java.util.ArrayList;

public class SongsFragment extends Fragment {


    public static final String TAG = "All Songs Activity";
    private Context context;
    RecyclerView songView;
    private AppStorage appStorage;
    private InterstitialAd mInterstitialAd;
    SongAdapter songAdapter;
    /**
     * Set to the same list object as arraylist once it is loaded.
     */
    ArrayList<Song> SONGS;
    private  ArrayList<Song> arraylist;
    int count_ad = 0;
    /**
     * Position of the last tapped row, read when the ad closes or cannot be shown.
     */
    int adapter_pos = 0;
    int counter_pause = 0;
    boolean AddClosed = false;
    /**
     * Chooses between the real app and ad-unit ids and the test ids.
     */
    boolean isRelease = true;

    /**
     * When true, ad loads and shows are skipped and a tap goes straight to the player.
     */
    boolean activityPaused = false;

    public SongsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =inflater.inflate(R.layout.fragment_songs, container, false);


        SONGS = new ArrayList<>();
        context = getContext();
        appStorage = new AppStorage(context);

        songView = view.findViewById(R.id.songview);



        // Must run before the two uses of arraylist below, which is null until this fills it.
        setSongList(appStorage.loadData());

        SONGS = arraylist;


        songView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        songView.setLayoutManager(layoutManager);
        songAdapter = new SongAdapter(context, arraylist);
        songView.setAdapter(songAdapter);


        // Sets the stored ad counter to 60 each time this view is created.
        appStorage.storeAddCounterSeconds(60);
        appStorage.loadNumberOfClicks();




        songAdapter.notifyDataSetChanged();

        if(isRelease) {
            MobileAds.initialize(context, getString(R.string.add_app_id));
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(getString(R.string.addint_id));

        }else{
            MobileAds.initialize(context, getString(R.string.testadd_id));
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(getString(R.string.testadd_int));

        }

        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded() && !activityPaused) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG, "Add loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only network and internal errors get a label; any other code logs an empty
                // string.
                String error =
                        errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR ? "Network Error" :
                                errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR ? "Internal Error" : "";

                Log.d(TAG, error);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "Add Left App");
            }

            @Override
            public void onAdClosed() {
                AddClosed = true;
                // With the budget at 1, the next tap takes the else branch, lowers it to 0 and
                // opens the player. The tap after that sees 0 and tries the ad again, so after the
                // first close an ad comes on every second tap.
                appStorage.storeNumberOfClicks(1);
                Log.d(TAG, "Add Left App");
                appStorage.storeAddCounterSeconds(30);
                // Uses the position saved at tap time, since the close comes after the tap.
                goToPlayer(adapter_pos);



            }
        });




        songAdapter.setOnItemClickListener(new SongAdapter.OnItemClickListener() {
            @Override
            public void itemClicked(int pos) {

                adapter_pos = pos;

                int counters = appStorage.loadNumberOfClicks();

                Log.d(TAG, "clicks " + counters);
                // Zero and any negative stored value both go to the ad path.
                if(counters <= 0){
                    showInterstitial();

                }else {

                    counters--;

                    appStorage.storeNumberOfClicks(counters);

                    goToPlayer(pos);
                }


            }
        });


        return view;
    }


    private void setSongList(ArrayList<Song> list){


        // Any non-null list is used as-is, even an empty one; only null rebuilds from resources.
        if(list != null){
            arraylist = list;
        }else {


            arraylist = new ArrayList<>();
            Resources resources = getResources();
            String[] songs_names = resources.getStringArray(R.array.songs_names);
            String[] songs_durations = resources.getStringArray(R.array.songs_durations);
            TypedArray images = resources.obtainTypedArray(R.array.songs_images);
            TypedArray raws = resources.obtainTypedArray(R.array.raws);
            Song s;

            // The loop count comes from songs_names, so songs_durations is indexed by the same i
            // and must have at least as many entries.
            for (int i = 0; i < songs_names.length; i++) {
                int image = images.getResourceId(i, R.mipmap.player0);

                int raw = raws.getResourceId(i, 0);

                // Every built song starts as not favorite, with the empty-heart icon to match.
                s = new Song(songs_names[i], songs_durations[i], R.mipmap.ic_favorite_border, image, raw, false);
                arraylist.add(s);
            }
            // Saving the built list means the next load returns it, and the resource arrays are
            // read only on the first run.
            appStorage.saveData(arraylist);

            // Both TypedArrays are recycled only after the loop has read all of their ids.
            raws.recycle();
            images.recycle();
        }
    }


    private void setAddListner(){

    }

    private void showInterstitial(){

        // Falls back to the player in the else branch, so a tap always ends up there, either now
        // or when the ad closes.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded() && !activityPaused) {
            AddClosed = false;

            mInterstitialAd.show();


        }else {

            if(activityPaused)
                Log.d(TAG, "activity paused ");
            else if(mInterstitialAd == null)
                Log.d(TAG, "null add ");
            else if(!mInterstitialAd.isLoaded())
                Log.d(TAG, "add not loaded ");
            else
                Log.d(TAG, " unkown reason ");


            goToPlayer(adapter_pos);

        }
    }

    private void goToPlayer(int pos){
        Intent intent = new Intent(context, Player.class);
        // The row position goes to Player under the key "pos".
        intent.putExtra("pos", pos);
        startActivity(intent);

        // Starts loading the next ad right after each launch so it may be ready at the next
        // zero-budget tap; mInterstitialAd is set in onCreateView, before any row can call this.
        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded() && !activityPaused) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }


}
