/*
 * Routes the launch on at once: to the consent screen while needsAnswer holds, else straight to
 * the menu. It copies every extra of its own intent onto the next one and finishes, so Back does
 * not return here.
 */
package com.zenrarix.virtualbeer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenrarix.virtualbeer.gdpr.GDPRCheckActivity;

/**
 * Launcher entry. Goes on to the menu, through the consent question where it still needs an
 * answer, and hands on its extras, such as the request for the remove-ads offer.
 */
public class LoadingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next = new Intent(this, GDPRCheckActivity.needsAnswer(this)
                ? GDPRCheckActivity.class : MenuActivity.class);
        next.putExtras(getIntent());
        startActivity(next);
        finish();
    }
}
