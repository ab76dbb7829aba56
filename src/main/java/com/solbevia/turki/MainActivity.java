/*
 * Splash screen: it shows its layout, then opens Home after 4000 ms and finishes itself. The delay
 * runs on a Timer thread and is moved onto the UI thread to start the activity. Destroying the
 * splash first cancels the pending start.
 */
package com.solbevia.turki;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
    private static final int WAIT_TIME = 4000;
    private Timer waitTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        waitTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask.run executes on the Timer's own thread; starting the activity and
                // finishing are moved to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startMainActivity();
                    }
                });
            }
        };
        waitTimer.schedule(task, WAIT_TIME);

    }

    private void startMainActivity() {
        // Cancelling ends the timer's background thread once the single task has fired.
        waitTimer.cancel();
        waitTimer.purge();

        Intent intent = new Intent(this, Home.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back in Home does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left by Back or recreated opens no Home of its own.
        waitTimer.cancel();
    }
}
