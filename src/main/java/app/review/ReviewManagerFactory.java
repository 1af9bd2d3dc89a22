package app.review;

import android.content.Context;

/**
 * Creates the {@link ReviewApi} that talks to the store's review service.
 */
public final class ReviewManagerFactory {

    public static ReviewApi create(Context context) {
        return new ReviewManagerImpl(new ReviewService(context));
    }
}
