// Stand-in for an update checker that asks the Play Store which version of the app it offers.
// Nothing reaches the store here: the store's version is the setting storeVersion, and while it
// is null the store counts as unreachable.
package com.rampo.updatechecker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

public class UpdateChecker {
    private static final String TAG = "UpdateChecker";
    private static final String PREFS = "update_checker_stand_in";

    /** The version the store offers; null means the store can't be reached. Set by a run or test. */
    public static String storeVersion = null;

    private final Activity activity;
    private final UpdateCheckerResult listener;

    public UpdateChecker(Activity activity, UpdateCheckerResult listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Compares the store's version with the installed one and answers through the listener on
     * the activity's UI thread. An update is remembered, so only its first report is foundUpdateAndShowIt.
     */
    public void start() {
        // Nothing is fetched here, unlike the real checker, which reads the offered version from
        // the Play Store.
        final String offered = storeVersion;
        final Runnable answer;
        // Only three answers occur here; multiple APKs, unpublished and store errors never do,
        // though the real checker reports them.
        if (offered == null) {
            answer = new Runnable() {
                public void run() {
                    listener.returnNetworkError();
                }
            };
        } else if (compareVersions(offered, installedVersion()) > 0) {
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            final boolean reported = prefs.getBoolean("reported_" + offered, false);
            prefs.edit().putBoolean("reported_" + offered, true).apply();
            answer = new Runnable() {
                public void run() {
                    if (reported) {
                        listener.foundUpdateAndDontShowIt(offered);
                    } else {
                        listener.foundUpdateAndShowIt(offered);
                    }
                }
            };
        } else {
            answer = new Runnable() {
                public void run() {
                    listener.returnUpToDate(offered);
                }
            };
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity.isFinishing()) {
                    Log.i(TAG, "activity is finishing; answer dropped");
                    return;
                }
                answer.run();
            }
        });
    }

    /** The installed versionName, or "0" when it can't be read. */
    private String installedVersion() {
        try {
            String name = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            return name != null ? name : "0";
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(TAG, "installed version unknown", ex);
            return "0";
        }
    }

    /** Compares dotted versions part by part as numbers, so "1.10" is above "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = part(x, i);
            long q = part(y, i);
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** The leading digits of parts[i] as a number; 0 for a missing or non-numeric part. */
    private static long part(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String s = parts[i].trim();
        int end = 0;
        while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
    }
}
