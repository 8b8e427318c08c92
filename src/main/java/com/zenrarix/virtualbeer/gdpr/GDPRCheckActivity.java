/*
 * Decides whether the ads consent question is due, and asks it. needsAnswer holds only in an EEA
 * country with no stored answer. onCreate shows a dialog that cannot be cancelled, so one of its
 * two buttons must be pressed. answer stores the choice, passes the intent's extras on to the menu
 * and finishes. askConsentAgain removes the choice so that needsAnswer holds again.
 */
package com.zenrarix.virtualbeer.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zenrarix.virtualbeer.MenuActivity;
import com.zenrarix.virtualbeer.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks the ads consent question, stores the answer and goes on to the menu with the extras it
 * was given.
 */
public class GDPRCheckActivity extends Activity {

    private static final String PREFS = "virtualbeer.gdpr";
    private static final String KEY_PERSONALIZED = "virtualbeer.gdpr.personalizedAds";

    // Countries of the European Economic Area, where the question applies.
    private static final Set<String> EEA = new HashSet<String>(Arrays.asList(
            "AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU",
            "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE",
            "SI", "SK"));

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The question applies where the device's locale names a country of the EEA.
     */
    public static boolean canAskConsent(Context c) {
        // Goes by the locale's country code alone. de-DE gives DE, which is in the set, so the
        // question applies; en-US gives US, which is not.
        return EEA.contains(c.getResources().getConfiguration().locale.getCountry());
    }

    public static boolean needsAnswer(Context c) {
        // Whether the key exists decides, not its value: a stored false counts as answered just as
        // true does.
        return canAskConsent(c) && !prefs(c).contains(KEY_PERSONALIZED);
    }

    /**
     * Clears the stored answer, so that the next launch asks again.
     */
    public static void askConsentAgain(Context c) {
        prefs(c).edit().remove(KEY_PERSONALIZED).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancellable, so Back or a touch outside cannot leave the screen without an answer
        // being stored.
        new AlertDialog.Builder(this)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(R.string.consent_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .show();
    }

    private void answer(boolean personalized) {
        // Committed before the menu starts, so the next launch's needsAnswer already sees the
        // answer.
        prefs(this).edit().putBoolean(KEY_PERSONALIZED, personalized).commit();
        Intent next = new Intent(this, MenuActivity.class);
        next.putExtras(getIntent());
        startActivity(next);
        finish();
    }
}
