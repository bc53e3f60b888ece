/*
 * Drives GoogleSubscriptionManager's purchase callbacks by hand, under a plain Application so that
 * WritingApplication and its ObjectBox store are never started. The test connects the shared
 * instance to a bare activity and starts one purchase with a listener that records each callback.
 * It then feeds onPurchasesUpdated several OK answers and expects only the PURCHASED,
 * unacknowledged one to come back as a purchase.
 */
package com.lanralix.android.chinese.writing;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.lanralix.android.chinese.writing.subscription.GoogleSubscriptionManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The purchase answers, without the store: runs on every machine. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleSubscriptionManagerTest {

    @Test
    public void onlyANewlyAcknowledgedPurchaseCountsAndEveryOtherAnswerFails() {
        List<String> calls = new ArrayList<>();
        GoogleSubscriptionManager manager = GoogleSubscriptionManager.Companion.getInstance();
        // Connecting comes before startPurchase, and the listener is registered before any update
        // is fed in, so every answer below reaches it.
        manager.startConnection(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), null);
        manager.startPurchase(new SkuDetails("sku"), new GoogleSubscriptionManager.OnPurchaseListener() {
            @Override
            public void onPurchased(Purchase purchase) {
                calls.add("purchased " + purchase.getPurchaseToken());
            }

            @Override
            public void onPurchaseFailed() {
                calls.add("failed");
            }
        });
        BillingResult ok = new BillingResult(BillingClient.BillingResponseCode.OK);
        // An OK code that carries no purchases, first as an empty list and then as null; neither
        // may be reported as a purchase.
        manager.onPurchasesUpdated(ok, emptyList());
        manager.onPurchasesUpdated(ok, null);
        // One purchase already acknowledged, the other in state 2 rather than PURCHASED; neither
        // is expected to reach onPurchased.
        manager.onPurchasesUpdated(ok, asList(
                new Purchase("acknowledged", Purchase.PurchaseState.PURCHASED, true),
                new Purchase("pending", 2, false)));
        // PURCHASED and not yet acknowledged: the only answer expected to reach onPurchased,
        // recorded with its token "new".
        manager.onPurchasesUpdated(ok, singletonList(new Purchase("new", Purchase.PurchaseState.PURCHASED, false)));
        // Runs any listener call posted to the main looper before the connection ends and the
        // recorded calls are checked.
        shadowOf(Looper.getMainLooper()).idle();
        manager.endConnection();

        // The first "failed" is the stand-in's answer to the flow: the user cancelled.
        assertEquals(asList("failed", "failed", "failed", "purchased new"), calls);
    }
}
