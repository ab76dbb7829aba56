/*
 * Displays and controls the song that PlayerService plays, and talks to that service only through
 * broadcasts. It sends media actions, seek positions and its own visible state, and it receives
 * buffer, seek-progress and media-state broadcasts that update the buttons, seek bar and labels.
 * Alongside playback runs an ad schedule: a 70-second countdown saves its remaining seconds in
 * AppStorage each tick and ends in an interstitial. A 2-second delay timer pauses playback before
 * the ad, and media_action_before_add holds the action sent again when the ad closes or cannot
 * show. The song list and index come from AppStorage, seeded by the launching intent's "pos"
 * extra.
 */
package com.solbevia.turki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.solbevia.turki.Music.Song;
import com.solbevia.turki.Services.PlayerService;
import com.solbevia.turki.Utils.AppStorage;
import com.solbevia.turki.Utils.Utilities;

import java.util.ArrayList;

/**
 * The seek bar and six buttons use this class as their listener; the play button has its own
 * listener because its action depends on the current media state.
 */
public class Player extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {


    public static final String ACT_STATE_EXTRA_KEY = "activityState";
    public static final String MEDIA_ACTION_EXTRA_KEY = "mediaAction";
    /**
     * Length of the countdown between interstitials: 70000 ms is 70 seconds.
     */
    private static final long START_TIME_IN_MILLIS = 70000;
    /**
     * Delay between pausing playback and showing the interstitial, 2 seconds.
     */
    private static final long START_ADD_TIME_IN_MILLIS = 2000;
    public static final String SEEK_POS_EXTRA_KEY = "seekPos";
    public static final String TAG = "Player Activity";

    private CountDownTimer mCountDownTimer;

    /**
     * Remaining time of the main countdown, updated on every tick and saved with the instance
     * state.
     */
    private long mTimeLeftInMillis = START_TIME_IN_MILLIS;
    /**
     * Wall-clock time at which the main countdown ends; it is used after a restore to work out the
     * real remaining time.
     */
    private long mEndTime;
    private long addTimeLeftInMillis = START_ADD_TIME_IN_MILLIS;
    private boolean mTimerRunning;
    private long addEndTime;
    private CountDownTimer addCountTimer;
    private ArrayList<Song> arraylist = new ArrayList<>();

    /**
     * Ad counter seconds read back from AppStorage; zero or less means the countdown has already
     * finished.
     */
    int count_ad = 0;
    int fprogress = 0;
    /**
     * Index into arraylist of the song shown; the service updates it through the buffer broadcast.
     */
    int current_songs = 0;
    int config_screen = 0;
    /**
     * Counts onStop calls; onRestart only resubscribes and refreshes after at least one stop.
     */
    int counter_pause = 0;

    /**
     * These two flags mirror receiver registration, so unregisterReceiver is called only for a
     * receiver that is registered, which Android requires.
     */
    boolean mBroadcastIsRegistered = false;
    boolean mBufferBroadcastIsRegistered = false;
    /**
     * Sent to the service as the activity state; while it is true, showInterstitial does not show
     * an ad.
     */
    boolean activityPaused = false;
    boolean isPlaying = false;
    boolean AddClosed = false;
    boolean isProgressShown = false;
    boolean stopThread = false;
    boolean timerRuning = false;
    boolean addLoaded = false;
    boolean service_running = false;
    boolean banner_add_loaded = false;

    /**
     * Last state reported by the service; it starts as playing until the first broadcast arrives.
     */
    int mediaState = App.MEDIA_PLAYING;
    int media_action_before_add = 0;
    int counter_start = 0;
    private int seekMax = 0;
    int counter_adapter_clicks = 0;
    /**
     * Play and pause taps since the last interstitial was shown; showInterstitial resets it to
     * zero.
     */
    int counter_player_clicks = 0;
    boolean isRelease = true;

    Thread mythread;
    Intent serviceIntent;
    Intent seekChangeintent;
    Intent mediaActionIntent;
    Intent activityStateIntent;
    AdView mAdView;
    App myApp;
    SeekBar seek_bar;
    TextView sound_duration;
    ImageButton button_Play;
    ImageButton button_fast_next;
    ImageButton button_fast_prev;
    TextView current_time;
    ImageButton favorite_button;
    ImageButton buttonToBack;
    ImageButton button_next_song;
    ImageButton button_prev_song;
    Utilities utils;
    ImageView songPhoto;
    AppStorage appStorage;
    private InterstitialAd mInterstitialAd;


