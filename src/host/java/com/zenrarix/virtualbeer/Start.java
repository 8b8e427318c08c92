/*
 * Drives the app under Robolectric the way a launcher would. launch resolves the package's launch
 * intent, and follow builds each activity that an intent names. After each one, follow lets the
 * main looper run for 1.2 s and takes the next activity that one started. start prints the last
 * screen's visible text and any dialog that is showing. The tests reuse launch and follow, so
 * preferences written by one step carry over into the next launch within the same test.
 */
package com.zenrarix.virtualbeer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The host's part of starting the app, with Robolectric as the host: starts the manifest's
 * MAIN/LAUNCHER activity, then each activity of this app that the running one starts, until a
 * screen waits for the user, and prints that screen. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Activity screen = launch();
        StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getName() + "\n");
        describe(screen.getWindow().getDecorView(), out);
        // The latest dialog may belong to an earlier activity or may already be dismissed, so it
        // is printed only while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        System.out.print(out);
    }

    /**
     * Starts the app from its launcher entry, as Android does.
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the intent's activity and each activity of this app that it starts in turn; returns
     * the last, with the intro's 1.2 s run.
     */
    public static Activity follow(Intent intent) {
        Activity activity = null;
        // Stops when the activity started nothing, which gives null. It also stops at an intent
        // without a component, such as an implicit view intent, which no class here can build.
        while (intent != null && intent.getComponent() != null) {
            try {
                // setup takes the activity through create, start, resume and visible. The
                // component's class must load in this process; otherwise the
                // ClassNotFoundException is rethrown as IllegalStateException.
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent()
                        .getClassName()).asSubclass(Activity.class), intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // This is virtual time, not real. The 1200 ms lets delayed runnables such as the
            // intro's run before the next started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static void describe(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so their labels print as well. Views with no text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
