/*
 * Application subclass that, at process start, keeps a static reference to itself, initializes
 * OneSignal push messaging and registers two notification channels. It also holds shared
 * constants: intent action strings for broadcasts and integer codes for media states and media
 * actions. getInstance hands out the stored reference, which the constructor sets before onCreate
 * runs.
 */
package com.solbevia.turki;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.onesignal.OneSignal;

public class App extends Application {

    /**
     * Set in both the constructor and onCreate, so getInstance returns this object once the
     * process has built it.
     */
    private static App mInstance;
    public static final String CHANNEL_1_ID = "channel1";
    public static final String CHANNEL_1_NAME = "Music Channel";
    public static final String CHANNEL_2_ID = "channel2";
    public static final String CHANNEL_2_NAME = "Messages Channel";

    /**
     * Action names for broadcast intents; a sender and its receiver only match when both use the
     * same string.
     */
    public static final String BROADCAST_MEDIA_STATE = "com.htadev.modifiedmusic.mediaState";
    public static final String BROADCAST_MEDIA_ACTION = "com.htadev.modifiedmusic.mediaAction";
    public static final String BROADCAST_ACTIVITY_STATE = "com.htadev.modifiedmusic.activitystate";
    public static final String BROADCAST_BUFFER = "com.htadev.modifiedmusic.broadcastbuffer";
    public static final String BROADCAST_SEEKBAR_PROGRESS = "com.htadev.modifiedmusic.seekbarprogress";
    public static final String BROADCAST_SEEKBAR_CHANGE = "com.htadev.modifiedmusic.sendseekbar";

    /**
     * State codes and action codes reuse numbers: MEDIA_PAUSED_CALL_STATE and MEDIA_ACTION_PAUSE
     * are both 2, for example. A receiver must therefore know which broadcast an int came from
     * before reading it.
     */
    public static final int MEDIA_PAUSED = 0;
    public static final int MEDIA_PLAYING = 1;
    public static final int MEDIA_FINISHED = 7;
    public static final int MEDIA_NULL_LOSS_FOCUS = 8;
    public static final int MEDIA_PAUSED_CALL_STATE = 0x02;
    public static final int MEDIA_PAUSED_FOCUS = 0x03;
    public static final int MEDIA_PAUSED_BECOMING_NOISY = 0x04;
    public static final int MEDIA_PAUSED_FROM_UI = 0x05;
    public static final int MEDIA_PAUSED_FROM_NOTIFICATION = 0x06;
    public static final int MEDIA_PAUSED_HEAD_PLUG = 0x09;
    public static final int MEDIA_ACTION_PLAY = 0x01;
    public static final int MEDIA_ACTION_PAUSE = 0x02;
    public static final int MEDIA_ACTION_PAUSE_ADD = 0x07;
    public static final int MEDIA_ACTION_PLAY_NEXT = 0x03;
    public static final int MEDIA_ACTION_PLAY_PREVIOUS = 0x04;
    public static final int MEDIA_ACTION_SEEK_FORWARD = 0x05;
    public static final int MEDIA_ACTION_SEEK_BACKWARD = 0x06;




    public App() {
        mInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance=this;
        // Notifications that arrive while the app is in the foreground are still shown as
        // notifications. The device is unsubscribed when the user turns notifications off.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        createNotificationChannels();

    }

    private void createNotificationChannels() {
        // NotificationChannel exists only from API 26 (O). On older devices no channel is created,
        // and notifications are posted without one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel1 = new NotificationChannel(
                    CHANNEL_1_ID,
                    CHANNEL_1_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationChannel1.setDescription("Music Player Channel");
            // On a secure lock screen, VISIBILITY_PRIVATE hides the content of music
            // notifications.
            notificationChannel1.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel1.enableLights(false);

            NotificationChannel notificationChannel2 = new NotificationChannel(
                    CHANNEL_2_ID,
                    CHANNEL_2_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel2.setDescription("Messages Channel");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel1);
            notificationManager.createNotificationChannel(notificationChannel2);
        }
    }

    /**
     * Returns null only if called before the Application object has been constructed.
     */
    public static synchronized App getInstance(){
        return mInstance;
    }
}
