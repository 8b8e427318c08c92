/*
 * Builds and starts view intents for the maker's pages. It prefers an installed Facebook, Twitter
 * or store app and falls back to a web address. isInstalled decides by whether the package manager
 * knows the package.
 */
package com.zenrarix.virtualbeer.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens the maker's pages: Facebook, Twitter and the store.
 */
public class SocialLinks {

    private static final String TWITTER_NAME = "just4funmobile";

    private static SocialLinks instance;

    public static synchronized SocialLinks getInstance(Context c) {
        if (instance == null) {
            instance = new SocialLinks();
        }
        return instance;
    }

    static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            // Flags 0 asks for no extra details; all that matters is whether NameNotFoundException
            // signals that the package is absent.
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The page in the Facebook app where it is installed, else its web address.
     */
    public static Intent getFacebookIntent(PackageManager pm, String url, String pageId) {
        // The app receives a page-id URI and the browser receives the given url, so both arguments
        // must name the same page.
        if (isInstalled(pm, "com.facebook.katana")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        }
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static void openTwitter(Activity activity) {
        // Chooses the app's user URI when the Twitter app is installed, else the web profile.
        String link = isInstalled(activity.getPackageManager(), "com.twitter.android")
                ? "twitter://user?screen_name=" + TWITTER_NAME
                : "https://twitter.com/" + TWITTER_NAME;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * The store's list of the apps of the given maker.
     */
    public void openMoreApps(Activity activity, String maker) {
        openLink(activity, "market://search?q=pub:" + maker,
                "https://play.google.com/store/search?q=pub:" + maker);
    }

    /**
     * Opens link, or fallbackLink when no app takes link.
     */
    public void openLink(Activity activity, String link, String fallbackLink) {
        // Only the first start is guarded. If no activity takes fallbackLink either, its
        // ActivityNotFoundException reaches the caller.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLink)));
        }
    }
}
