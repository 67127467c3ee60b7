/*
 * Static helpers for comparing dotted version strings and for looking up the app's own launch
 * intent. Version comparison parses each string into three integer parts and compares them part by
 * part; the launch lookup asks the package manager once and caches the result in a static field
 * for later calls.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obnomex.p4p.core.App;

public class AppUtil {

    /**
     * Set by the first getLaunchInfo call and never reset, so later calls return the same object.
     */
    private static LaunchInfo info;

    // 1 if v1 is older than v2, -1 if v1 is newer, 0 if both are equal
    public static int compareVersions(String v1, String v2) {
        IntTriple version1 = AppUtil.parseVersion(v1);
        IntTriple version2 = AppUtil.parseVersion(v2);

        int result = 0;

        if (version1.first == version2.first &&
                version1.second == version2.second &&
                version1.third == version2.third) {
            result = 0;

        } else if ((version1.first < version2.first) ||
                (version1.first == version2.first && version1.second < version2.second) ||
                (version1.first == version2.first && version1.second == version2.second && version1.third < version2.third)) {
            // Parts compare in order like tuples: "1.2.3" against "1.10.0" ties on 1, then 2 < 10,
            // so v1 is older and the result is 1.
            result = 1;

        } else {
            result = -1;
        }
        return result;
    }

    public static final LaunchInfo getLaunchInfo() {
        if (info == null) {
            Context context = App.getInstance();
            String packageName = App.getInstance().getPackageName();
            PackageManager pm = context.getPackageManager();
            try {
                // Throws if the package is unknown, which lands in the catch and yields a null
                // intent.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                // The package manager returns null here when the package has no launcher activity.
                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                info = new LaunchInfo(packageName, true, launchIntent, null);
            } catch (Throwable e) {
                info = new LaunchInfo(packageName, false, null, null);
            }
        }
        return info;
    }

    public static class LaunchInfo {
        private Intent intent;

        LaunchInfo(String packageName, boolean hasApp, Intent intent, AppCallback cb) {
            this.intent = intent;
        }

        public Intent getIntent() {
            return this.intent;
        }
    }


    public static IntTriple parseVersion(String v) {
        IntTriple triple = new IntTriple();
        // The dot is escaped because split takes a regular expression; trailing empty parts are
        // dropped, so a string of only dots yields no parts.
        String[] strings = v.split("\\.");
        if(strings.length > 0) {
            for (int i = 0; i < strings.length; i++) {
                if (i == 0) {
                    try {
                        triple.first = Integer.parseInt(strings[i]);
                    } catch (Exception e) {
                        triple.first = 0;
                    }
                } else if (i == 1) {
                    try {
                        triple.second = Integer.parseInt(strings[i]);
                    } catch (Exception e) {
                        triple.second = 0;
                    }
                } else if (i == 2) {
                    try {
                        triple.third = Integer.parseInt(strings[i]);
                    } catch (Exception e) {
                        triple.third = 0;
                    }
                }
            }
        } else {
            triple.first = 0;
            triple.second = 0;
            triple.third = 0;
        }
        return triple;
    }
}
