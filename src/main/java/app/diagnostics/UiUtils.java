/*
 * Static UI helpers: turn an epoch-millisecond string into a readable date, pick a dialog builder
 * by theme name, and sleep without throwing.
 */
package app.diagnostics;

import android.app.AlertDialog;
import android.content.Context;

import com.quasarel.wifiinfo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

public abstract class UiUtils {

    public static final String formatTimestamp(String timestamp) {
        String formatted = "N/A";
        // An empty string gives "N/A"; a non-numeric string throws NumberFormatException from
        // parseLong, and null throws NullPointerException. The result uses the device's default
        // time zone.
        if (timestamp.length() != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(timestamp));
            formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
        }
        return formatted;
    }

    public static final AlertDialog.Builder createAlertDialogBuilder(Context context, String colorTheme) {
        AlertDialog.Builder builder;
        // Objects.equals accepts null and is case-sensitive, so "Light" does not match.
        if (Objects.equals(colorTheme, "light")) {
            builder = new AlertDialog.Builder(context);
        } else {
            // Any theme other than "light" uses the app's dialog style resource
            builder = new AlertDialog.Builder(context, R.style.DarkDialogTheme);
        }
        return builder;
    }

    public static final void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Catching InterruptedException clears the interrupt flag, so it is set again here for
            // callers to see; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
