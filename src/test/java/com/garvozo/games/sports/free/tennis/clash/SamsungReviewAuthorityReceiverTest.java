/*
 * Robolectric tests of SamsungReviewAuthorityReceiver. Constructing it sends a review-authority
 * request broadcast to the Samsung store package, but only when that package is installed and its
 * meta-data grants in-app review. The store's reply broadcast is then delivered to the receiver,
 * and execute starts the reply's deeplink from UnityPlayer.currentActivity only when the reply
 * grants authority.
 */
package com.garvozo.games.sports.free.tennis.clash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SamsungReviewAuthorityReceiverTest {
    private static final String STORE = "com.sec.android.app.samsungapps";
    private Application app;
    private Activity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).create().get();
        // The review link is started from this activity, so the test reads started activities from
        // it.
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Installs the store package with the in-app review meta-data set to the given value. The
     * tests use 1 where review is granted and 0 where it is not.
     */
    private void installStore(int inAppReview) {
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE;
        store.applicationInfo.metaData = new Bundle();
        store.applicationInfo.metaData.putInt(STORE + ".review.inappReview", inAppReview);
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    /**
     * Sends the store's reply broadcast. Idling the main looper delivers it to the registered
     * receiver before execute runs.
     */
    private void storeAnswers(boolean hasAuthority, int errorCode) {
        app.sendBroadcast(new Intent(STORE + ".RESPONSE_INAPP_REVIEW_AUTHORITY")
                .putExtra("hasAuthority", hasAuthority)
                .putExtra("errorCode", errorCode)
                .putExtra("deeplinkUri", "samsungapps://AppRating/game"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStoresAnswerOpensItsReviewLink() {
        installStore(1);
        SamsungReviewAuthorityReceiver review = new SamsungReviewAuthorityReceiver();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent is the request that the constructor just made.
        Intent request = sent.get(sent.size() - 1);
        assertEquals(STORE + ".REQUEST_INAPP_REVIEW_AUTHORITY", request.getAction());
        assertEquals(STORE, request.getPackage());
        assertEquals(app.getPackageName(), request.getStringExtra("callerPackage"));

        storeAnswers(true, 0);
        review.execute();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("samsungapps://AppRating/game", opened.getDataString());
        assertEquals(STORE, opened.getPackage());
    }

    @Test
    public void nothingOpensWithoutAStoreThatGrantsReview() {
        // With no store installed and then with the store's flag at 0, neither receiver sends a
        // request, so the broadcast count stays at 0.
        new SamsungReviewAuthorityReceiver().execute();
        installStore(0);
        new SamsungReviewAuthorityReceiver().execute();
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());

        installStore(1);
        SamsungReviewAuthorityReceiver review = new SamsungReviewAuthorityReceiver();
        // The store denies the request (hasAuthority false, error 3), so no activity is started.
        storeAnswers(false, 3);
        review.execute();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
