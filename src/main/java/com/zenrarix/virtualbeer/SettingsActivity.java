/*
 * Lets the user adjust bubble frequency with a seek bar and sound with a checkbox, and offers the
 * remove-ads and consent buttons. onCreate loads AppPreferences, maps the stored bubble interval
 * onto the seek bar and registers this activity as the billing listener. saveSettings maps the bar
 * back and writes all preferences; both Done and back run it. Billing callbacks change buttons at
 * once while the activity is resumed; while it is paused they set static pending flags, which
 * onResume then applies. An intent extra makes onCreate start the remove-ads purchase straight
 * away.
 */
package com.zenrarix.virtualbeer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.zenrarix.virtualbeer.billing.BillingListener;
import com.zenrarix.virtualbeer.billing.BillingManager;
import com.zenrarix.virtualbeer.gdpr.GDPRCheckActivity;
import com.zenrarix.virtualbeer.util.ActivityUtils;

public class SettingsActivity extends Activity implements BillingListener {

    /**
     * Eight slots that ActivityUtils fills with other apps on each resume.
     */
    private static final int[] othergamesButtonIds = {
        R.id.settings_othergames_button_0,
        R.id.settings_othergames_button_1,
        R.id.settings_othergames_button_2,
        R.id.settings_othergames_button_3,
        R.id.settings_othergames_button_4,
        R.id.settings_othergames_button_5,
        R.id.settings_othergames_button_6,
        R.id.settings_othergames_button_7,
    };
    Button removeAdsButton;
    /**
     * True between onResume and onPause; it decides whether billing callbacks update views at once
     * or defer through the pending flags.
     */
    boolean resumed;
    private BillingManager billing;
    private Button consentButton;
    //Anything that happens while this activity is paused is registered
    //and postponed for when this activity is resumed
    static boolean removeAdsPending = false;
    /**
     * These flags are static, so they outlive an instance and are consumed by whichever
     * SettingsActivity resumes next.
     */
    static boolean consentPending = false;
    static boolean prizePending = false;

    private SeekBar bubblesSeekBar;
    private CheckBox soundCheckBox;
    private AppPreferences settings;
    private Resources resources;