    /**
     * Passes each buffer broadcast to showPD, which updates the song details and the ad countdown.
     */
    private BroadcastReceiver BufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            showPD(intent);

        }
    };
    /**
     * Passes the periodic position broadcasts to updateUI.
     */
    private BroadcastReceiver seekPosReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            updateUI(intent);

        }
    };
    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            mediaState = intent.getIntExtra(PlayerService.MEDIA_STATE_EXTRA_KEY, App.MEDIA_PLAYING);
            switch (mediaState) {
                case App.MEDIA_PLAYING:
                    button_Play.setImageResource(R.mipmap.ic_pause_song);
                    break;
                case App.MEDIA_NULL_LOSS_FOCUS:// the service is shutting down
                    finish();
                    break;
                // Every other state, such as paused or stopped, shows the play icon.
                default:
                    button_Play.setImageResource(R.mipmap.ic_play_song);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Must run first, because it creates the intents and views that setListners, the receivers
        // and the ad setup below use.
        initViews();

        // The flag chooses between the real and the test ad application and unit IDs.
        if (isRelease) {
            MobileAds.initialize(this, getString(R.string.add_app_id));

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.addint_id));
        } else {
            MobileAds.initialize(this, getString(R.string.testadd_id));

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.testadd_int));
        }
        setListners();
        registerReceivers(true);

        // The flag is still false on a fresh instance, so the media-state receiver is registered
        // here.
        if(!mBroadcastIsRegistered) {
            registerMediastatus(true);
        }


        current_songs = getIntent().getIntExtra("pos", 0);//get the song position from the launching intent
        // Stores the index so that updateVariables reads it back together with the current
        // playlist.
        appStorage.storeAudioIndex(current_songs);
        updateVariables();


        // Once a banner has loaded, the countdown stops requesting banners.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                banner_add_loaded = true;
            }
        });
        setAddListner();

    }

    private void initViews() {

        serviceIntent = new Intent(this, PlayerService.class);
        seekChangeintent = new Intent(App.BROADCAST_SEEKBAR_CHANGE);
        mediaActionIntent = new Intent(App.BROADCAST_MEDIA_ACTION);
        activityStateIntent = new Intent(App.BROADCAST_ACTIVITY_STATE);
        appStorage = new AppStorage(this);
        utils = new Utilities();
        seek_bar = findViewById(R.id.seekBar);
        current_time = findViewById(R.id.songCurrentDurationLabel1);
        sound_duration = findViewById(R.id.songTotalDurationLabel);
        button_Play = findViewById(R.id.play_pause_button);
        button_fast_next = findViewById(R.id.next_sec_but);
        button_fast_prev = findViewById(R.id.prev_sec_but);
        button_next_song = findViewById(R.id.next_song_but);
        button_prev_song = findViewById(R.id.prev_song);
        buttonToBack = findViewById(R.id.button_back);
        favorite_button = findViewById(R.id.favorite_button);
        songPhoto = findViewById(R.id.song_icon);
        mAdView = findViewById(R.id.adView);
    }

    private void setListners() {

        favorite_button.setOnClickListener(this);
        button_next_song.setOnClickListener(this);
        button_prev_song.setOnClickListener(this);
        button_fast_next.setOnClickListener(this);
        button_fast_prev.setOnClickListener(this);
        buttonToBack.setOnClickListener(this);
        seek_bar.setOnSeekBarChangeListener(this);

        // Every tap sends play or pause at once, except when the click counter is high enough, in
        // which case the delay timer runs before the ad. Example: starting from zero, the first
        // six resume taps send play and raise the counter to six, and the seventh resume tap
        // starts the ad timer without sending play. Pause is always sent, and from the sixth pause
        // tap onward the ad timer starts as well.
        button_Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // check if media is playing or paused

                if (PlayerService.canResume(mediaState)) {
                    count_ad = appStorage.loadAddCounterSeconds();
                    if (counter_player_clicks > 5) {
                        media_action_before_add = App.MEDIA_ACTION_PLAY;
                        startAddTimer();
                    } else {
                        sendMediaAction(App.MEDIA_ACTION_PLAY);
                        counter_player_clicks++;
                    }
                } else if (mediaState == App.MEDIA_PLAYING) {
                    media_action_before_add = App.MEDIA_ACTION_PAUSE;
                    sendMediaAction(App.MEDIA_ACTION_PAUSE);
                    if (counter_player_clicks > 4) {
                        startAddTimer();
                    } else {
                        counter_player_clicks++;
                    }
                }


            }
        });


    }

    private void setAddListner() {


        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                addLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int error_code) {
                // Converts the library's error code into a readable log message.
                String error_reason = null;
                if (error_code == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    error_reason = "ERROR_CODE_INVALID_REQUEST";
                } else if (error_code == AdRequest.ERROR_CODE_NO_FILL) {
                    error_reason = "ERROR_CODE_NO_FILL";
                } else if (error_code == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
                    error_reason = "Internal Error";
                } else if (error_code == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                    error_reason = "Network Error";
                } else {
                    error_reason = " ON ADD FAIL To Load ";
                }

                addLoaded = false;

                // counter_start is only increased here, so only the first two load failures of
                // this activity trigger a new request.
                if (counter_start < 2) {
                    loadIntAdd();
                }
                counter_start++;

                Log.d(TAG, error_reason);
            }

            @Override
            public void onAdOpened() {

                Log.d(TAG, "Add Displaying");
            }

            @Override
            public void onAdClicked() {
                Log.d(TAG, "Add Clicked");

            }

            @Override
            public void onAdLeftApplication() {
                Log.d(TAG, "Add Left App");

            }

            // When the ad closes, the recorded action is sent again and a fresh 70-second
            // countdown starts. The stored value of 90 seconds lasts only until the new
            // countdown's ticks overwrite it.
            @Override
            public void onAdClosed() {

                AddClosed = true;
                appStorage.storeAddCounterSeconds(90);
                sendMediaAction(media_action_before_add);
                // A countdown still running is cancelled, so only the fresh one below ticks.
                if (mCountDownTimer != null) pauseTimer();
                resetTimer();
                startTimer();

                addLoaded = false;
                // Preloads the next interstitial so that it is ready when the next countdown ends.
                loadIntAdd();
            }
        });
    }

    public void loadIntAdd() {
        if ((!mInterstitialAd.isLoading()) && (!mInterstitialAd.isLoaded())) { //load only when no ad is loading or already loaded
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * One intent is reused, so each call overwrites the action extra before the broadcast.
     */
    private void sendMediaAction(int state) {

        mediaActionIntent.putExtra(MEDIA_ACTION_EXTRA_KEY, state);
        sendBroadcast(mediaActionIntent);
    }

    /**
     * The buffer and seek-progress receivers are always registered or unregistered together, and
     * one flag tracks both.
     */
    public void registerReceivers(boolean state) {

        if (state) {
            registerReceiver(BufferReceiver, new IntentFilter(App.BROADCAST_BUFFER));
            registerReceiver(seekPosReceiver, new IntentFilter(App.BROADCAST_SEEKBAR_PROGRESS));

        } else {
            unregisterReceiver(BufferReceiver);
            unregisterReceiver(seekPosReceiver);
        }
        mBufferBroadcastIsRegistered = state;
    }

    private void registerMediastatus(boolean state) {

        if (state) {
            registerReceiver(mediaStateReceiver, new IntentFilter(App.BROADCAST_MEDIA_STATE));

        } else {
            unregisterReceiver(mediaStateReceiver);
        }
        mBroadcastIsRegistered = state;
    }

    private void updateVariables() {
        current_songs = appStorage.loadAudioIndex();
        // Replaces the whole list, so the favorite flags shown afterwards are the ones stored in
        // AppStorage.
        arraylist  = appStorage.loadCurrentAudioList();
    }

    private void startServices(boolean state) {
        if (state) {// if state true then start service
            // Starts the service as a foreground service; false stops it, and service_running
            // records the choice.
            ContextCompat.startForegroundService(this, serviceIntent);
        } else {
            stopService(serviceIntent);// if state false then stop service
        }
        service_running = state;

    }

    private void showInterstitial() {
        // During a call pause, nothing is shown and no action is sent again, so playback stays
        // paused.
        if (mediaState == App.MEDIA_PAUSED_CALL_STATE) {
            return;
        }
        if (mInterstitialAd != null && mInterstitialAd.isLoaded() && !activityPaused) {//if add is loaded and the activity is not paused show the add
            // Tells the service that playback is paused because an ad is on screen.
            sendMediaAction(App.MEDIA_ACTION_PAUSE_ADD);
            AddClosed = false;//have not closed the add yet
            mInterstitialAd.show();
            counter_player_clicks = 0;
        } else {
            Log.d(TAG, " can not show add because : ");
            if (mInterstitialAd == null) {
                Log.d(TAG, " Add is null ");
            } else if (!mInterstitialAd.isLoaded()) {
                Log.d(TAG, " Add not loaded yet null ");
                loadIntAdd();
            } else if (activityPaused) {
                Log.d(TAG, "activity paused ");
            } else {
                Log.d(TAG, " unkown reason ");
            }
            // Any case where the ad cannot show sends the recorded action again, so playback
            // returns to the state chosen before the ad. If the ad was only not yet loaded, a load
            // request was made above.
            sendMediaAction(media_action_before_add);
        }


    }

    private void showPD(Intent intent) {

        // Buffer state 0 means finished buffering and 1 means buffering; any other value is
        // ignored.
        int state = intent.getIntExtra(PlayerService.BUFFER_STATE_EXTRA_KEY, 0);

        switch (state) {
            case 0://is not buffering

                // The index extra is not always present; when it is, a new track has started, so
                // the details and the pause icon are refreshed.
                if (intent.hasExtra(PlayerService.MEDIA_INDEX_EXTRA_KEY)) {
                    current_songs = intent.getIntExtra(PlayerService.MEDIA_INDEX_EXTRA_KEY, current_songs);
                    showSongDetails();
                    button_Play.setImageResource(R.mipmap.ic_pause_song);
                }
                BufferDialogue(state);
                break;
            case 1:
                // While buffering, the seek bar goes back to zero and the play icon is shown.
                seek_bar.setProgress(0);
                button_Play.setImageResource(R.mipmap.ic_play_song);
                BufferDialogue(state);

                break;
        }


    }

    private void BufferDialogue(int state) {
        if (state == 1) {//file is buffering
            isPlaying = true;//file is playing
            isProgressShown = true; //dialogue is showing
        } else {//file finished buffering
            if (isProgressShown) {
                isProgressShown = false;//dialogue is not showing
            }

            // Example: the countdown's onFinish stores 0, so the next buffer-finished broadcast
            // pauses playback and starts the 2-second ad timer. With a positive value and no
            // countdown running, a full 70-second countdown starts instead.
            count_ad = appStorage.loadAddCounterSeconds();
            //is counter finish
            if (count_ad <= 0) {
                media_action_before_add = 30;
                sendMediaAction(App.MEDIA_ACTION_PAUSE);
                //pause the media and start the timer
                startAddTimer();
            } else if (!mTimerRunning) {

                resetTimer();
                startTimer();
            }

        }
    }

    private void updateUI(Intent intent) {
        // A missing extra keeps the previous value, so a partial broadcast does not reset the seek
        // bar.
        fprogress = intent.getIntExtra(PlayerService.MEDIA_POS_EXTRA_KEY, fprogress);
        seekMax = intent.getIntExtra(PlayerService.MEDIA_MAX_EXTRA_KEY, seekMax);

        // The icon is only changed when the reported state differs from the last one known.
        if (mediaState != intent.getIntExtra(PlayerService.MEDIA_STATE_EXTRA_KEY, App.MEDIA_PLAYING)) {
            mediaState = intent.getIntExtra(PlayerService.MEDIA_STATE_EXTRA_KEY, App.MEDIA_PLAYING);
            if (mediaState == App.MEDIA_PLAYING) {
                button_Play.setImageResource(R.mipmap.ic_pause_song);
            } else {
                button_Play.setImageResource(R.mipmap.ic_play_song);
            }
        }

        seek_bar.setMax(seekMax);
        seek_bar.setProgress(fprogress);
        // Both labels are formatted from milliseconds: the total length and the current position.
        sound_duration.setText(utils.milliSecondsToTimer(seekMax));
        current_time.setText(utils.milliSecondsToTimer(fprogress));
    }

    public void showSongDetails() {

        TextView title = findViewById(R.id.song_title);

        // current_songs must be a valid index into arraylist; the check only covers a null entry
        // at that index.
        if (arraylist.get(current_songs) != null) {//if there is a song at this position show its details
            if (arraylist.get(current_songs).isFavorite()) {
                favorite_button.setImageResource(R.mipmap.ic_favorite_filled);
            } else {
                favorite_button.setImageResource(R.mipmap.ic_favorite_border);
            }
            title.setText(arraylist.get(current_songs).getSongName());
            songPhoto.setImageResource(arraylist.get(current_songs).getSongImageId());
        }
    }

    /**
     * Called when the countdown ends with an ad already loaded. It pauses playback and shows the
     * ad straight away, without the 2-second delay. Because media_action_before_add has just been
     * set to 30, the condition below holds and the action after closing becomes play.
     */
    public void showAddInMiddle() {
        //pause the song before showing the add
        media_action_before_add = 30;
        sendMediaAction(App.MEDIA_ACTION_PAUSE);
        if (mediaState == App.MEDIA_PLAYING || media_action_before_add == 30) {

            media_action_before_add = App.MEDIA_ACTION_PLAY;// need to tell it play after close
        } else {
            media_action_before_add = App.MEDIA_ACTION_PAUSE;

        }
        //show the Add
        showInterstitial();
        timerRuning = false;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are sent, so the setProgress calls in updateUI are not sent back to the
        // service.
        if (fromUser) {//only when the user moved the seek bar
            seekChangeintent.putExtra(SEEK_POS_EXTRA_KEY, seekBar.getProgress());
            sendBroadcast(seekChangeintent);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button_back:
                onBackPressed();
                break;
            // Toggles the flag on the song object and adds the song to, or removes it from, the
            // stored favorites, keeping the icon in step.
            case R.id.favorite_button:

                favorite_button = findViewById(R.id.favorite_button);
                if (arraylist.get(current_songs).isFavorite()) {
                    favorite_button.setImageResource(R.mipmap.ic_favorite_border);
                    arraylist.get(current_songs).setFavorite(false);
                    appStorage.removeFavorite(arraylist.get(current_songs).getAudioId());
                } else {
                    favorite_button.setImageResource(R.mipmap.ic_favorite_filled);
                    arraylist.get(current_songs).setFavorite(true);
                    appStorage.addToFavorite(arraylist.get(current_songs));
                }
                break;
            case R.id.next_sec_but:
                sendMediaAction(App.MEDIA_ACTION_SEEK_FORWARD);
                break;
            case R.id.next_song_but:
                sendMediaAction(App.MEDIA_ACTION_PLAY_NEXT);
                break;
            case R.id.prev_sec_but:
                sendMediaAction(App.MEDIA_ACTION_SEEK_BACKWARD);
                break;
            case R.id.prev_song:
                sendMediaAction(App.MEDIA_ACTION_PLAY_PREVIOUS);
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any other orientation leaves config_screen unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            config_screen = 1;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            config_screen = 0;
        }

    }

    @Override
    public void onBackPressed() {
        // Stores a positive counter, so a later buffer-finished check does not read zero and show
        // an ad at once.
        appStorage.storeAddCounterSeconds(20);

        finish();
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        seek_bar.setProgress(0);
        // Closing the activity also stops the playback service and clears the cached playlist,
        // after unregistering any receivers that are still registered.
        startServices(false);
        if (mBufferBroadcastIsRegistered) {
            registerReceivers(false);
        }
        appStorage.clearCachedAudioPlaylist();
        if(mBroadcastIsRegistered) {
            registerMediastatus(false);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onDestroy clears service_running by stopping the service, so each new instance starts it
        // again.
        if (!service_running) {
            startServices(true);//start service
        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart always follows an onStop, so the counter is positive here.
        if (counter_pause > 0) {


            stopThread = false;
            int secondsLeft = appStorage.loadAddCounterSeconds();
            // onStop cancels the countdown but leaves mTimerRunning true, so it is restarted here.
            // startTimer reads mTimeLeftInMillis before the next line changes it, so the new
            // countdown runs from the last tick's remaining time.
            if (mTimerRunning) {
                startTimer();
                mTimeLeftInMillis = secondsLeft * 1000;
            }

            // The service shut down while the activity was stopped, so there is nothing left to
            // control.
            if (appStorage.loadMediaStatus() == App.MEDIA_NULL_LOSS_FOCUS) {
                finish();
            }
            if (!mBufferBroadcastIsRegistered) {
                registerReceivers(true);
            }


            if (!mBroadcastIsRegistered) {
                registerMediastatus(true);
            }
            activityPaused = false;
            // Tells the service that the activity is visible again.
            activityStateIntent.putExtra(ACT_STATE_EXTRA_KEY, activityPaused);//send Activity State
            sendBroadcast(activityStateIntent);
            // Reloads the index and list from storage before redrawing, since the broadcasts were
            // not received while stopped.
            updateVariables();
            showSongDetails();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        counter_pause++;


        // Only the 70-second countdown is cancelled; mTimerRunning is left true so that onRestart
        // can restart it.
        if (mCountDownTimer != null && mTimerRunning) {
            mCountDownTimer.cancel();
        }
        stopThread = true;

        activityPaused = true;
        activityStateIntent.putExtra(ACT_STATE_EXTRA_KEY, activityPaused);//send Activity State
        sendBroadcast(activityStateIntent);

        // Receivers are dropped while the activity is not visible and registered again in
        // onRestart.
        if (mBufferBroadcastIsRegistered) {
            registerReceivers(false);
        }

        if(mBroadcastIsRegistered) {
            registerMediastatus(false);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

/////////////// the following codes are for the ad count down timers


    //start the timer
    private void startAddTimer() {


        // Each call starts a new 2-second timer from the beginning.
        addTimeLeftInMillis = START_ADD_TIME_IN_MILLIS;
        addEndTime = System.currentTimeMillis() + addTimeLeftInMillis;

        // With a 2000 ms total and a 1000 ms interval, the timer gives at most a couple of ticks
        // before onFinish.
        addCountTimer = new CountDownTimer(addTimeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                addTimeLeftInMillis = millisUntilFinished;

            }

            @Override
            public void onFinish() {
                // media_action_before_add is the action sent again when the ad closes or cannot
                // show. 30 marks a pause made for the ad, so playback resumes (1) afterwards.
                if (mediaState == App.MEDIA_PLAYING || media_action_before_add == 30) {

                    media_action_before_add = App.MEDIA_ACTION_PLAY;// need to tell it play after close
                } else {
                    media_action_before_add = App.MEDIA_ACTION_PAUSE;

                }
                showInterstitial();
                timerRuning = false;


            }
        }.start();
        // timerRuning only tracks this short timer; the main countdown uses mTimerRunning.
        timerRuning = true;
    }

    private void startTimer() {

        // Uses the current mTimeLeftInMillis, so callers set or reset it first; resetTimer gives
        // the full 70 seconds.
        mEndTime = System.currentTimeMillis() + mTimeLeftInMillis;

        mCountDownTimer = new CountDownTimer(mTimeLeftInMillis, 1000) {
            // con starts at 1 and goes up once per tick. Example: after 10 ticks it exceeds 10,
            // and a banner is requested on every tick until one loads. After 20 ticks it exceeds
            // 20, an interstitial is requested if none is loaded, and con drops back to 10, so
            // another interstitial check comes 11 ticks later.
            int con = 1;

            @Override
            public void onTick(long millisUntilFinished) {

                mTimeLeftInMillis = millisUntilFinished;
                con++;
                int secondsLeft = (int) (mTimeLeftInMillis / 1000);
                if (con > 10) {
                    if (!banner_add_loaded) {
                        mAdView.loadAd(new AdRequest.Builder().build());
                    }
                }
                if (con > 20) {
                    if (!addLoaded) {
                        loadIntAdd();
                    }
                    con = 10;
                }

                // Saves the whole seconds left, so BufferDialogue, onRestart and the play button
                // see the current count.
                appStorage.storeAddCounterSeconds(secondsLeft);//add timing

                mTimerRunning = true;

            }

            @Override
            public void onFinish() {
                mTimerRunning = false;
                appStorage.storeAddCounterSeconds(0);//reset the ads timing to zero
                // Without a loaded ad, the stored counter stays at 0, and the next buffer-finished
                // broadcast takes the pause-and-ad path.
                if (addLoaded) {
                    showAddInMiddle();
                }

            }
        }.start();
        mTimerRunning = true;
    }

    /**
     * Assumes mCountDownTimer is not null; the caller in onAdClosed checks this first.
     */
    private void pauseTimer() {
        mCountDownTimer.cancel();
        mTimerRunning = false;

    }

    /**
     * Only resets the length; startTimer has to be called afterwards to run it.
     */
    private void resetTimer() {
        mTimeLeftInMillis = START_TIME_IN_MILLIS;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must match the ones read back in onRestoreInstanceState.
        outState.putLong("millisLeft", mTimeLeftInMillis);
        outState.putBoolean("timerRunning", mTimerRunning);
        outState.putLong("endTime", mEndTime);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mTimeLeftInMillis = savedInstanceState.getLong("millisLeft");
        mTimerRunning = savedInstanceState.getBoolean("timerRunning");

        if (mTimerRunning) {
            mEndTime = savedInstanceState.getLong("endTime");
            // Work out the real time left from the saved end time. Example: if the end time was
            // 30000 ms after saving and the restore happens 12000 ms after saving, 18000 ms
            // remain.
            mTimeLeftInMillis = mEndTime - System.currentTimeMillis();
            startTimer();
        }
    }
}
