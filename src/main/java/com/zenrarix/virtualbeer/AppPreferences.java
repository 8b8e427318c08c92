/*
 * Holds the app's saved settings as public fields backed by SharedPreferences under fixed keys.
 * Callers construct it with resource defaults, call load to overwrite every field from a
 * preferences file, change fields, then call save with an editor to write all six back together.
 */
package com.zenrarix.virtualbeer;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class AppPreferences {

    public boolean firstTimeRun;
    public int bubbleGeneratorInterval;
    public boolean appRated;
    public boolean soundMute;
    public long lastTimeAd;
    public long appRatedTime;

    /**
     * Only three fields are set here; firstTimeRun, lastTimeAd and appRatedTime keep Java defaults
     * until load runs.
     */
    public AppPreferences(Resources res) {
        this.bubbleGeneratorInterval = res.getInteger(R.integer.bubbles_generator_interval_default);
        this.appRated = false;
        this.soundMute = false;
    }

    public boolean load(SharedPreferences sp, Resources res) {
        bubbleGeneratorInterval = sp.getInt("virtualbeer.bubbleGeneratorInterval",
                res.getInteger(R.integer.bubbles_generator_interval_default));
        appRated = sp.getBoolean("virtualbeer.appRated", false);
        soundMute = sp.getBoolean("virtualbeer.soundMute", false);
        lastTimeAd = sp.getLong("virtualbeer.lastTimeAd", 0);
        // A missing key reads as true, so a fresh install counts as a first run.
        firstTimeRun = sp.getBoolean("virtualbeer.menu.firstTimeRun", true);
        appRatedTime = sp.getLong("virtualbeer.appRatedTime", 0);
        return true;
    }

    public void save(SharedPreferences.Editor editor) {
        editor.putInt("virtualbeer.bubbleGeneratorInterval", bubbleGeneratorInterval);
        editor.putBoolean("virtualbeer.appRated", appRated);
        editor.putBoolean("virtualbeer.soundMute", soundMute);
        editor.putLong("virtualbeer.lastTimeAd", lastTimeAd);
        editor.putBoolean("virtualbeer.menu.firstTimeRun", firstTimeRun);
        editor.putLong("virtualbeer.appRatedTime", appRatedTime);
        editor.commit();
    }
}
