/*
 * Loads the numbered package list once, when the class initializes, into a map kept in numeric
 * order. setupOtherAppsButtons binds those apps to the given image buttons, skipping the running
 * app, and tags each button with its package. refresh later finds the buttons by that tag and
 * hides those whose app is now installed. The link builders turn a number into the store page for
 * its package.
 */
package com.zenrarix.virtualbeer.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The maker's apps, by number (maker_apps.properties: number=package), and the buttons that
 * show the other ones.
 */
public class ActivityUtils {

    /**
     * Integer keys sort numerically, so 10 comes after 9 rather than after 1 as string keys would.
     */
    private static final TreeMap<Integer, String> APPS = new TreeMap<Integer, String>();

    static {
        Properties list = new Properties();
        try {
            InputStream in = ActivityUtils.class.getResourceAsStream("maker_apps.properties");
            list.load(in);
            in.close();
        } catch (IOException e) {
            // Thrown from the static initializer, so the class fails to initialize and every later
            // use of it fails too.
            throw new IllegalStateException(e);
        }
        for (String number : list.stringPropertyNames()) {
            APPS.put(Integer.valueOf(number), list.getProperty(number));
        }
    }

    /**
     * The store page of app number n.
     */
    public static String getLink(int n) {
        return "market://details?id=" + APPS.get(n);
    }

    /**
     * The same page on the web, for when no store app is there.
     */
    public static String getFallbackLink(int n) {
        return "https://play.google.com/store/apps/details?id=" + APPS.get(n);
    }

    /**
     * Each button shows one of the maker's other apps, in the order of their numbers, and opens
     * its store page. Buttons beyond the list are hidden.
     */
    public static void setupOtherAppsButtons(final Activity activity, int[] ids) {
        int i = 0;
        for (final int n : APPS.keySet()) {
            if (i == ids.length) {
                break;
            }
            // The running app gets no button and uses no slot. With apps 1, 2 and 3, this app as 2
            // and three ids: ids[0] shows app 1, ids[1] shows app 3, and ids[2] is hidden by the
            // loop below.
            if (APPS.get(n).equals(activity.getPackageName())) {
                continue;
            }
            ImageView button = activity.findViewById(ids[i++]);
            // The image is the drawable whose name is maker_app_ followed by the number, looked up
            // by name at run time.
            button.setImageResource(activity.getResources().getIdentifier("maker_app_" + n,
                    "drawable", activity.getPackageName()));
            // The tag is the package name, which refresh searches for.
            button.setTag(APPS.get(n));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SocialLinks.getInstance(activity).openLink(activity, getLink(n),
                            getFallbackLink(n));
                }
            });
        }
        for (; i < ids.length; i++) {
            activity.findViewById(ids[i]).setVisibility(View.GONE);
        }
    }

    /**
     * Hides the buttons of apps that are installed by now and shows the others.
     */
    public static void refresh(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        View root = activity.getWindow().getDecorView();
        for (String packageName : APPS.values()) {
            View button = root.findViewWithTag(packageName);
            if (button != null) {
                button.setVisibility(SocialLinks.isInstalled(pm, packageName)
                        ? View.GONE : View.VISIBLE);
            }
        }
    }
}
