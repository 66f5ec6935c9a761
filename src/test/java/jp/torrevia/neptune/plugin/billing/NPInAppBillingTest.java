/*
 * Drives NPInAppBilling's static entry points under Robolectric and checks the status codes, flags
 * and info strings it reports. register() makes PlayStoreStandIn resolve and bind for the billing
 * action. init() passes the key, server URL and parameters, then drains the main looper. Each
 * operation is started and then polled with await, which idles the main looper between checks so
 * posted results get delivered. The finished flags are read-once: a true read is followed by
 * false, so every test reads a flag once, right after its wait. Because every call is static, each
 * test calls init again before relying on setup.
 */
package jp.torrevia.neptune.plugin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import jp.torrevia.neptune.MainActivity;
import jp.torrevia.neptune.stub.VenusServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** Unity's calls on NPInAppBilling, with the Play Store stand-in bound where needed. */
@RunWith(RobolectricTestRunner.class)
public class NPInAppBillingTest {

    /** Not a usable key (no private key exists for it): every signature check must fail. */
    private static final String KEY = "bm8ta2V5";
    /**
     * Loopback port 1; the tests that init with this URL post nothing to a server, so only the
     * billing side is exercised.
     */
    private static final String NO_URL = "http://127.0.0.1:1/";

    private Application app;
    private Activity act;
    /**
     * Set only by register(), which makes a new instance each time, so answers set on an earlier
     * store such as setPaid do not carry over.
     */
    private PlayStoreStandIn store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Built through setup() so the activity is created and resumed before it is handed to
        // NPInAppBilling as the calling activity.
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Registers the stand-in as the service resolving for the billing BIND action. */
    private void register() {
        ComponentName cn = new ComponentName(PlayStoreStandIn.PACKAGE, PlayStoreStandIn.class.getName());
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The service entry and the action filter are both needed for the billing intent to
        // resolve; without them, as the first init in setupBindsBillingServiceOnlyWhereOneResolves
        // shows, V3 support stays false.
        pm.addServiceIfNotPresent(cn);
        pm.addIntentFilterForService(cn, new IntentFilter(PlayStoreStandIn.ACTION));
        store = new PlayStoreStandIn(app);
        // Makes a bindService call with PlayStoreStandIn.bindIntent() connect to this store
        // instance, so the test can change its answers after binding.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PlayStoreStandIn.bindIntent(), cn, store);
    }

