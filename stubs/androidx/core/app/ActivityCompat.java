// Stand-in for androidx.core.app.ActivityCompat (AndroidX Core): the member the app calls, delegating to Activity.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
