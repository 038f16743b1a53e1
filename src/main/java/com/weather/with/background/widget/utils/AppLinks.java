/*
 * Opens store pages and a share chooser through Android intents. The three store methods try a
 * market: URI first. If no app handles it, they open the same page on the Play web site, and a
 * second failure is ignored. shareApp builds one ACTION_SEND intent for each listed app that is
 * installed and offers them all in a single chooser.
 */
package com.weather.with.background.widget.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AppLinks {

    public static void rateApp(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-activity context, such as the application context, start the
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = "com.weather.with.background.widget";
        try {
            i.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                context.startActivity(i);
            } catch (Exception e) {
            }

        }
    }

    public static void openDeveloperPage(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            i.setData(Uri.parse("market://developer?id=" + "Example.Studio"));
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=" + "Example.Studio"));
                context.startActivity(i);
            } catch (Exception e) {
            }
        }
    }

    public static void openProVersion(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = "com.weather.with.background.widget";
        try {
            // The pro package name is this package name with the .pro suffix.
            i.setData(Uri.parse("market://details?id=" + packageName + ".pro"));
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException anfe) {
            try {
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName + ".pro"));
                context.startActivity(i);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Returns without showing anything when the context is null or none of the listed apps is
     * found.
     */
    public static void shareApp(Context context) {
        if (context == null) return;
        ArrayList<Intent> targetedShareIntents = new ArrayList<>();
        String[] shareApps = {"facebook", "twitter", "plus"
                , "line", "zalo", "gmail"};
        for (String s : shareApps) {
            Intent intent = createShareIntent(context, s);
            if (intent != null) targetedShareIntents.add(intent);
        }
        if (targetedShareIntents.isEmpty()) return;

        try {
            // The first found intent becomes the chooser's main target and is removed from the
            // list so it is not offered twice; the rest go in as EXTRA_INITIAL_INTENTS. Order
            // follows shareApps: with only twitter and gmail found, twitter is the main intent and
            // gmail the extra.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0)
                    , "Share app");
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents
                    .toArray(new Parcelable[targetedShareIntents.size()]));
            context.startActivity(chooserIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Queries every activity that accepts ACTION_SEND for the chosen MIME type and takes the first
     * whose lowercased package or class name contains the type word. Returns null when none does.
     */
    private static Intent createShareIntent(Context context, String type) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (type.equals("gmail"))
            shareIntent.setType("*/*");
        else shareIntent.setType("text/plain");
        boolean found = false;
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfoList.isEmpty()) {
            for (ResolveInfo resInfo : resInfoList) {
                String packageName = resInfo.activityInfo.packageName;
                String className = resInfo.activityInfo.name;

                // This is a substring match, so a word such as plus or line matches any app whose
                // package or class name contains it, and the first in query order wins.
                if (packageName.toLowerCase().contains(type)
                        || className.toLowerCase().contains(type)) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google" + ".com/store/apps/details?id=com.weather.with.background.widget");
                    // setPackage pins the intent to that one app, so the chooser lists it as a
                    // direct target.
                    shareIntent.setPackage(packageName);
                    found = true;
                    break;
                }
            }
        }
        if (!found) return null;
        return shareIntent;
    }


}
