/*
 * Checks with Robolectric which view intents the main menu and the settings screen fire for their
 * link buttons, dialogs and the other-apps buttons. Each test takes the menu activity from
 * Start.launch and clicks views. Every launch is then read back through opened, which takes
 * started activities off the shadow's queue in the order they happened. install and the
 * checkActivities switch change what the package manager reports, and this is how each test picks
 * the app's branch.
 */
package com.zenrarix.virtualbeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The menu's links and the maker's other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * getNextStartedActivity removes the intent it returns, so each call reads the next launch. If
     * nothing was started it returns null, and getAction then fails the test with a
     * NullPointerException.
     */
    private static String opened(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * The package stays installed for the rest of the test, so every later click in the same test
     * takes the installed branch.
     */
    private static void install(Activity activity, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * AlertDialog delivers a button's listener as a message on the main looper. Idling that looper
     * runs the listener before the caller looks for started activities.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void socialButtonsOpenTheAppWhereInstalledElseTheWeb() {
        Activity menu = Start.launch();
        menu.findViewById(R.id.button_facebook).performClick();
        assertEquals("https://www.facebook.com/just4funmobile", opened(menu));
        menu.findViewById(R.id.button_twitter).performClick();
        assertEquals("https://twitter.com/just4funmobile", opened(menu));

        // From here both packages are installed, so the same two buttons must now open the apps'
        // own URI schemes instead of the web pages.
        install(menu, "com.facebook.katana");
        install(menu, "com.twitter.android");
        menu.findViewById(R.id.button_facebook).performClick();
        assertEquals("fb://page/just4funmobile", opened(menu));
        menu.findViewById(R.id.button_twitter).performClick();
        assertEquals("twitter://user?screen_name=just4funmobile", opened(menu));

        // checkActivities is still off, so startActivity succeeds for market: URIs even though no
        // store app resolves them.
        menu.findViewById(R.id.button_moreapps).performClick();
        assertEquals("market://search?q=pub:Just4Fun", opened(menu));

        // With no store app, only a browser: the store's web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true), startActivity throws for any intent that no activity
        // resolves. The market: search intent fails, and only this exact web URL, registered for
        // the browser below, can open. So the assertion proves the app falls back to the web page.
        String web = "https://play.google.com/store/search?q=pub:Just4Fun";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        menu.findViewById(R.id.button_moreapps).performClick();
        assertEquals(web, opened(menu));
    }

    @Test
    public void instructionsVideoOpensTheVideo() {
        Activity menu = Start.launch();
        menu.findViewById(R.id.button_info).performClick();
        // The info dialog's negative button, not its positive one, is the one that opens the
        // video.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://www.youtube.com/watch?v=Vec6O0zqkg4", opened(menu));
    }

    @Test
    public void aDayAfterTheFirstGameTheRatePromptOpensThisAppsStorePage() {
        Activity menu = Start.launch();
        // The first Start stores the marker and starts the game.
        menu.findViewById(R.id.button_start).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        // The second launch reads the same SHARED_VIRTUAL_BEER preferences, so its Start finds the
        // marker written by the first Start.
        menu = Start.launch();
        menu.findViewById(R.id.button_start).performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like Virtual Beer? Please rate it on Google Play.",
                ((TextView) rate.findViewById(R.id.msg_text)).getText().toString());
        // Null proves the prompt replaces the game launch; nothing starts until a dialog button is
        // pressed.
        assertEquals(null, shadowOf(menu).getNextStartedActivity());
        click(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.zenrarix.virtualbeer", opened(menu));
        // Besides opening the store page, the positive button records appRated as true.
        assertTrue(menu.getSharedPreferences("SHARED_VIRTUAL_BEER", Context.MODE_PRIVATE)
                .getBoolean("virtualbeer.appRated", false));
    }

    @Test
    public void theRatePromptsNegativeButtonStartsTheGame() {
        Activity menu = Start.launch();
        // Writing appRatedTime as 1 directly, with a synchronous commit, is enough for the next
        // launch's Start to show the prompt without playing a first game.
        menu.getSharedPreferences("SHARED_VIRTUAL_BEER", Context.MODE_PRIVATE).edit()
                .putLong("virtualbeer.appRatedTime", 1).commit();
        menu = Start.launch();
        menu.findViewById(R.id.button_start).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherAppsButtonsOpenTheirStorePagesAndHideOnceInstalled() {
        Activity menu = Start.launch();
        menu.findViewById(R.id.otherapps_1).performClick();
        assertEquals("market://details?id=com.zenrarix.placeholder301", opened(menu));

        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        ImageView last = settings.get().findViewById(R.id.settings_othergames_button_7);
        // getCreatedFromResId shows which drawable resource the button was given.
        assertEquals(R.drawable.maker_app_309, shadowOf(last.getDrawable()).getCreatedFromResId());
        last.performClick();
        assertEquals("market://details?id=com.zenrarix.placeholder309", opened(settings.get()));

        install(menu, "com.zenrarix.placeholder309");
        // Pausing and resuming the same controller keeps the same view. The test relies on
        // onResume for the screen to notice the new install and hide the button.
        settings.pause().resume();
        assertEquals(View.GONE, last.getVisibility());
    }
}
