/*
 * Lists the songs marked as favorite from the list stored by AppStorage, and opens the Player
 * activity for a clicked row. An interstitial ad may be shown before the player opens. The ad
 * depends on a click counter kept in AppStorage: a click with a counter of zero or less tries to
 * show the ad, and any other click decrements the counter. adapter_pos carries the clicked row
 * from the click listener to the ad listener, so closing the ad still opens the song chosen before
 * it. After each opening of the player, another ad is requested if none is loading or loaded.
 */
package com.solbevia.turki;

import android.content.Context;
import android.content.Intent;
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

public class FavoriteFragment extends Fragment {
    public static final String TAG = "Favorite Activity";
    RecyclerView songView;
    SongAdapter songAdapter;
    ArrayList<Song> SONGS;
    private ArrayList<Song> arraylist;
    private AppStorage appStorage;
    private Context context;
    boolean AddClosed = false ,isRelease = true , activityPaused = false;
    private InterstitialAd mInterstitialAd;
    /**
     * adapter_pos is the index in the filtered favorites list, not in the full stored list. That
     * index is what goToPlayer sends as the "pos" extra.
     */
    int count_ad = 0 ,adapter_pos = 0,counter_pause = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite, container,false);
        SONGS = new ArrayList<>();
        context = getContext();
        appStorage = new AppStorage(context);
        songView = view.findViewById(R.id.favoritesview);
       // loadData may give null; setSongList logs that case and leaves the list empty, so the
       // adapter still gets a non-null list.
       ArrayList<Song> SongsGlobalList = appStorage.loadData();
        arraylist = new ArrayList<>();
        setSongList(SongsGlobalList);
        // SONGS and arraylist refer to the same list object, so changes through one are seen
        // through the other.
        SONGS = arraylist;
        songView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        songView.setLayoutManager(llm);
        songAdapter = new SongAdapter(getContext(), arraylist);
        songView.setAdapter(songAdapter);
        // Stores 90 each time the view is built; onAdClosed stores 30 instead.
        appStorage.storeAddCounterSeconds(90);

        // isRelease starts as true, so the release app and ad unit ids are used; the else branch
        // selects the test ids.
        if(isRelease){
            MobileAds.initialize(context,
                    getString(R.string.add_app_id));
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(getString(R.string.addint_id));
        }else{
            MobileAds.initialize(context,
                    getString(R.string.testadd_id));
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(getString(R.string.testadd_int));
        }
        // A request is made only when no ad is loading or loaded, so repeated view creation does
        // not stack requests.
        if(!mInterstitialAd.isLoading()  && !mInterstitialAd.isLoaded() && !activityPaused) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(TAG,"Add loaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Error codes other than network and internal are logged as an empty string.
                String error;
                if(errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR){
                    error = "Network Error";
                }else{
                    if(errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR){
                        error = "Internal Error";
                    }else error = "";

                }
                Log.d(TAG,error);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG,"Add Left App");
            }

            @Override
            public void onAdClosed() {
                // The counter is reset to 1 here. The next click then decrements it to 0 and opens
                // the player directly, and the click after that shows an ad again. Once an ad has
                // been closed, every second click therefore meets an ad.
                AddClosed = true;
                appStorage.storeNumberOfClicks(1);
                Log.d(TAG,"Add Left App");
                appStorage.storeAddCounterSeconds(30);
                goToPlayer(adapter_pos);
            }
        });

        if(arraylist != null){
            songAdapter.notifyDataSetChanged();
        }
        songAdapter.setOnItemClickListener(new SongAdapter.OnItemClickListener() {
            @Override
            public void itemClicked(int position) {
                // Remembered before the ad is shown, because onAdClosed opens the player for this
                // position.
                adapter_pos = position;
                int counters = appStorage.loadNumberOfClicks();
                Log.d(TAG, "clicks "+counters);
                if(counters <= 0 ){
                    showInterstitial();
                }else{
                    counters--;
                    appStorage.storeNumberOfClicks(counters);
                    goToPlayer(position);
                }

            }
        });



        return view;

    }
    private void setSongList(ArrayList<Song> list) {
        if(list != null) {

            // Keeps the stored order and only entries whose isFavorite() is true.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isFavorite()) {
                    arraylist.add(list.get(i));
                }
            }
        }else{
            Log.d(TAG,"no favorites in the list");
        }

    }

    private void goToPlayer(int position){
        Intent intent = new Intent(getContext(), Player.class);
        intent.putExtra("pos", position);
        startActivity(intent);
        // The next ad is preloaded only after the player is started, so opening the song never
        // waits on an ad request.
        if(!mInterstitialAd.isLoading()  && !mInterstitialAd.isLoaded() && !activityPaused) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded() && !activityPaused) {
            AddClosed = false;
            mInterstitialAd.show();
        } else {
            if(activityPaused){
                Log.d(TAG, "activity paused ");
            }else {
                Log.d(TAG, " unkown reason ");
            }
            goToPlayer(adapter_pos);

        }
    }
}
