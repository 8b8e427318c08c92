/*
 * Plays the game screen end to end. registerSounds gives the pour and drink media their lengths
 * and records every MediaPlayer created. startGame goes from the menu into MainActivity and gives
 * its BeerSurfaceView a 480 by 800 surface. tick runs one frame after sleeping the given
 * milliseconds. Between frames the tests feed accelerometer readings with hold, inspect the drawn
 * frame through draw and bubbles, and read each sound's player state with sound.
 */
package com.zenrarix.virtualbeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The game screen as the menu opens it and the settings it applies. The host
 * registers the sounds' media and gives the view its surface; the view's render thread draws on
 * no canvas here, so the test ticks update() from a thread of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Filled by the create listener in creation order; sound searches it by data source.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private BeerSurfaceView view;

    @Before
    public void registerSounds() {
        // A short pour, so that the fill visibly follows the sound's length, not the 4 s default.
        addMedia(R.raw.sound_pour, 1000);
        addMedia(R.raw.sound_drink, 2000);
        // Registered before any activity starts, so every player the game creates is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The device's accelerometer.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static DataSource source(int id) {
        // sound compares players against this same URI, so the package and raw id must match what
        // the game gave its player for a sound to be found.
        return DataSource.toDataSource("android.resource://com.zenrarix.virtualbeer/" + id);
    }

    /**
     * Returns the first matching player's state, or null when no player used that sound.
     */
    private ShadowMediaPlayer.State sound(int id) {
        for (ShadowMediaPlayer player : players) {
            if (player.getDataSource().equals(source(id))) {
                return player.getState();
            }
        }
        return null;
    }

    private static void addMedia(int id, int ms) {
        // The first argument is the duration in ms; the second is the preparation delay, here 0.
        ShadowMediaPlayer.addMediaInfo(source(id), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private MainActivity startGame(Activity menu) {
        menu.findViewById(R.id.button_start).performClick();
        MainActivity game = (MainActivity) Start.follow(shadowOf(menu).getNextStartedActivity());
        view = game.findViewById(R.id.mainview_beer);
        // The fake holder does not call its callbacks on its own, so surfaceCreated is sent by
        // hand before the size is emitted.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Format 0, 480 by 800, the same size draw's bitmap uses.
        holder.emitSurfaceChanged(0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** One frame of the game, ms after the last one. */
    private void tick(int ms) throws InterruptedException {
        Thread.sleep(ms);
        // update runs off the main thread, as on a render thread. join waits for the frame to
        // finish, and idle then runs whatever it posted to the main looper, such as starting
        // another activity.
        Thread frame = new Thread(view::update);
        frame.start();
        frame.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The accelerometer's reading (m/s², along the device's x and y axes). */
    private static void hold(Activity game, float x, float y) {
        SensorManager sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        // Values are x, y and z. z stays 0, so only the tilt in the screen's plane is set.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, 0}).build());
    }

    private String draw() {
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Robolectric's bitmap shadow records drawing calls as text, and the assertions search
        // that text for drawable names.
        view.drawBeer(new Canvas(bitmap));
        return shadowOf(bitmap).getDescription();
    }

    private static int bubbles(String drawn) {
        // Counts bubble drawings as the number of pieces the description splits into, minus one.
        return drawn.split("drawable/bubble ").length - 1;
    }

    @Test
    public void startFillsTheGlassOverThePourSound() throws Exception {
        startGame(Start.launch());
        // The first frame counts 500 ms: half the 1000 ms pour, and a bubble every 100 ms.
        tick(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(R.raw.sound_pour));
        String drawn = draw();
        // The description is the assertion message, so a failure shows what was drawn.
        assertTrue(drawn, drawn.contains("drawable/foam21 "));
        // 500 ms at one bubble every 100 ms gives 5.
        assertEquals(5, bubbles(drawn));

        // After this frame, over 1000 ms have counted, past the pour's length. The pour sound is
        // paused and the foam drawable is foam0.
        tick(600);
        assertEquals(ShadowMediaPlayer.State.PAUSED, sound(R.raw.sound_pour));
        assertTrue(draw().contains("drawable/foam0 "));
    }

    @Test
    public void tiltedToTheMouthItDrinksThenOffersToRemoveAds() throws Exception {
        Activity menu = Start.launch();
        MainActivity game = startGame(menu);
        tick(0);
        tick(600);
        // 9.8 m/s² along x puts all of gravity sideways.
        hold(game, 9.8f, 0);

        Intent next = null;
        // Allows at most 300 frames of 50 ms, about 15 s, for the drink to finish and the game to
        // start its next activity. If none starts, next stays null and the assertions below fail.
        for (int i = 0; i < 300 && next == null; i++) {
            tick(50);
            next = shadowOf(game).getNextStartedActivity();
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(R.raw.sound_drink));
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(game.isFinishing());

        assertTrue(next.getBooleanExtra("just4funmobile.removeadsdialog", false));
        assertTrue(game.isFinishing());

        // The loading screen hands the extra on, and the menu offers to remove ads at its price.
        Start.follow(next);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertEquals("Do you want to remove all ads for €0.99?", shadowOf(offer).getMessage());
    }

    @Test
    public void turningTheDeviceWithItsScreenKeepsTheTilt() throws Exception {
        MainActivity game = startGame(Start.launch());
        tick(0);
        hold(game, 9.8f, 0);
        // getField returns the view's own array, so tilt[0] read later reflects the second
        // reading.
        float[] tilt = ReflectionHelpers.getField(view, "tiltInput");
        float upright = tilt[0];
        // Turned 90 degrees, the device reads gravity along the screen's x axis on its -y axis.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        hold(game, 0, -9.8f);
        // (0, -9.8) at ROTATION_90 must map to the same screen tilt as (9.8, 0) did upright.
        assertEquals(upright, tilt[0], 0.001f);
    }

    @Test
    public void aSoundThatFailsToLoadLeavesTheGamePlayable() throws Exception {
        // Setting the drink's data source now throws; the game must still run, with the pour
        // unaffected.
        ShadowMediaPlayer.addException(source(R.raw.sound_drink), new IOException("unsupported"));
        startGame(Start.launch());
        tick(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, sound(R.raw.sound_pour));
    }

    @Test
    public void backGoesToTheMenuThroughTheLoadingScreen() {
        MainActivity game = startGame(Start.launch());
        game.onBackPressed();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(game.isFinishing());
        assertTrue(Start.follow(next) instanceof MenuActivity);
    }

    @Test
    public void settingsAreSavedOnDoneAndBackAndTheGameAppliesThem() throws Exception {
        // Each step starts from a new menu, which loads what the settings saved.
        SettingsActivity settings = openSettings();
        SeekBar interval = settings.findViewById(R.id.bubbles_count_seekBar);
        CheckBox sound = settings.findViewById(R.id.soundenabled_checkBox);
        // The defaults: 100 ms between bubbles, sound on.
        assertEquals(75, interval.getProgress());
        assertTrue(sound.isChecked());
        // Fewest bubbles: one every 250 ms.
        interval.setProgress(0);
        sound.setChecked(false);
        settings.onButtonDone(null);

        startGame(Start.launch());
        tick(0);
        // With sound off, the pour's player is prepared but never started.
        assertEquals(ShadowMediaPlayer.State.PREPARED, sound(R.raw.sound_pour));
        // At 250 ms per bubble, the first frame's 500 ms yields 2.
        assertEquals(2, bubbles(draw()));

        settings = openSettings();
        interval = settings.findViewById(R.id.bubbles_count_seekBar);
        assertEquals(0, interval.getProgress());
        assertFalse(((CheckBox) settings.findViewById(R.id.soundenabled_checkBox)).isChecked());
        interval.setProgress(100);
        // Back saves as well, and the next openSettings reads what it saved.
        settings.onBackPressed();
        assertEquals(100, ((SeekBar) openSettings().findViewById(R.id.bubbles_count_seekBar))
                .getProgress());
    }

    /**
     * Launches a fresh menu each time, so the settings screen shows what was last stored.
     */
    private static SettingsActivity openSettings() {
        Activity menu = Start.launch();
        menu.findViewById(R.id.button_settings).performClick();
        return (SettingsActivity) Start.follow(shadowOf(menu).getNextStartedActivity());
    }
}
