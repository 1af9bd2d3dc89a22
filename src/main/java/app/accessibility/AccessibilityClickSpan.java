/*
 * Turns a tap on a text span into an accessibility action: onClick puts the span id into a Bundle
 * and passes the stored action id and that Bundle to the wrapper's performAction.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickSpan extends ClickableSpan {
    private final AccessibilityNodeWrapper callback;
    private final int actionId;
    private final int spanId;

    public AccessibilityClickSpan(int spanId, AccessibilityNodeWrapper callback, int action) {
        this.spanId = spanId;
        this.callback = callback;
        this.actionId = action;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        callback.performAction(actionId, bundle);
    }
}
