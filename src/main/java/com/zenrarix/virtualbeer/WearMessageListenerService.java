/*
 * Listens for wearable messages and opens the beer screen when one arrives on the drink path;
 * messages on other paths go to the base handler.
 */
package com.zenrarix.virtualbeer;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

public class WearMessageListenerService extends WearableListenerService {

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // A service has no activity task of its own, so starting an activity from it needs
        // NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The path comparison ignores case.
        if (messageEvent.getPath().equalsIgnoreCase("/drink_beer")) {
            openMainActivity();
        } else {
            super.onMessageReceived(messageEvent);
        }
    }
}