    private void init(String url) {
        NPInAppBilling.init(KEY, url, "a1", "&v=1", act);
        // Runs the main-looper work that init queues, such as the service-connected callback, so
        // the support flags are set before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean await(BooleanSupplier done) {
        // At most 1000 rounds of 10 ms, about ten seconds plus looper work, before returning false
        // so the caller's assertTrue fails.
        for (int i = 0; i < 1000; i++) {
            // Results come back from other threads as main-looper posts, which Robolectric runs
            // only when the looper is idled, so every round idles before checking.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return false;
    }

    private int purchase(String sku) {
        NPInAppBilling.purchaseItem(sku, act);
        assertTrue(await(NPInAppBilling::getIsOauthFinished));
        // A read straight after a true one gives false: the flag clears when read, so each outcome
        // is reported once.
        assertFalse(NPInAppBilling.getIsOauthFinished());
        return NPInAppBilling.getPurchaseStatus();
    }

    /** Starts a paid purchase and waits for the purchase screen to be launched. */
    private ShadowActivity.IntentSenderRequest launchPaid(String sku) {
        ShadowActivity sa = shadowOf(act);
        // Compared by identity so the wait below ends only when a new purchase-screen request is
        // recorded, not on one left by an earlier purchase.
        ShadowActivity.IntentSenderRequest before = sa.getLastIntentSenderRequest();
        NPInAppBilling.purchaseItem(sku, act);
        assertTrue(await(() -> sa.getLastIntentSenderRequest() != before));
        return sa.getLastIntentSenderRequest();
    }

    @Test
    public void setupBindsBillingServiceOnlyWhereOneResolves() {
        init(NO_URL);
        assertFalse(NPInAppBilling.getIsInAppBillingV3Support());
        // No service resolves yet, so V3 support is false and a purchase is refused with 400.
        assertEquals(400, purchase("gem"));

        register();
        init(NO_URL);
        assertTrue(NPInAppBilling.getIsInAppBillingV3Support());
        assertTrue(NPInAppBilling.getIsSubscriptionSupport());
        NPInAppBilling.purchaseDestroy();
        // Exactly one connection is unbound: the one bound by the init after register(), since the
        // first init found no service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void itemDetailsNameEveryRequestedSku() {
        register();
        init(NO_URL);
        // Requested SKUs accumulate; the details JSON must name both.
        NPInAppBilling.setRequestItem("gem");
        NPInAppBilling.setRequestItem("coin");
        NPInAppBilling.getItemDetails(act);
        assertTrue(await(NPInAppBilling::getIsGetDetailsFinished));
        assertEquals(1, NPInAppBilling.getDetailStatus());
        String info = NPInAppBilling.getItemDetailsInfo();
        assertTrue(info, info.contains("\"sku\":\"gem\"") && info.contains("\"sku\":\"coin\""));
    }

    @Test
    public void unpaidCancelledAndUnverifiedPurchasesNeverSucceed() {
        register();
        init(NO_URL);
        // The store has not been set paid, so the purchase ends with 406 without any purchase
        // screen.
        assertEquals(406, purchase("gem"));

        store.setPaid(true);
        ShadowActivity.IntentSenderRequest req = launchPaid("gem");
        // Cancelling the purchase screen yields 402.
        NPInAppBilling.onActivityResult(req.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(await(NPInAppBilling::getIsOauthFinished));
        assertEquals(402, NPInAppBilling.getPurchaseStatus());
        // "gem" is now owned, unsigned: the owned-purchase query refuses it (405 if accepted)
        assertEquals(406, purchase("coin"));

        // the purchase screen answers paid, with the stand-in's (empty) signature
        register();
        // Set on the new store before init, so the service bound by init answers paid from the
        // start.
        store.setPaid(true);
        init(NO_URL);
        req = launchPaid("gem");
        // Fires the request's IntentSender, which starts the purchase screen; its intent is passed
        // back below as the result data.
        req.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        NPInAppBilling.onActivityResult(req.requestCode, Activity.RESULT_OK, screen);
        assertTrue(await(NPInAppBilling::getIsOauthFinished));
        // Even with RESULT_OK the signed-purchase check fails, giving 406 and empty purchase info.
        assertEquals(406, NPInAppBilling.getPurchaseStatus());
        assertEquals("", NPInAppBilling.getOauthInfo());
    }

    @Test
    public void receiptPostReportsTheServersAnswer() throws Exception {
        VenusServer venus = new VenusServer();
        register();
        init(venus.url());
        assertEquals(406, purchase("gem"));
        NPInAppBilling.postServerRequest("Bearer t", act);
        assertTrue(await(NPInAppBilling::getIsPurchaseFinished));
        assertFalse(NPInAppBilling.getIsPurchaseFinished());
        venus.stop();
        // After the refused purchase the post body that VenusServer recorded is empty.
        assertEquals("", venus.received.get(0));
        // VenusServer answers venus_status 2, reported as 443 with the raw answer kept in the
        // purchased info.
        assertEquals(443, NPInAppBilling.getPurchaseStatus());
        assertTrue(NPInAppBilling.getPurchasedInfo().contains("\"venus_status\":2"));

        // A one-slot array lets the handler read whichever answer the current loop case sets.
        String[] answer = new String[1];
        // Port 0 lets the system pick a free loopback port, read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The trailing newline is not part of getPurchasedInfo, which must equal the JSON
            // alone.
            byte[] b = (answer[0] + "\n").getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        init("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Pairs of venus_status sent and status reported: 1 stays 1, 3 becomes 442, 441 passes
        // through.
        int[][] cases = {{1, 1}, {3, 442}, {441, 441}};
        for (int[] c : cases) {
            answer[0] = "{\"venus_status\":" + c[0] + "}";
            NPInAppBilling.postServerRequest("Bearer t", act);
            assertTrue(await(NPInAppBilling::getIsPurchaseFinished));
            assertEquals(c[1], NPInAppBilling.getPurchaseStatus());
            assertEquals(answer[0], NPInAppBilling.getPurchasedInfo());
        }
        server.stop(0);
    }

    @Test
    public void retrySendsNothingWithoutOwnedItemsAndReportsServerAnswerOnce() throws Exception {
        VenusServer venus = new VenusServer();
        register();
        init(venus.url());
        NPInAppBilling.retryServerRequest(act);
        // With no owned purchase the retry only logs "no item" under the controller tag, writes
        // nothing under the "Unity" tag and leaves the retry flag unset.
        assertTrue(await(() -> ShadowLog.getLogsForTag("InAppBillingController").stream()
                .anyMatch(l -> l.msg.equals("no item"))));
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        assertFalse(NPInAppBilling.getIsRetryFinished());

        // A direct retry post does reach the server and reports like a purchase post: 443 for
        // venus_status 2, with the flag read once.
        NPInAppBilling.postServerRetryRequest("Bearer t", act);
        assertTrue(await(NPInAppBilling::getIsRetryFinished));
        assertFalse(NPInAppBilling.getIsRetryFinished());
        venus.stop();
        assertEquals(443, NPInAppBilling.getRetryStatus());
        assertTrue(NPInAppBilling.getRetryInfo().contains("\"venus_status\":2"));
    }

    @Test
    public void consumeOwnedItemsReportsOnce() {
        // Called with no register() or init(); the consume still finishes with success, and both
        // flags clear after one read.
        NPInAppBilling.consumeOwnedItems(act);
        assertTrue(await(NPInAppBilling::getIsConsumeFinish));
        assertTrue(NPInAppBilling.getIsConsumeSuccess());
        assertFalse(NPInAppBilling.getIsConsumeFinish());
        assertFalse(NPInAppBilling.getIsConsumeSuccess());
    }
}
