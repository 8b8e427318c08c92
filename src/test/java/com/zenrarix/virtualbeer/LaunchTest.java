/*
 * Checks the route from launch to the menu or the consent screen, using Start to follow activities
 * as a launcher would. Steps within one test share preferences. A later launch therefore sees what
 * an earlier one stored, such as the instructions having been shown or the consent answer.
 */
package com.zenrarix.virtualbeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zenrarix.virtualbeer.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The launcher entry and the consent question.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The menu's buttons, which must all be visible once the intro has run.
     */
    private static final int[] MENU_BUTTONS = {R.id.button_start, R.id.button_settings,
            R.id.button_info, R.id.button_facebook, R.id.button_twitter, R.id.button_moreapps};

    @Test
    public void launchOpensTheMenuWithTheInstructionsOnlyTheFirstTime() {
        Activity menu = Start.launch();
        assertTrue(menu instanceof MenuActivity);
        for (int id : MENU_BUTTONS) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.informations_msg),
                shadowOf(instructions).getMessage());
        // Dismissed, so that the second launch's check is made against either a new dialog or this
        // closed one.
        instructions.dismiss();

        assertTrue(Start.launch() instanceof MenuActivity);
        // Whichever dialog is now the latest, none is showing, because the instructions appear
        // only on the first launch.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aMenuPausedBeforeItsIntroShowsItsButtonsOnResume() {
        // Paused straight after setup, before the 1.2 s intro can finish. The first idle passes
        // that time while paused; the second, after resume, must bring the buttons up.
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class)
                .setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        menu.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        for (int id : MENU_BUTTONS) {
            assertEquals(View.VISIBLE, menu.get().findViewById(id).getVisibility());
        }
    }

    /**
     * German locale in Germany: DE is in the EEA list, so consent is asked before the menu.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void consentIsAskedFirstAndAgainFromTheSettings() {
        Activity consent = Start.launch();
        assertTrue(consent instanceof GDPRCheckActivity);
        // Declining still stores an answer, so the next launch skips the question.
        answer(DialogInterface.BUTTON_NEGATIVE);
        Activity menu = Start.follow(shadowOf(consent).getNextStartedActivity());
        assertTrue(menu instanceof MenuActivity);
        // The answer is stored: the next launch goes straight to the menu.
        assertTrue(Start.launch() instanceof MenuActivity);

        menu.findViewById(R.id.button_settings).performClick();
        Activity settings = Start.follow(shadowOf(menu).getNextStartedActivity());
        View consentButton = settings.findViewById(R.id.button_consent);
        assertEquals(View.VISIBLE, consentButton.getVisibility());
        // The consent button clears the answer and relaunches through the loading screen, which
        // then asks again.
        consentButton.performClick();
        assertTrue(settings.isFinishing());
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(Start.follow(relaunch) instanceof GDPRCheckActivity);
    }

    private static void answer(int button) {
        // idle runs the work the click posted, such as starting the menu, before the test reads
        // the started activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
