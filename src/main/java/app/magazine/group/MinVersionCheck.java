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

    private boolean isSupportedByDefault(String mode)
    {
        // Supported only when the minimum compares strictly lower, i.e. the result is -1. An equal
        // version counts as unsupported.
        return AppUtil.compareVersions(config.getMinAndroidAppVersion(), mode) == -1;
    }

    /**
     * Looks up settings.Android.minVersion. If any level is missing, the app-wide minimum version
     * is used.
     */
    public boolean isSupported(String mode)
    {
        JSONObject settings = config.getSettings();

        if (settings == null)
        {
            return isSupportedByDefault(mode);
        }

        JSONObject root = settings.optJSONObject("Android");

        if (root == null)
        {
            return isSupportedByDefault(mode);
        }

        JSONObject set = root.optJSONObject("minVersion");

        if (set == null)
        {
            return isSupportedByDefault(mode);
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
                versions.put(key, value);
            }
        }

        String m = Build.VERSION.RELEASE;
        int i;
        String minCode = null;

        // use the entry for the longest matching prefix of the OS release
        for (i = 0; i < m.length(); i++)
        {
            String mp = m.substring(0, m.length() - i);

            if (versions.containsKey(mp))
            {
                minCode = versions.get(mp);
                break;
            }
        }

        if (i >= m.length())
        {
            minCode = versions.get("default");
        }

        // A missing or empty entry falls back to the app-wide minimum version.
        if (minCode == null || minCode.length() == 0)
        {
            return isSupportedByDefault(mode);
        }

        return AppUtil.compareVersions(minCode, mode) == -1;
    }

}
