// Stand-in for androidx.core.view.GravityCompat (AndroidX Core): the constant the app uses.
package androidx.core.view;

import android.view.Gravity;

public class GravityCompat {

    public static final int START = Gravity.START;
}
