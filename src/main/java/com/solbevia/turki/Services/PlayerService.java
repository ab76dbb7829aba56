/*
 * Plays a list of songs stored as raw app resources through one MediaPlayer, running as a started,
 * unbound Android service with a foreground media notification. onCreate registers the broadcast
 * receivers and the call listener and attaches the player callbacks. Each onStartCommand then
 * reloads the list and index from AppStorage, requests audio focus and prepares the current song
 * asynchronously, and onPrepared starts it. Play, pause, skip and seek requests arrive as
 * BROADCAST_MEDIA_ACTION intents from the UI or the notification buttons, while headset,
 * noisy-output, call and focus events pause or resume. The shared mediaStatus field records why
 * playback stopped and is broadcast to the UI, and a 500 ms handler loop reports the position and
 * refreshes the notification.
 */
package com.solbevia.turki.Services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat;

import com.solbevia.turki.App;
import com.solbevia.turki.Music.Song;
import com.solbevia.turki.Player;
import com.solbevia.turki.R;
import com.solbevia.turki.Utils.AppStorage;
import com.solbevia.turki.Utils.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EmptyStackException;

public class PlayerService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {


    /**
     * Songs loaded from AppStorage on every start command, and index into it kept in audioIndex.
     */
    ArrayList<Song> audioList;
    /**
     * Start id of the latest start command; stopSelf(serviceId) only stops the service if no newer
     * start has arrived since.
     */
    int serviceId;

    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Position in milliseconds that resumeMedia seeks to; set by pauses and by seek-bar changes
     * made while paused.
     */
    int resumePosition;
    private AudioManager audioManager;

    /**
     * Set together with ongoingCall when a call pauses playback; ongoingCall is the flag that the
     * idle-state branch checks before resuming.
     */
    boolean isPausedInCall = false;
    /**
     * True while the UI activity reports itself paused; sendMediaPosition then stops sending state
     * broadcasts for a stopped player.
     */
    boolean activityPaused = false;


    /**
     * Created during service construction on the main thread, so sendUpdatesToUI runs on the main
     * looper alongside the receivers and player callbacks.
     */
    private final Handler handler = new Handler();


    private Song activeAudio;
    /**
     * Index of the song being played; -1 until initObjects loads one, and written back to storage
     * on every skip so a later start continues from it.
     */
    private int audioIndex = -1;

    /**
     * Shared App.MEDIA_* status read by the receivers, the notification builder and the UI
     * broadcasts; callers set it before calling pauseMedia because pauseMedia itself leaves it
     * unchanged.
     */
    int mediaStatus;
    /**
     * Last position and duration in milliseconds read by sendMediaPosition; the notification shows
     * them as its content text and subtext.
     */
    int mediaPosition;
    int mediaMax;

    Context context;


    AppStorage appStorage;
    boolean ongoingCall = false;
    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    private static final int NOTIFICATION_ID = 101;

    /**
     * Intents created once in initObjects and reused for every broadcast, with their extras
     * overwritten each time.
     */
    Intent bufferIntent;
    Intent seekIntent;
    Intent mediaStateIntent;

    private NotificationManagerCompat notificationManager;

    /**
     * Last headset outcome from headsetReceiver: 0 after an unplug, 1 after a plug. It starts at 1
     * so the plug broadcast delivered on registration does not pause playback.
     */
    private int headsetSwitch = 1;
    /**
     * Last action received from the UI or notification; onAudioFocusChange reads it to treat a
     * focus loss after MEDIA_ACTION_PAUSE_ADD as a plain pause.
     */
    int media_Action;
    public static final String BUFFER_STATE_EXTRA_KEY = "buffering";
    public static final String MEDIA_STATE_EXTRA_KEY = "mediaState";
    public static final String MEDIA_POS_EXTRA_KEY = "mediaPos";
    public static final String MEDIA_MAX_EXTRA_KEY = "mediaMax";
    public static final String MEDIA_INDEX_EXTRA_KEY = "audioIndex";
    /**
     * Records whether headsetReceiver was registered, so the unregister path only unregisters it
     * when it was; unregisterReceiver throws for a receiver that is not registered.
     */
    boolean action_head_plug = false;

