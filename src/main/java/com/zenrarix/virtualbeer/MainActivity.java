/*
 * Runs the full-screen beer screen. It loads saved settings into an AppPreferences and hands them,
 * along with sound loading, to the BeerSurfaceView in onStart, then releases the sounds in onStop.
 * Accelerometer events reach the view only between onResume, which registers it as listener, and
 * onPause, which unregisters it. Leaving, whether by back or by a call to goToLoadingScreen, stops
 * the view's thread and replaces the whole task with LoadingActivity.
 */
package com.zenrarix.virtualbeer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class MainActivity extends Activity {

    private AppPreferences settings;

    private BeerSurfaceView beerView;
    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * The view's thread is stopped before the activity finishes. NEW_TASK with CLEAR_TASK empties
     * the current task, so back cannot return here. The extra uses the same key MenuActivity
     * checks before offering its remove-ads dialog.
     */
    private void openLoadingScreen() {
        beerView.stopThread();
        Intent intObj = new Intent(this, LoadingActivity.class);
        intObj.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intObj.putExtra("just4funmobile.removeadsdialog", true);
        startActivity(intObj);
        finish();
    }

    @Override
    public void onBackPressed() {
        openLoadingScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.log("onCreate");
        setContentView(R.layout.mainview_beer);
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // settings starts null on a new instance, so it is built from resource defaults here and
        // stored values are then loaded over it.
        if (settings == null) {
            settings = new AppPreferences(getResources());
        }
        SharedPreferences sp = getSharedPreferences("SHARED_VIRTUAL_BEER",
                Context.MODE_PRIVATE);
        settings.load(sp, getResources());

        beerView = findViewById(R.id.mainview_beer);
        beerView.activity = this;

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without an accelerometer; onPause and onResume
        // then skip the listener calls.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        DebugLog.log("onCreate ended");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLog.log("onPause _sensorAccel == null ?" + (accelerometer == null));
        if (accelerometer != null)
            sensorManager.unregisterListener(beerView);
        DebugLog.log("onPause Ended");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("onResume _sensorAccel == null ?" + (accelerometer == null));
        if (accelerometer != null)
            sensorManager.registerListener(beerView, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        DebugLog.log("onResume Ended");
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLog.log("onStart");
        beerView.applySettings(settings);
        beerView.loadSounds();
        DebugLog.log("onStart Ended");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLog.log("onStop");
        beerView.releaseSounds();
        DebugLog.log("onStop Ended");
    }

    /**
     * Callable from any thread; the screen switch is posted to the UI thread because it stops the
     * view and finishes the activity.
     */
    public void goToLoadingScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openLoadingScreen();
            }
        });
    }
}