    /**
     * The mapping is inverted: a fuller bar gives a shorter interval, and the multiplication
     * happens before the integer division. For example, with base 100, range 400 and max 100,
     * progress 75 gives 100 + 25 * 400 / 100 = 200. Full progress gives the base value, and zero
     * progress gives base plus range.
     */
    private void saveSettings() {
        int bubblesSeekBarMax = bubblesSeekBar.getMax();
        settings.bubbleGeneratorInterval = resources.getInteger(R.integer.bubbles_generator_interval_base)
                + (bubblesSeekBarMax - bubblesSeekBar.getProgress())
                        * resources.getInteger(R.integer.bubbles_generator_interval_range)
                                / bubblesSeekBarMax;
        // The checkbox shows sound as enabled, so the stored mute flag is its opposite.
        settings.soundMute = !soundCheckBox.isChecked();

        SharedPreferences sp = getSharedPreferences("SHARED_VIRTUAL_BEER",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();
        settings.save(edt);
    }

    @Override
    public void hideAdButtons() {
        removeAdsButton.setVisibility(View.GONE);
        consentButton.setVisibility(View.GONE);
    }

    /**
     * Hides both the remove-ads and consent buttons, or records both as pending if the activity is
     * paused.
     */
    @Override
    public void onAdsRemoved() {
        if (resumed) {
            removeAdsButton.setVisibility(View.GONE);
            consentButton.setVisibility(View.GONE);
        } else {
            removeAdsPending = true;
            consentPending = true;
        }
    }

    @Override
    public void showRemoveAdsButton() {
        //Do not hide the consent button for ad removal
        removeAdsButton.setVisibility(View.VISIBLE);
    }

    /**
     * Like onAdsRemoved, but it touches only the remove-ads button and leaves the consent button
     * as it is.
     */
    @Override
    public void onAdsRemovedIfResumed() {
        if (resumed) {
            removeAdsButton.setVisibility(View.GONE);
        } else {
            removeAdsPending = true;
        }
    }

    /**
     * Always shows the remove-ads button, and shows the consent button only when GDPRCheckActivity
     * allows consent to be asked.
     */
    @Override
    public void showConsentButton() {
        removeAdsButton.setVisibility(View.VISIBLE);
        //Show the consent button depending on whether consent can be asked
        if (GDPRCheckActivity.canAskConsent(this)) {
            consentButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Saving before super.onBackPressed keeps back equivalent to the Done button.
        saveSettings();
        super.onBackPressed();
    }

    @Override
    public void onBillingFailed() {
    }

    public void onButtonDone(View v) {
        saveSettings();
        finish();
    }

    /**
     * Purchases only when a manager exists and reports itself ready; otherwise the click does
     * nothing. onCreate also calls this with a null view.
     */
    public void onClickRemoveAds(View view) {
        if (billing != null && billing.isReady()) {
            // Buy premium button clicked; launch purchase flow for upgrade.
            billing.purchase("com.zenrarix.virtualbeer.purchase.removeads");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        setContentView(R.layout.commonview_settings);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        bubblesSeekBar = findViewById(R.id.bubbles_count_seekBar);
        soundCheckBox = findViewById(R.id.soundenabled_checkBox);
        if (settings == null) {
            settings = new AppPreferences(resources);
        }
        SharedPreferences sp = getSharedPreferences("SHARED_VIRTUAL_BEER",
                Context.MODE_PRIVATE);
        settings.load(sp, getResources());
        soundCheckBox.setChecked(!settings.soundMute);
        int bubblesSeekBarMax = bubblesSeekBar.getMax();
        // This reverses the mapping in saveSettings. With base 100, range 400 and max 100, an
        // interval of 200 gives 100 - 100 * 100 / 400 = 75. A stored value outside base to base
        // plus range lands off the bar, for example an interval of 600 gives -25, which is clamped
        // to 0 below.
        int bubblesBarProgress = bubblesSeekBarMax
                - (settings.bubbleGeneratorInterval
                        - resources.getInteger(R.integer.bubbles_generator_interval_base))
                                * bubblesSeekBarMax
                                / resources
                                        .getInteger(R.integer.bubbles_generator_interval_range);
        if (bubblesBarProgress < 0) {
            bubblesBarProgress = 0;
        } else if (bubblesBarProgress > bubblesSeekBarMax) {
            bubblesBarProgress = bubblesSeekBarMax;
        }
        bubblesSeekBar.setProgress(bubblesBarProgress);

        removeAdsButton = findViewById(R.id.button_removeAds);
        consentButton = findViewById(R.id.button_consent);

        billing = BillingManager.getInstance(this);
        billing.setListener(this);//Set this as the billing listener
        billing.start();

        // resumed is still false during onCreate, so a price known here only sets prizePending,
        // and onResume then puts the price on the button.
        String prize = billing.getPrice();
        if (prize != null) {
            onPrizeUpdate(prize);
        }

        // The remove-ads button is removed below API 16 or once ads are already removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || BillingManager.isAdsRemoved(this)) {
            removeAdsButton.setVisibility(View.GONE);
        }

        if (GDPRCheckActivity.canAskConsent(this) && !BillingManager.isAdsRemoved(this)) {
            consentButton.setVisibility(View.VISIBLE);
            consentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GDPRCheckActivity.askConsentAgain(SettingsActivity.this);
                    // Ask consent again and relaunch the app
                    Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(SettingsActivity.this.getBaseContext().getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SettingsActivity.this.finish();
                    startActivity(intent);
                }
            });
        }

        Bundle bundle = getIntent().getExtras();
        // The extra comes from MenuActivity's remove-ads dialog. The purchase starts immediately
        // only if billing is already ready.
        if (bundle != null && bundle.containsKey("just4funmobile.removeadsdialog")) {
            onClickRemoveAds(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        ActivityUtils.setupOtherAppsButtons(this, othergamesButtonIds);
        ActivityUtils.refresh(this);

        if (removeAdsPending) {
            removeAdsPending = false;
            removeAdsButton.setVisibility(View.GONE);
        }
        if (consentPending) {
            consentPending = false;
            consentButton.setVisibility(View.GONE);
        }
        // The price is read fresh from the manager instead of being kept with the flag, so the
        // button shows the latest value.
        if (prizePending) {
            prizePending = false;
            if (billing != null) {
                showPrizeOnButton(billing.getPrice());
            }
        }
    }

    /**
     * Null prices are ignored; a non-null price goes on the button now or waits for the next
     * resume.
     */
    @Override
    public void onPrizeUpdate(String prize) {
        DebugLog.log("[Billing] MainMenu.onPrizeUpdate(" + prize + ")");
        if (prize != null) {
            if (resumed) {
                showPrizeOnButton(prize);
            } else {
                prizePending = true;
            }
        }
    }

    /**
     * Fills the button title format with the price text.
     */
    private void showPrizeOnButton(String prize) {
        String msg = String.format(getResources().getString(R.string.removeads_title_withprize),
                prize);
        removeAdsButton.setText(msg);
        DebugLog.log("[Billing] Button txt was changed to: "
                + removeAdsButton.getText());
    }
}