    /**
     * Result of the last seek_song call; the seek actions skip to the next or previous song when
     * it is false.
     */
    boolean seekSuc = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        appStorage = new AppStorage(context);
        notificationManager = NotificationManagerCompat.from(this);
        // Receivers and the call listener are registered once per service instance here, and
        // removed in onDestroy through the same method.
        registerRecievers(true);
        // Attaches this service as every player callback to the player created with the field,
        // before any start command prepares it.
        setupListeners();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The start id is kept so the stopSelf calls made during initialization and on focus loss
        // are tied to this start.
        serviceId = startId;

        // Must run before initMediaPlayer and initNotification, which read activeAudio and the
        // broadcast intents it creates.
        initObjects();

        if (!requestAudioFocus())
            stopSelf(serviceId);
        try {
            initMediaPlayer();
            initNotification();
        } catch (NullPointerException e) {
            e.printStackTrace();
            printLog("Service Player ", " Killed reson requestAudioFocus");
            stopSelf(serviceId);
        }
        // The system does not recreate the service after killing it, so playback only restarts
        // through a new start command.
        return Service.START_NOT_STICKY;
    }

    public void printLog(String id, String message) {
        Log.d(id, message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is null after a permanent focus loss, hence the check before stopping and
        // releasing it.
        if (mediaPlayer != null) {
            stopMedia();
            mediaPlayer.release();
        }

        // Relies on audioManager having been set by requestAudioFocus during a start command.
        removeAudioFocus();
        registerRecievers(false);
        // Removes the notification posted by startForeground, so no stale controls remain after
        // the service ends.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("AUDIOFOCUS_GAIN", "resume playback ");
                // Playback that the loss paused (3) resumes, and ducked playback gets its volume
                // back, whatever the last action was.
                if (mediaStatus == App.MEDIA_PAUSED_FOCUS || (mediaStatus == App.MEDIA_PLAYING && mediaPlayer.isPlaying())) {
                    // resume playback
                    mediaStatus = App.MEDIA_PLAYING;
                    // A null player means a permanent loss released it; initMediaPlayer rebuilds
                    // it and prepares activeAudio again, and onPrepared starts playback.
                    if (mediaPlayer == null) initMediaPlayer();
                    else if (!mediaPlayer.isPlaying()) mediaPlayer.start();
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            // After a pause action the loss only pauses, keeping the status the action set;
            // otherwise playback ends and the service stops.
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("AUDIOFOCUS_LOSS", " Lost focus for an unbounded amount of time ");
                // Lost focus for an unbounded amount of time: stop playback and release media player
                if (media_Action == App.MEDIA_ACTION_PAUSE_ADD) pauseMedia();
                else {
                    // A permanent loss releases the player and sets it to null, so later code has
                    // to null-check it.
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    mediaStatus = App.MEDIA_NULL_LOSS_FOCUS;
                    appStorage.storeMediaStatus(mediaStatus);
                    sendMediaStateBroadCast();
                    stopSelf(serviceId);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d("LOSS_TRANSIENT", " Lost focus for a short time, but we have to stop ");
                // Same pause-action shortcut as the permanent loss; otherwise only running
                // playback is paused and its position kept for resumeMedia.
                if (media_Action == App.MEDIA_ACTION_PAUSE_ADD) pauseMedia();
                else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        resumePosition = mediaPlayer.getCurrentPosition();
                        // 3 only when playback was paused here, so GAIN does not resume a pause
                        // the user or another interruption made.
                        if (mediaStatus != App.MEDIA_NULL_LOSS_FOCUS)
                            mediaStatus = App.MEDIA_PAUSED_FOCUS;
                    }
                    sendMediaStateBroadCast();
                }

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d("CAN_DUCK", " Lost focus for a short time, but it's ok to keep playing ");
                // Ducking drops the volume to 10%. It is set back to full on GAIN while playing.
                if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion leaves the player stopped, so stopMedia changes nothing, and skipToNext wraps
        // to the first song after the last, so the list plays on without end.
        mediaStatus = App.MEDIA_FINISHED;
        stopMedia();
        skipToNext();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after an error, so a failing song is
        // skipped to the next one.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Reached after prepareAsync in initMediaPlayer; the UI first gets buffering done with the
        // new index, then playback starts and the state follows.
        sendBufferCompleteBroadcast();
        playMedia();
        sendMediaStateBroadCast();
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {

        return false;
    }

    private void initObjects() {

        bufferIntent = new Intent(App.BROADCAST_BUFFER);
        seekIntent = new Intent(App.BROADCAST_SEEKBAR_PROGRESS);
        mediaStateIntent = new Intent(App.BROADCAST_MEDIA_STATE);

        // The status is set to playing and stored before preparation finishes, so the UI already
        // sees playing while buffering.
        mediaStatus = App.MEDIA_PLAYING;
        appStorage.storeMediaStatus(mediaStatus);

        try {
            audioList = appStorage.loadCurrentAudioList();
            audioIndex = appStorage.loadAudioIndex();

            // Rejects a missing index and one past the end of the list; for a list of 4 songs,
            // index 4 stops the service.
            if (audioIndex != -1 && audioIndex < audioList.size()) {
                activeAudio = audioList.get(audioIndex);
            } else {
                stopSelf(serviceId);
            }
        } catch (NullPointerException e) {
            stopSelf(serviceId);
        }
    }

    private void registerRecievers(boolean register) {
        if (register) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                action_head_plug = true;
                registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
            }
            registerReceiver(seekBarReceiver, new IntentFilter(App.BROADCAST_SEEKBAR_CHANGE));
            registerReceiver(mediaAction, new IntentFilter(App.BROADCAST_MEDIA_ACTION));
            registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            registerReceiver(activityStateReceiver, new IntentFilter(App.BROADCAST_ACTIVITY_STATE));
            // Starts listening to call state; the unregister branch stops it with LISTEN_NONE.
            callStateListener();
        } else {
            if (phoneStateListener != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            if (action_head_plug) {
                unregisterReceiver(headsetReceiver);
                action_head_plug = false;
            }

            unregisterReceiver(activityStateReceiver);
            unregisterReceiver(mediaAction);
            unregisterReceiver(seekBarReceiver);
            unregisterReceiver(becomingNoisyReceiver);
            // Ends the 500 ms update loop so it does not outlive the service.
            handler.removeCallbacks(sendUpdatesToUI);
        }
    }

    private BroadcastReceiver activityStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleActivityState(intent);
        }
    };

    private BroadcastReceiver mediaAction = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra is read as MEDIA_ACTION_PAUSE; the value is kept in media_Action for
            // onAudioFocusChange.
            media_Action = intent.getIntExtra(Player.MEDIA_ACTION_EXTRA_KEY, App.MEDIA_ACTION_PAUSE);

            // 1 play, 2 pause, 3 next, 4 previous, 5 seek forward, 6 seek back, 7 pause
            switch (media_Action) {
                case App.MEDIA_ACTION_PAUSE:
                    // This check passes for every status except MEDIA_NULL_LOSS_FOCUS, so a pause
                    // is attempted unless a permanent focus loss released the player.
                    if (mediaStatus == App.MEDIA_PLAYING || mediaStatus != App.MEDIA_NULL_LOSS_FOCUS) {
                        mediaStatus = App.MEDIA_PAUSED_FROM_UI;
                        pauseMedia();
                    }

                    break;
                case App.MEDIA_ACTION_PLAY:
                    if (canResume(mediaStatus))
                        resumeMedia();
                    break;
                case App.MEDIA_ACTION_PLAY_PREVIOUS:
                    skipToPrevious();
                    break;
                case App.MEDIA_ACTION_PLAY_NEXT:
                    skipToNext();
                    break;
                case App.MEDIA_ACTION_SEEK_FORWARD:
                    // Seeks 5000 ms; within 5 s of the end seek_song reports failure and the next
                    // song starts instead, for example at 178000 of 180000 ms.
                    seek_song(1, 5000);
                    if (!seekSuc) skipToNext();
                    break;
                case App.MEDIA_ACTION_SEEK_BACKWARD:
                    seek_song(0, 5000);
                    if (!seekSuc) skipToPrevious();
                    break;
                case App.MEDIA_ACTION_PAUSE_ADD:
                    if (mediaStatus == App.MEDIA_PLAYING || mediaStatus != App.MEDIA_NULL_LOSS_FOCUS) {
                        mediaStatus = App.MEDIA_PAUSED_FROM_UI;
                        pauseMedia();
                    }
                    break;
            }
        }
    };

    /**
     * The paused statuses that play resumes from: the pause actions set 5, a headset unplug 9,
     * becoming noisy 4 and a transient focus loss 3. The Player's play button uses it too.
     */
    public static boolean canResume(int status) {
        // MEDIA_PAUSED_CALL_STATE is not in this set, so a play action leaves a call pause alone;
        // the call listener resumes that one when the call ends.
        return status == App.MEDIA_PAUSED_FROM_UI || status == App.MEDIA_PAUSED || status == App.MEDIA_PAUSED_HEAD_PLUG
                || status == App.MEDIA_PAUSED_BECOMING_NOISY || status == App.MEDIA_PAUSED_FOCUS;
    }

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        private boolean headsetConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra with new plug state
            if (intent.hasExtra("state")) {
                // headsetConnected changes only on a real state change, so a repeated broadcast
                // with the same state keeps headsetSwitch and repeats the previous outcome.
                if (headsetConnected && intent.getIntExtra("state", 0) == 0) {
                    headsetConnected = false;
                    headsetSwitch = 0;
                } else if (!headsetConnected && intent.getIntExtra("state", 0) == 1) {
                    headsetConnected = true;
                    headsetSwitch = 1;
                }
            }
            switch (headsetSwitch) {
                case 0:
                    mediaStatus = App.MEDIA_PAUSED_HEAD_PLUG;
                    headsetDisconnected();
                    break;
                case 1:
                    break;
            }
        }
    };

    private void headsetDisconnected() {
        pauseMedia();
    }

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mediaStatus = App.MEDIA_PAUSED_BECOMING_NOISY;
            pauseMedia();
        }
    };

    private BroadcastReceiver seekBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateSeekPos(intent);
        }
    };

    private void callStateListener() {
        telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Only playback that is running is paused for the call and resumed after it.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaStatus = App.MEDIA_PAUSED_CALL_STATE;
                            pauseMedia();
                            isPausedInCall = true;
                            ongoingCall = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null) {
                            if (ongoingCall) {
                                ongoingCall = false;
                                isPausedInCall = false;
                                mediaStatus = App.MEDIA_PLAYING;
                                // Resumes at resumePosition, which pauseMedia saved when the call
                                // started.
                                resumeMedia();
                            }
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void sendBufferingBroadcast() {
        bufferIntent.putExtra(BUFFER_STATE_EXTRA_KEY, 1);
        sendBroadcast(bufferIntent);
    }

    private void sendBufferCompleteBroadcast() {
        bufferIntent.putExtra(BUFFER_STATE_EXTRA_KEY, 0);
        // The index lets the UI show which song finished buffering, since skips change it inside
        // the service.
        bufferIntent.putExtra(MEDIA_INDEX_EXTRA_KEY, audioIndex);
        sendBroadcast(bufferIntent);
    }

    private void handleActivityState(Intent state) {

        if (state.hasExtra(Player.ACT_STATE_EXTRA_KEY)) {
            // Read only when the extra is present; other intents leave the flag unchanged.
            activityPaused = state.getBooleanExtra(Player.ACT_STATE_EXTRA_KEY, false);
        }
    }

    private void initNotification() {

        // Defaults describe a playing song: a pause icon whose request code 3 sends
        // MEDIA_ACTION_PAUSE; any other status shows play with request code 2.
        int playPauseBtn = android.R.drawable.ic_media_pause;
        PendingIntent play_pauseAction = playbackAction(3);
        String title = "pause";
        if (mediaStatus != App.MEDIA_PLAYING) {
            playPauseBtn = android.R.drawable.ic_media_play;
            play_pauseAction = playbackAction(2);
            title = "play";
        }

        // Decoded on every rebuild, which happens on every 500 ms tick while playing.
        Bitmap albumArt = BitmapFactory.decodeResource(getResources(), activeAudio.getSongImageId());

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(
                this, App.CHANNEL_1_ID)
                .setSmallIcon(R.mipmap.ic_music_logo_list)
                .setContentTitle(activeAudio.getSongName())
                .setContentText(new Utilities().milliSecondsToTimer(mediaPosition))
                .setLargeIcon(albumArt)
                .addAction(android.R.drawable.ic_media_previous, "Previous", playbackAction(0))
                .addAction(android.R.drawable.ic_media_rew, "seek back", playbackAction(1))
                .addAction(playPauseBtn, title, play_pauseAction)
                .addAction(android.R.drawable.ic_media_ff, "seekfor", playbackAction(4))
                .addAction(android.R.drawable.ic_media_next, "next", playbackAction(5))
                .setStyle(new NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 2, 4))
                .setSubText(new Utilities().milliSecondsToTimer(mediaMax))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true);

        Notification notification = builder.build();

        // Called again on each state change and tick with the same id, which updates the one
        // foreground notification; setOnlyAlertOnce keeps these updates silent.
        startForeground(NOTIFICATION_ID, notification);

    }

    public PendingIntent playbackAction(int actionNumber) {
        Intent playbackAction = new Intent(App.BROADCAST_MEDIA_ACTION);
        // Numbers map to actions as 0 previous, 1 seek back, 2 play, 3 pause, 4 seek forward, 5
        // next, and any other value gives null. The number is also the request code, because
        // extras do not make PendingIntents distinct, so equal codes would make all buttons share
        // one intent.
        switch (actionNumber) {
            case 3:
                playbackAction.putExtra(Player.MEDIA_ACTION_EXTRA_KEY, App.MEDIA_ACTION_PAUSE);
                return PendingIntent.getBroadcast(this, actionNumber, playbackAction, 0);

            case 2:
                playbackAction.putExtra(Player.MEDIA_ACTION_EXTRA_KEY, App.MEDIA_ACTION_PLAY);
                return PendingIntent.getBroadcast(this, actionNumber, playbackAction, 0);

            case 1:
                playbackAction.putExtra(Player.MEDIA_ACTION_EXTRA_KEY, App.MEDIA_ACTION_SEEK_BACKWARD);
                return PendingIntent.getBroadcast(this, actionNumber, playbackAction, 0);

            case 4:
                playbackAction.putExtra(Player.MEDIA_ACTION_EXTRA_KEY, App.MEDIA_ACTION_SEEK_FORWARD);
                return PendingIntent.getBroadcast(this, actionNumber, playbackAction, 0);

            case 0:
                playbackAction.putExtra(Player.MEDIA_ACTION_EXTRA_KEY, App.MEDIA_ACTION_PLAY_PREVIOUS);
                return PendingIntent.getBroadcast(this, actionNumber, playbackAction, 0);

            case 5:
                playbackAction.putExtra(Player.MEDIA_ACTION_EXTRA_KEY, App.MEDIA_ACTION_PLAY_NEXT);
                return PendingIntent.getBroadcast(this, actionNumber, playbackAction, 0);

            default:
                break;
        }
        return null;
    }

    private void setupHandler() {
        // Removing first keeps only one loop running; posting twice would double the update rate.
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 500);
    }

    private Runnable sendUpdatesToUI = new Runnable() {
        @Override
        public void run() {
            sendMediaPosition();
            // Reposts itself, so broadcasts repeat every 500 ms until removeCallbacks stops them.
            handler.postDelayed(this, 500);
        }
    };

    private void sendMediaPosition() {

        // The status is tested first because a permanent focus loss sets it together with nulling
        // the player, and the short circuit then skips isPlaying.
        if (mediaStatus == App.MEDIA_NULL_LOSS_FOCUS || !mediaPlayer.isPlaying()) {

            if (!activityPaused && mediaStatus != App.MEDIA_NULL_LOSS_FOCUS) {
                sendMediaStateBroadCast();
            }
        } else {

            mediaPosition = mediaPlayer.getCurrentPosition();
            mediaMax = mediaPlayer.getDuration();
            seekIntent.putExtra(MEDIA_POS_EXTRA_KEY, mediaPosition);
            seekIntent.putExtra(MEDIA_MAX_EXTRA_KEY, mediaMax);
            seekIntent.putExtra(MEDIA_STATE_EXTRA_KEY, mediaStatus);
            // Rebuilding the notification on each tick keeps its elapsed-time text current, for
            // example showing the new position every 500 ms.
            initNotification();
            sendBroadcast(seekIntent);
        }
    }

    private void updateSeekPos(Intent seekpos) {
        int seekPos = seekpos.getIntExtra(Player.SEEK_POS_EXTRA_KEY, 0);
        // While playing the seek applies at once and the update loop restarts; while paused the
        // position is kept for resumeMedia to seek to.
        if (mediaPlayer.isPlaying()) {
            handler.removeCallbacks(sendUpdatesToUI);
            mediaPlayer.seekTo(seekPos);
            setupHandler();
        } else {
            resumePosition = seekPos;
        }
    }

    /**
     * moves to the previous or next audio in the list, wrapping around at the ends
     *
     * @param direction 0 for previous, anything else for next
     */
    public void updateAudioIndex(int direction) {

        // Wraps at both ends: with 3 songs, previous from index 0 gives 2 and next from index 2
        // gives 0.
        if (direction == 0) {
            if (audioIndex == 0) {
                audioIndex = audioList.size() - 1;
                activeAudio = audioList.get(audioIndex);
            } else {
                --audioIndex;
                activeAudio = audioList.get(audioIndex);
            }
        } else {
            if (audioIndex == audioList.size() - 1) {
                audioIndex = 0;
                activeAudio = audioList.get(audioIndex);
            } else {
                ++audioIndex;
                activeAudio = audioList.get(audioIndex);
            }
        }
        appStorage.storeAudioIndex(audioIndex);
    }

    private boolean requestAudioFocus() {
        Log.d("Functions", " requestAudioFocus() ");
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Requests long-lasting focus on the music stream; this service receives later changes
        // through onAudioFocusChange.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean removeAudioFocus() {
        Log.d("Functions", " removeAudioFocus() ");
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    private void setupListeners() {
        // Recreates the player after a permanent focus loss nulled it, so initMediaPlayer can
        // always rely on a player with callbacks attached.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    public void sendMediaStateBroadCast(){
        // The state intent is reused, so its extra is replaced with the current mediaStatus before
        // each send.
        if (mediaStateIntent.hasExtra(MEDIA_STATE_EXTRA_KEY)) mediaStateIntent.removeExtra(MEDIA_STATE_EXTRA_KEY);
        mediaStateIntent.putExtra(MEDIA_STATE_EXTRA_KEY, mediaStatus);
        sendBroadcast(mediaStateIntent);
    }

    /**
     * initialize the media player to play audio
     */
    private void initMediaPlayer() {
        setupListeners();
        // Reset returns the player to the idle state, which setDataSource requires after a
        // previous song.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        sendBufferingBroadcast();
        if (!mediaPlayer.isPlaying()) {
            try {
                AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(activeAudio.getAudioId());
                // Raw resources sit inside the package at an offset, so older APIs need the
                // descriptor, start offset and length passed separately.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) mediaPlayer.setDataSource(descriptor);
                else
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player keeps its own copy of the descriptor.
                descriptor.close();

                sendBufferingBroadcast();
                // Preparation finishes asynchronously and calls onPrepared, which starts playback;
                // the update loop starts now and reports state until then.
                mediaPlayer.prepareAsync();
                setupHandler();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void playMedia() {
        if (!mediaPlayer.isPlaying()) {
            mediaStatus = App.MEDIA_PLAYING;
            // Start is skipped when already playing, so a repeated onPrepared or play does not
            // rebroadcast state.
            mediaPlayer.start();
            sendMediaStateBroadCast();
            initNotification();
        }
    }

    public void stopMedia() {

        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaStatus = App.MEDIA_FINISHED;
            mediaPlayer.stop();
            sendMediaStateBroadCast();
            initNotification();
        }
    }

    public void pauseMedia() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The position is saved so resumeMedia, the call listener and focus regain continue
            // from the same point.
            resumePosition = mediaPlayer.getCurrentPosition();
            sendMediaStateBroadCast();
            initNotification();
        }
    }

    public void resumeMedia() {
        if (!mediaPlayer.isPlaying()) {
            // Seeks back to the saved position before starting, so a stop or a seek made while
            // paused takes effect on resume.
            mediaPlayer.seekTo(resumePosition);
            mediaPlayer.start();
            mediaStatus = App.MEDIA_PLAYING;
            sendMediaStateBroadCast();
            initNotification();
        }
    }

    public void skipToNext() {
        // The index moves and is stored before the player is reset, so initMediaPlayer loads the
        // new song.
        updateAudioIndex(1);
        stopMedia();
        mediaPlayer.reset();
        initMediaPlayer();
    }

    public void skipToPrevious() {
        updateAudioIndex(0);
        stopMedia();
        mediaPlayer.reset();
        initMediaPlayer();
    }

    /**
     * seek forward or backward by the given number of milliseconds
     *
     * @param direction 1 for forward, 0 for backward
     * @param time   seek step in milliseconds
     */
    public void seek_song(int direction, int time) {
        try {
            // Example backward: at 3000 ms of a 180000 ms song, 3000 is not above 5000, so seekSuc
            // becomes false and the caller skips to the previous song.
            int end = mediaPlayer.getDuration();
            int cur = mediaPlayer.getCurrentPosition();
            int timeLeft = end - cur;

            switch (direction) {
                case 0:
                    if (cur > time) {
                        mediaPlayer.seekTo(cur - time);
                        seekSuc = true;
                    } else
                        seekSuc = false;
                    break;
                case 1:
                    if (timeLeft > time) {
                        mediaPlayer.seekTo(cur + time);
                        seekSuc = true;
                    } else
                        seekSuc = false;
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (EmptyStackException e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
}
