/*
 * Writes info-level messages to the Android log under the tag given at construction.
 */
package app.reviewservice;

import android.util.Log;

public final class ServiceLogger {

    private final String tag;

    public ServiceLogger(String tag) {
        this.tag = tag;
    }

    public void info(String message) {
        Log.i(this.tag, message);
    }
}
