/*
 * Immutable value holding the review flow's PendingIntent and a no-op flag, with equality, hashing
 * and text built from both fields.
 */
package app.review;

import android.app.PendingIntent;

final class ReviewInfoImpl extends ReviewInfoBase {
    private final PendingIntent pendingIntent;
    private final boolean isNoOp;

    ReviewInfoImpl(PendingIntent pendingIntent, boolean isNoOp) {
        // A null intent is refused here, so equals, hashCode and toString can call methods on it
        // without checks.
        if (pendingIntent == null) {
            throw new NullPointerException("Null pendingIntent");
        } else {
            this.pendingIntent = pendingIntent;
            this.isNoOp = isNoOp;
        }
    }

    @Override
    final PendingIntent getPendingIntent() {
        return this.pendingIntent;
    }

    @Override
    final boolean isNoOp() {
        return this.isNoOp;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Any ReviewInfoBase is accepted and compared through its getters, so two implementations
        // that report the same intent and flag are equal.
        if (other instanceof ReviewInfoBase) {
            ReviewInfoBase otherInfo = (ReviewInfoBase) other;
            if (this.pendingIntent.equals(otherInfo.getPendingIntent()) && this.isNoOp == otherInfo.isNoOp()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are Boolean.hashCode for true and false; the intent hash is XORed with
        // 1000003, multiplied by 1000003, then XORed with the flag value.
        return (this.isNoOp ? 1231 : 1237) ^ (this.pendingIntent.hashCode() ^ 1000003) * 1000003;
    }

    @Override
    public final String toString() {
        String pendingIntentString = this.pendingIntent.toString();
       StringBuilder builder = new StringBuilder(85 + pendingIntentString.length());
        builder.append("ReviewInfo{");
        builder.append("pendingIntent=");
        builder.append(pendingIntentString);
        builder.append(", ");
        builder.append("isNoOp=");
        builder.append(this.isNoOp);
        builder.append("}");
        return builder.toString();
    }
}
