/*
 * Decides whether an app version is below a required minimum. Per-OS minimums come from the
 * settings object Android.minVersion, keyed by OS release prefix. Missing settings, or no usable
 * entry, fall back to the config's general minimum.
 */
package app.magazine.group;

import android.os.Build;

import com.obnomex.util.AppUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MinVersionCheck
{
    private AppConfig config;

    public MinVersionCheck(AppConfig config)
    {
        this.config = config;
    }

    private boolean isUpdateRequiredByDefault(String appVersion)
    {
        // An update is required only when the minimum is newer than the app, i.e. the result is -1.
        // An equal version needs no update.
        return AppUtil.compareVersions(config.getMinAndroidAppVersion(), appVersion) == -1;
    }

    public boolean isUpdateRequired(String appVersion)
    {
        JSONObject settings = config.getSettings();

        if (settings == null)
        {
            return isUpdateRequiredByDefault(appVersion);
        }

        JSONObject root = settings.optJSONObject("Android");

        if (root == null)
        {
            return isUpdateRequiredByDefault(appVersion);
        }

        JSONObject set = root.optJSONObject("minVersion");

        if (set == null)
        {
            return isUpdateRequiredByDefault(appVersion);
        }

        HashMap<String, String> versions = new HashMap<String, String>();
        Iterator<String> keys = set.keys();

        while (keys.hasNext())
        {
            String key = keys.next();

            String value = set.optString(key);

            // empty entries and entries with letters are skipped
            if (value == null || value.length() == 0 || Pattern.matches(".*[a-zA-Z].*", value))
            {
                continue;
            }
            else
            {
                // For example, 5.2.1 is kept while 5.2-beta is skipped; skipped keys never enter
                // versions, so the prefix search treats them as absent.
                versions.put(key, value);
            }
        }

        String m = Build.VERSION.RELEASE;
        int i;
        String minCode = null;

        // use the entry for the longest matching prefix of the OS release
        for (i = 0; i < m.length(); i++)
        {
            // Trims one trailing character per step: for release 12.1 it tries 12.1, then 12.,
            // then 12, and stops at the first key present. The empty prefix is never tried.
            String mp = m.substring(0, m.length() - i);

            if (versions.containsKey(mp))
            {
                minCode = versions.get(mp);
                break;
            }
        }

        // i reaches the length only when no prefix matched, which includes an empty release
        // string; only then is the default entry used.
        if (i >= m.length())
        {
            minCode = versions.get("default");
        }

        // A default entry that is absent or was skipped also falls back to the config minimum.
        if (minCode == null || minCode.length() == 0)
        {
            return isUpdateRequiredByDefault(appVersion);
        }

        return AppUtil.compareVersions(minCode, appVersion) == -1;
    }

}
