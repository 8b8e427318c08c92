/*
 * Runs the main menu. On creation it starts billing with this activity as listener, loads saved
 * preferences and hides the six menu buttons. Each resume reloads the preferences, may show the
 * instructions or a remove-ads dialog, replays the button intro if needed, and starts a background
 * thread that shakes a random promo icon every five seconds. Buttons are revealed only when their
 * slide animations start while the menu is visible, and introStarted records whether that intro
 * must run again. The start button tracks appRatedTime and, once a day has passed, shows a rating
 * dialog instead of opening MainActivity.
 */
package com.zenrarix.virtualbeer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrarix.virtualbeer.billing.BillingListener;
import com.zenrarix.virtualbeer.billing.BillingManager;
import com.zenrarix.virtualbeer.util.ActivityUtils;
import com.zenrarix.virtualbeer.util.SocialLinks;

import java.util.Random;

public class MenuActivity extends Activity implements BillingListener {

    /**
     * Same object as this, used inside anonymous listeners and the shake runnable, where this
     * would refer to them instead.
     */
    MenuActivity self;
    SocialLinks socialLinks;
    IconShakeThread shakeThread;
    Resources resources;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private LinearLayout startButton;
    private LinearLayout infoButton;
    private LinearLayout settingsButton;
    private LinearLayout facebookButton;
    private LinearLayout twitterButton;
    private LinearLayout moreAppsButton;
    private AppPreferences appPreferences;
    /**
     * True between onResume and onPause. Animation listeners and the shake runnable read it on the
     * UI thread to skip work while the menu is hidden.
     */
    private boolean visible;

    /**
     * Loop condition for IconShakeThread; onDestroy clears it to end the loop.
     */
    private boolean running = true;
    /**
     * Created during construction on the UI thread, so runnables posted by the shake thread run on
     * the UI thread and may touch views.
     */
    Handler handler = new Handler();
    /**
     * The four promo icons: ActivityUtils sets them up on each resume, and the shake thread picks
     * one of them at random.
     */
    private final int[] iconIds = new int[] {
            R.id.otherapps_1,
            R.id.otherapps_2,
            R.id.otherapps_3,
            R.id.otherapps_4,
    };

    /**
     * Set when the intro is launched. An animation listener clears it if the animation started
     * while the menu was paused, and the next onResume then replays the intro.
     */
    boolean introStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        resources = getResources();
        setContentView(R.layout.mainview_main_menu);
        BillingManager billingManager = BillingManager.getInstance(this);
        billingManager.setListener(this);
        billingManager.start();
        appPreferences = new AppPreferences(resources);
        SharedPreferences sp = getSharedPreferences("SHARED_VIRTUAL_BEER",
                Context.MODE_PRIVATE);
        appPreferences.load(sp, resources);

