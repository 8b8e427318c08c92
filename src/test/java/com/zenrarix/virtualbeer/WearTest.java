/*
 * Checks that the manifest routes a wearable MESSAGE_RECEIVED intent to
 * WearMessageListenerService, and that the service starts MainActivity only for the drink-beer
 * path. message builds test events that differ only in their path.
 */
package com.zenrarix.virtualbeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A watch's message opens the game.
 */
@RunWith(RobolectricTestRunner.class)
public class WearTest {

    private static MessageEvent message(final String path) {
        // Request id, data and source node are fixed; the service's result here depends only on
        // the path.
        return new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return new byte[0];
            }

            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    @Test
    public void drinkBeerMessageOpensTheGame() {
        Intent received = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED",
                Uri.parse("wear://watch/drink_beer")).setPackage("com.zenrarix.virtualbeer");
        // resolveService matches against the intent filters Robolectric reads from the merged
        // manifest. This fails if the declared filter stops accepting this action, package and
        // URI.
        ResolveInfo registered = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveService(received, 0);
        assertEquals(WearMessageListenerService.class.getName(), registered.serviceInfo.name);

        WearMessageListenerService service =
                Robolectric.buildService(WearMessageListenerService.class, received).create().get();
        service.onMessageReceived(message("/other"));
        assertNull(shadowOf(service).getNextStartedActivity());
        // The upper-case path still starts the game, while /other started nothing.
        service.onMessageReceived(message("/DRINK_BEER"));
        Intent game = shadowOf(service).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // A service has no task of its own, so starting an activity from it needs NEW_TASK. Exact
        // equality also fails if any other flag is added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, game.getFlags());
    }
}
