/*
 * Runs the in-app review flow under Robolectric by building MainScreen repeatedly against the
 * shared application, whose launch counter persists between launches within a test. The first test
 * registers ReviewStoreService as the binding target for the store's review intent and follows the
 * flow into PlayCoreDialogWrapperActivity. The second test binds no service and checks that the
 * request completes unsuccessfully.
 */
package app.review;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;
import com.quasarel.wifiinfo.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tasks.PendingTask;
import store.review.ReviewStoreService;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts MainActivity once; returns the review dialog host intent it started, or null. */
    private static Intent launch() throws Exception {
        try (MainScreen screen = new MainScreen()) {
            // Idling the main looper runs the work the screen posted at startup, so any activity
            // start it posted is recorded before the loop drains the started intents.
            shadowOf(getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(screen.activity).getNextStartedActivity()) != null; ) {
                if (new ComponentName(screen.activity, PlayCoreDialogWrapperActivity.class).equals(intent.getComponent())) {
                    return intent;
                }
            }
            return null;
        }
    }

    @Test
    public void thirdLaunchRunsTheReviewFlowAgainstTheStore() throws Exception {
        Intent storeIntent = new Intent(ReviewService.ACTION_BIND_REVIEW_SERVICE).setPackage(ReviewService.STORE_PACKAGE);
        // Binding the store intent now connects in-process to ReviewStoreService's binder instead
        // of finding no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(storeIntent,
                new ComponentName(ReviewService.STORE_PACKAGE, ReviewStoreService.class.getName()),
                Robolectric.setupService(ReviewStoreService.class).onBind(storeIntent));
        assertNull(launch());
        assertNull(launch());
        // The first two launches start no host and bind nothing, so the flow waits for the third
        // launch.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        Intent hostIntent = launch();
        PendingIntent storePage = hostIntent.getParcelableExtra("confirmation_intent");
        assertEquals("market://details?id=com.quasarel.wifiinfo", shadowOf(storePage).getSavedIntent().getDataString());
        // By the time the host intent is started, the store connection has been bound and then
        // released once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        PlayCoreDialogWrapperActivity host = Robolectric.buildActivity(PlayCoreDialogWrapperActivity.class, hostIntent).create().get();
        assertEquals(storePage.getIntentSender(), shadowOf(host).getLastIntentSenderRequest().intentSender);
        // Feeds back RESULT_OK for request code 0, as if the store page had returned; idling then
        // lets the host finish and the result reach the receiver's task.
        shadowOf(host).callOnActivityResult(0, Activity.RESULT_OK, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(host.isFinishing());
        assertTrue(((ReviewResultReceiver) hostIntent.getParcelableExtra("result_receiver")).callback.getTask().isSuccessful());
    }

    @Test
    public void withoutStoreTheRequestFailsQuietly() throws Exception {
        // A stored count of 2 makes this launch the third, so a null result shows that the flow
        // started no host without the store.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 2).commit();
        assertNull(launch());

        PendingTask<ReviewInfoBase> task = ReviewManagerFactory.create(app).requestReviewInfo();
        // An array holds the flag because the lambda can only capture an effectively final
        // variable.
        boolean[] completed = {false};
        task.addOnCompleteListener(t -> completed[0] = true);
        shadowOf(getMainLooper()).idle();
        assertTrue(completed[0]);
        assertFalse(task.isSuccessful());
    }
}