        startButton = findViewById(R.id.button_start);
        settingsButton = findViewById(R.id.button_settings);
        infoButton = findViewById(R.id.button_info);
        facebookButton = findViewById(R.id.button_facebook);
        twitterButton = findViewById(R.id.button_twitter);
        moreAppsButton = findViewById(R.id.button_moreapps);
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein);
        // Offset and duration set here override whatever the animation resource declares; the
        // second animation uses the same timing.
        slideInAnimation.setStartOffset(500);
        slideInAnimation.setDuration(700);
        // One Animation object drives the start, info and Twitter buttons, so its listener reveals
        // all three together.
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                DebugLog.log("animation ended");
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // If the menu was paused before the delayed start, the buttons are not revealed,
                // and the intro runs again on the next resume.
                if (visible) {
                    DebugLog.log("animation started. visable");
                    startButton.setVisibility(View.VISIBLE);
                    infoButton.setVisibility(View.VISIBLE);
                    twitterButton.setVisibility(View.VISIBLE);
                } else {
                    introStarted = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // The second animation drives the settings, Facebook and more-apps buttons.
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout);
        slideOutAnimation.setStartOffset(500);
        slideOutAnimation.setDuration(700);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                DebugLog.log("animation ended");
            }
            @Override
            public void onAnimationStart(Animation animation) {
                if (visible) {
                    DebugLog.log("animation started. visable");
                    settingsButton.setVisibility(View.VISIBLE);
                    facebookButton.setVisibility(View.VISIBLE);
                    moreAppsButton.setVisibility(View.VISIBLE);
                } else {
                    introStarted = false;
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        socialLinks = SocialLinks.getInstance(this);

        // All six buttons begin invisible so they appear only when their animation starts;
        // startIntroAnimation hides them again before each replay.
        startButton.setVisibility(View.INVISIBLE);
        settingsButton.setVisibility(View.INVISIBLE);
        infoButton.setVisibility(View.INVISIBLE);
        facebookButton.setVisibility(View.INVISIBLE);
        twitterButton.setVisibility(View.INVISIBLE);
        moreAppsButton.setVisibility(View.INVISIBLE);
    }

    /**
     * appRatedTime works as a prompt clock. A value of 0 means the app has never been started from
     * here, and 1 means it has been started once. Any other value is the last time the rating
     * prompt was shown. For example, the first press stores 1 and opens MainActivity; a later
     * press finds more than a day elapsed since time 1, stores the current time, saves and shows
     * dialog 1 instead. Presses within the next 24 hours go straight to MainActivity. Once
     * appRated is true, the prompt never shows again.
     */
    public void drinkNewBeer(View v) {
        if (!appPreferences.appRated && appPreferences.appRatedTime != 0) {
            // 86400000 ms is 24 hours; the new timestamp is saved before the dialog appears, so
            // dismissing the dialog still restarts the day.
            if (System.currentTimeMillis() - appPreferences.appRatedTime > 86400000) {
                appPreferences.appRatedTime = System.currentTimeMillis();
                SharedPreferences sp = getSharedPreferences("SHARED_VIRTUAL_BEER",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor edt = sp.edit();
                appPreferences.save(edt);
                showDialog(1);
                return;
            }
        }
        // Marking the first start with 1 rather than the current time makes the very next press
        // prompt, because more than a day has passed since time 1.
        if (appPreferences.appRatedTime == 0) {
            appPreferences.appRatedTime = 1;
            SharedPreferences sp = getSharedPreferences("SHARED_VIRTUAL_BEER",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edt = sp.edit();
            appPreferences.save(edt);
        }
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Tries the intent SocialLinks builds from the page URL and page ID. If no activity can handle
     * it, the plain URL is opened with a generic VIEW intent.
     */
    public void onButtonFacebook(View v) {
        String url =  resources.getString(R.string.facebook_www);
        try {
            PackageManager pm = getPackageManager();
            Intent intent = SocialLinks.getFacebookIntent(pm, url, resources
                    .getString(R.string.facebook_pageID));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void onButtonTwitter(View v) {
        SocialLinks.openTwitter(this);
    }

    public void onButtonSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onButtonInstructions(View v) {
        showInstructions();
    }

    public void onButtonMoreApps(View v) {
        socialLinks.openMoreApps(this, "Just4Fun");
    }

    /**
     * Called through showDialog; the platform keeps the dialog it returns for each id, so the
     * message reflects the state at the time the dialog is first shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case 0: {
                // The saved price may be null; buildRemoveAdsMessage then picks the text without a
                // price.
                String prize = BillingManager.getSavedPrice(this);
                builder.setTitle(R.string.removeads_title);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(buildRemoveAdsMessage(prize));
                builder.setPositiveButton(R.string.removeads_possitive,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The extra makes SettingsActivity call onClickRemoveAds during its
                        // onCreate, which starts the purchase if billing is ready.
                        Intent intObj = new Intent(MenuActivity.this, SettingsActivity.class);
                        intObj.putExtra("just4funmobile.removeadsdialog", true);
                        startActivity(intObj);
                    }
                });
                builder.setNegativeButton(R.string.removeads_negative, null);
                return builder.create();
            }

            case 1: {
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.rate_layout, null);

                String msg = String.format(getString(R.string.dialog_on_run_message),
                        StoreInfo.getStoreName());
                TextView tw = textEntryView.findViewById(R.id.msg_text);
                tw.setText(msg);

                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setView(textEntryView);
                builder.setPositiveButton(R.string.dialog_on_run_button_positive,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Saving appRated before the store link opens makes drinkNewBeer skip the
                        // prompt from now on.
                        appPreferences.appRated = true;
                        SharedPreferences sp = getSharedPreferences("SHARED_VIRTUAL_BEER",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor edt = sp.edit();
                        appPreferences.save(edt);
                        socialLinks.openLink(self, ActivityUtils.getLink(303),
                                ActivityUtils.getFallbackLink(303));
                    }
                });
                builder.setNegativeButton(R.string.dialog_on_run_button_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Declining leads straight to the beer: appRatedTime was just reset to
                        // now, so drinkNewBeer finds less than a day elapsed and starts
                        // MainActivity.
                        drinkNewBeer(null);
                    }
                });
                return builder.create();
            }

            default:
                return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Clearing running and interrupting the thread's sleep makes the loop exit. The
            // InterruptedException is caught, and the next check sees running as false. The shake
            // thread is only created under the same API guard.
            running = false;

            if (shakeThread != null) {
                shakeThread.interrupt();
                shakeThread = null;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        DebugLog.log("onPause. invisible");
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;

        SharedPreferences sp = getSharedPreferences("SHARED_VIRTUAL_BEER",
                Context.MODE_PRIVATE);
        // Reloaded on each resume so that changes saved by SettingsActivity or the rating dialog
        // to the same file are picked up.
        appPreferences.load(sp, resources);

        ActivityUtils.setupOtherAppsButtons(this, iconIds);
        ActivityUtils.refresh(this);

        DebugLog.log("onResume. starting animation");

        Bundle bundle = getIntent().getExtras();
        // The first run clears the flag and saves it before showing the instructions, so they
        // appear once; the remove-ads offer is skipped on that resume.
        if (appPreferences.firstTimeRun) {
            appPreferences.firstTimeRun = false;
            SharedPreferences.Editor edt = sp.edit();
            appPreferences.save(edt);
            showInstructions();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                System.currentTimeMillis() - getLastAdsRemoveTime(this) > 3600000 &&
                bundle != null &&
                !BillingManager.isAdsRemoved(this) &&
                bundle.containsKey("just4funmobile.removeadsdialog")) {
            // The remove-ads dialog needs API 16 or later, more than an hour (3600000 ms) since it
            // was last offered, ads not yet removed, and the extra in the starting intent.
            // Removing the extra and saving the time stop a later resume from offering it again.
            getIntent().removeExtra("just4funmobile.removeadsdialog");
            saveAdsRemoveTime(this);
            showDialog(0);
        }

        // Runs once per instance, and again only after a pause kept the buttons hidden.
        startIntroAnimation();

        // The null check stops a resume after a pause from starting a second thread; onDestroy
        // sets it back to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && shakeThread == null) {
            shakeThread = new IconShakeThread();
            shakeThread.start();
        }
    }

    /**
     * The menu reacts to none of the BillingListener callbacks; each body is empty.
     */
    @Override
    public void hideAdButtons() {

    }

    @Override
    public void onPrizeUpdate(String prize) {

    }

    @Override
    public void onAdsRemoved() {

    }

    @Override
    public void showRemoveAdsButton() {

    }

    @Override
    public void onBillingFailed() {

    }

    @Override
    public void onAdsRemovedIfResumed() {

    }

    @Override
    public void showConsentButton() {

    }

    /**
     * A null price selects the message without a price; otherwise the price fills the format
     * placeholder of the other string.
     */
    private String buildRemoveAdsMessage(String prize) {
        if (prize == null) {
            return resources.getString(R.string.removeads_msg_without_prize);
        }
        return String.format(resources.getString(R.string.removeads_msg_with_prize), prize);
    }

    /**
     * Built and shown directly rather than through showDialog, so each call creates a new dialog.
     * The negative button opens a video with whatever app handles the VIEW intent.
     */
    private void showInstructions() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.informations_msg)
                .setTitle(R.string.instructions)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.video, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://www.youtube.com/watch?v=Vec6O0zqkg4")));
                    }
                })
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.show();
    }

    /**
     * Hides all six buttons, then starts the first animation on the left three and the second
     * animation on the other three. Visibility is restored by the animations' start listeners.
     */
    private void startIntroAnimation() {
        // Later resumes leave revealed buttons as they are.
        if (!introStarted) {
            startButton.setVisibility(View.INVISIBLE);
            settingsButton.setVisibility(View.INVISIBLE);
            infoButton.setVisibility(View.INVISIBLE);
            facebookButton.setVisibility(View.INVISIBLE);
            twitterButton.setVisibility(View.INVISIBLE);
            moreAppsButton.setVisibility(View.INVISIBLE);
            startButton.startAnimation(slideInAnimation);
            infoButton.startAnimation(slideInAnimation);
            twitterButton.startAnimation(slideInAnimation);
            settingsButton.startAnimation(slideOutAnimation);
            facebookButton.startAnimation(slideOutAnimation);
            moreAppsButton.startAnimation(slideOutAnimation);
            introStarted = true;
        }
    }

    /**
     * Stored in a preferences file separate from SHARED_VIRTUAL_BEER. It reads 0 when nothing has
     * been saved yet, so the first check passes the one-hour test.
     */
    public static final long getLastAdsRemoveTime(Context c) {
        SharedPreferences sp = c.getSharedPreferences(
                "just4funmobile.virtualcola.shared", Context.MODE_PRIVATE);
        return sp.getLong("just4funmobile.virtualcola.lastTimeAdsRemove", 0);
    }

    /**
     * commit writes synchronously, so the new time is stored before the dialog is shown.
     */
    public static final void saveAdsRemoveTime(Context c) {
        SharedPreferences sp = c.getSharedPreferences(
                "just4funmobile.virtualcola.shared", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        edt.putLong("just4funmobile.virtualcola.lastTimeAdsRemove", System.currentTimeMillis());
        edt.commit();
    }

    /**
     * Every 5 seconds, the loop posts a task through handler to the UI thread. That task picks a
     * random icon and plays icon_shake only while the menu is visible and the icon's view exists
     * and is visible. All exceptions are swallowed, including the interrupt sent by onDestroy, and
     * the loop then checks running again.
     */
    public class IconShakeThread extends Thread {
        @Override
        public void run() {
            running = true;
            while (running) {
                try {
                    Thread.sleep(5000L);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (visible) {
                                // nextInt(4) yields 0 to 3, one index per entry in iconIds.
                                int id = new Random().nextInt(iconIds.length);
                                View v = self.findViewById(iconIds[id]);
                                if (v != null && v.getVisibility() == View.VISIBLE) {
                                    Animation anim = AnimationUtils.loadAnimation(self,
                                            R.anim.icon_shake);
                                    v.startAnimation(anim);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // never mind
                }
            }
        }
    }
}
