/*
 * Drives remove-ads purchases through the real screens. Each test launches the app, reaches the
 * settings screen and clicks remove ads. BillingService.finishPurchase then decides the purchase's
 * outcome. Assertions read both the stored ownership, through BillingManager.isAdsRemoved, and the
 * visibility of the settings' buttons.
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
import android.widget.Button;

import com.zenrarix.virtualbeer.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import billingservice.BillingService;

/**
 * Remove ads, through the menu's offer and the settings' button. The store's
 * billing is the stand-in, which answers unpaid until the test pays.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The intent the game sends after a drink: back to the loading screen, with the extra that
     * makes the menu offer to remove ads.
     */
    private static Intent backFromTheGame(Activity from) {
        return new Intent(from, LoadingActivity.class)
                .putExtra("just4funmobile.removeadsdialog", true);
    }

    @Test
    public void theMenuOfferOpensTheSettingsWhichBuyOnlyOncePaid() {
        Activity menu = Start.launch();
        Start.follow(backFromTheGame(menu));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the offer starts the settings. idle runs any work the click posted to the main
        // looper before the started activity is read.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The offer's owner is the menu that showed it, so its next started activity is the
        // settings screen.
        Activity settings = Start.follow(shadowOf(offer.getOwnerActivity())
                .getNextStartedActivity());
        Button removeAds = settings.findViewById(R.id.button_removeAds);
        // The label carries the price that billing reported when it connected.
        assertEquals("Remove ads (€0.99)", removeAds.getText().toString());

        // The purchase waits for the user to pay: unpaid, nothing is removed.
        assertFalse(BillingManager.isAdsRemoved(settings));
        BillingService.finishPurchase(true);
        assertTrue(BillingManager.isAdsRemoved(settings));
        assertEquals(View.GONE, removeAds.getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.button_consent).getVisibility());
    }

    @Test
    public void aPurchaseCompletedWhileTheSettingsArePausedAppliesOnResume() {
        Activity menu = Start.launch();
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the first run's instructions
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        Button removeAds = controller.get().findViewById(R.id.button_removeAds);
        removeAds.performClick();
        // The purchase completes while the screen is paused. The button must stay visible until
        // resume applies the removal.
        controller.pause();
        BillingService.finishPurchase(true);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        controller.resume();
        assertEquals(View.GONE, removeAds.getVisibility());

        // Ads are removed: the menu no longer offers it.
        Start.follow(backFromTheGame(menu));
        // The latest dialog may still be the dismissed instructions, so the check is that nothing
        // is showing, not that no dialog exists.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aCancelledPurchaseRemovesNothing() {
        Start.launch();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.button_removeAds).performClick();
        // false completes the purchase unsuccessfully, which reaches onBillingFailed and leaves
        // the stored ownership unset.
        BillingService.finishPurchase(false);
        assertFalse(BillingManager.isAdsRemoved(settings));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.button_removeAds).getVisibility());
    }
}
