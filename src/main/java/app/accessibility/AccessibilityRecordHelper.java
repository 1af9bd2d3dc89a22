/*
 * Static calls that set the maximum horizontal or vertical scroll offset on an
 * AccessibilityRecord; the class is abstract and holds no state.
 */
package app.accessibility;

import android.view.accessibility.AccessibilityRecord;

/**
 * Helper for accessing {@link AccessibilityRecord}.
 */
public abstract class AccessibilityRecordHelper {
    public static void setMaxScrollX(AccessibilityRecord record, int scrollX) {
        record.setMaxScrollX(scrollX);
    }

    public static void setMaxScrollY(AccessibilityRecord record, int scrollY) {
        record.setMaxScrollY(scrollY);
    }
}
