package com.solbevia.turki.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import com.solbevia.turki.Utils.AppStorage;

/**
 * Started service that counts seconds down to zero on a worker thread, sleeping one second per
 * step, then stops itself.
 */
public class AddsService extends Service {



    private static final String TAG = "AddIntentService";
    AppStorage appStorage;

    boolean isCounter = false;

    int seconds = 10;



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        appStorage = new AppStorage(this);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onHandleIntent");


        String input = " input";
        if(intent != null){

            input = intent.getStringExtra("inputExtra");
            // Missing extras keep the previous values, which carry over between starts of the same
            // instance.
            seconds = intent.getIntExtra("seconds", seconds);
            isCounter = intent.getBooleanExtra("type", isCounter);

        }

        // In counter mode, the stored seconds replace any "seconds" extra.
        if(isCounter){
            seconds = appStorage.loadAddCounterSeconds();
        }





        // Runs seconds + 1 steps, so 10 takes about 11 seconds, on its own thread so that the main
        // thread is not held. Reaching 0 always stores 0, whatever the mode, and the service then
        // stops itself.
        final String name = input;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = seconds; i >= 0 ; --i) {
                    Log.d(TAG, name + " - " + i) ;

                        SystemClock.sleep(1000);
                        if(isCounter)
                            appStorage.storeAddCounterSeconds(i);
                        if(i == 0) {
                            Log.d(TAG, "done");
                            appStorage.storeAddCounterSeconds(0);
                        }
                }
                stopSelf(startId);
            }
        }).start();

        return super.onStartCommand(intent, flags, startId);


    }
}
