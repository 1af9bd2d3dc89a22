package app.review;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.reviewservice.ReviewServiceConnector;
import app.tasks.PendingTask;
import app.tasks.PendingTaskSource;

/**
 * Client of the store's review service: binds it and asks it for review information.
 */
public final class ReviewService {

    /** Action and package of the store's review service intent. */
    public static final String ACTION_BIND_REVIEW_SERVICE = "store.review.BIND_REVIEW_SERVICE";
    public static final String STORE_PACKAGE = "com.android.vending";

    final ReviewServiceConnector connector;
    private final String packageName;

    ReviewService(Context context) {
        this.packageName = context.getPackageName();
        Intent serviceIntent = new Intent(ACTION_BIND_REVIEW_SERVICE).setPackage(STORE_PACKAGE);
        this.connector = new ReviewServiceConnector(context.getApplicationContext(), serviceIntent);
    }

    /**
     * The task fails when the store's service cannot be reached.
     */
    PendingTask<ReviewInfoBase> requestReviewInfo() {
        PendingTaskSource<ReviewInfoBase> source = new PendingTaskSource<>();
        Bundle request = new Bundle();
        request.putString("package_name", this.packageName);
        this.connector.send(source, request, new ReviewInstallCallback(this, source, this.packageName));
        return source.getTask();
    }
}
