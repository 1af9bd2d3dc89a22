/*
 * Two resource lookups: a key search over parallel arrays, and reading the google_app_id string
 * for a package.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

public abstract class ResourceHelper {
    public static String lookupValue(String key, String[] keys, String[] values) {
        app.common.Checks.checkNotNull(keys);
        app.common.Checks.checkNotNull(values);
        // Only indices present in both arrays are searched and the first match wins; with keys a,
        // b, c and values 1, 2, key b gives 2 but key c gives null. A null key matches a null
        // entry.
        int min = Math.min(keys.length, values.length);
        for (int i = 0; i < min; i++) {
            String candidate = keys[i];
            if ((key == null && candidate == null) || (key != null && key.equals(candidate))) {
                return values[i];
            }
        }
        return null;
    }

    public static String getGoogleAppId(Context context, String name, String packageName) {
        app.common.Checks.checkNotNull(context);
        Resources resources = context.getResources();
        String resourcePackage = packageName;
        // A null or empty package name falls back to AppResourceReader.getDefaultPackageName.
        if (TextUtils.isEmpty(resourcePackage)) {
            resourcePackage = AppResourceReader.getDefaultPackageName(context);
        }
        return AppResourceReader.getString("google_app_id", resources, resourcePackage);
    }
}
