/*
 * Exercises BillingHelper against StandInStore, which lists product details, holds owned purchases
 * and hands a queued purchase to the next purchase flow. Each test starts from a reset store with
 * two products and a signed-in player, launches the app, waits for cppPricesLoaded, and destroys
 * the activity afterward. Purchases are signed with a throwaway RSA key made once per JVM, so the
 * app's checks refuse them; the tests confirm a refused purchase is neither consumed nor reported
 * to the game. Outcomes are read from the 'TAG_BILLING' log, from StandInStore's owned purchases
 * and from the game's calls gathered by gameCalls().
 */
package com.galsatix.solitairedeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StandInStore;
import com.galsatix.Await;
import com.galsatix.solitairedeck.utils.IabHelper2;
import com.galsatix.solitairedeck.utils.Security;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import host.StartApp;
import standin.NativeGame;

/** Play billing from the launched app; purchases are signed by a throwaway key, never the game's. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * Product at index 0, listed at $0.99.
     */
    private static final String DIAMONDS_1 = "com.onecmobile.solitaireenchanteddeck.google.diamonds.1";
    /**
     * Product at index 7, per getIndex below; its details quote the price in euros with a decimal
     * comma.
     */
    private static final String BOX_2 = "com.onecmobile.solitaireenchanteddeck.google.box.2";
    private static final String BOX_2_DETAILS = "{\"productId\":\"" + BOX_2 + "\",\"type\":\"inapp\",\"price\":\"1,99 €\","
            + "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\",\"title\":\"Box\"}";

    /**
     * Created by keys() on first use and shared by every test so all signatures come from one
     * pair.
     */
    private static KeyPair throwawayKeys;

    private ActivityController<MyActivity> controller;
    /**
     * gameCalls() appends each takeCalls result here, so a test can search all calls made since
     * launch.
     */
    private final StringBuilder calls = new StringBuilder();

    /**
     * The price query at setup is asynchronous, so each test begins only after the game was told
     * prices loaded.
     */
    @Before
    public void launch() throws Exception {
        // Starts the store over before products are added for this test.
        StandInStore.reset();
        StandInStore.addProduct(details(DIAMONDS_1, "$0.99", 990000, "USD"));
        StandInStore.addProduct(BOX_2_DETAILS);
        Games.signIn(new Player("p1", "Ann", null));
        controller = StartApp.launch();
        Await.until("prices loaded", () -> gameCalls().contains("cppPricesLoaded()"));
    }

    /**
     * Drains the game's calls so they do not spill into the next test's checks.
     */
    @After
    public void close() {
        controller.pause().stop().destroy();
        NativeGame.takeCalls();
    }

    @Test
    public void setUpLoadsTheStorePricesAndTellsTheGame() {
        assertEquals("$0.99", BillingHelper.getPrices(0));
        assertEquals("USD", BillingHelper.getCurrency(0));
        // getPriceMicros returns cents: 990000 micros divided by 10000 is 99, and 1990000 gives
        // 199.
        assertEquals(99, BillingHelper.getPriceMicros(0));
        assertEquals("1,99 €", BillingHelper.getPrices(7));
        assertEquals("EUR", BillingHelper.getCurrency(7));
        assertEquals(199, BillingHelper.getPriceMicros(7));
        // diamonds.2: a product the store does not list
        assertEquals("", BillingHelper.getPrices(1));
        assertEquals("", BillingHelper.getCurrency(1));
        // -1 marks a product with no store price, beside empty price and currency strings.
        assertEquals(-1, BillingHelper.getPriceMicros(1));
    }

    /**
     * The first flow ends with USER_CANCELED since no purchase is queued; the second returns a
     * purchase signed by the throwaway key.
     */
    @Test
    public void buyingEndsUnpaidThenRefusesAPurchaseSignedByAnotherKey() throws Exception {
        BillingHelper.doBuy(7, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(billingLogHas("code USER_CANCELED"));

        Purchase purchase = signedPurchase(BOX_2, "token-buy");
        StandInStore.setNextFlowPurchase(purchase);
        BillingHelper.doBuy(7, 3);
        ShadowLooper.idleMainLooper();

        // A second flow ran (billing was left free); its purchase is refused, neither credited nor consumed.
        assertTrue(billingLogHas("Purchase signature verification **FAILED**. Not passing item."));
        // Still owned means the refused purchase was not consumed.
        assertEquals(Arrays.asList(purchase), StandInStore.getOwnedPurchases());
        assertFalse(gameCalls().contains("cppBuyResult"));
    }

    /**
     * restore re-reads prices, and resuming the activity queries owned purchases again.
     */
    @Test
    public void restoreAndResumeQueryAgainAndDoNotCreditAnUnverifiedPurchase() throws Exception {
        // Adds details for the same product at a new price, which restore must pick up.
        StandInStore.addProduct(details(DIAMONDS_1, "$1.49", 1490000, "USD"));
        BillingHelper.restore();
        Await.until("new price", () -> BillingHelper.getPrices(0).equals("$1.49"));
        // Two price reports: one at launch and one from restore.
        assertEquals(2, count(gameCalls(), "cppPricesLoaded()"));

        Purchase owned = signedPurchase(DIAMONDS_1, "token-owned");
        StandInStore.addOwnedPurchase(owned);
        // Counted before resuming so the wait stops at exactly the resumed query's end.
        int ended = queriesEnded();
        controller.pause().resume();
        Await.until("the resumed query's end", () -> queriesEnded() == ended + 1);

        assertTrue(billingLogHas("Purchase signature verification **FAILED**. Not adding item."));
        // The owned purchase was neither consumed nor credited.
        assertEquals(Arrays.asList(owned), StandInStore.getOwnedPurchases());
        assertFalse(gameCalls().contains("cppBuyResult"));
    }

    @Test
    public void lookUpsOfKnownAndUnknownProducts() {
        assertEquals(7, BillingHelper.getIndex(BOX_2));
        assertEquals(-1, BillingHelper.getIndex("no.such.product"));
        assertEquals(BOX_2, BillingHelper.getSku(7).sku);
        // Index 21 and index -1 both return null rather than throw.
        assertNull(BillingHelper.getSku(21));
        assertNull(BillingHelper.getSku(-1));
        assertEquals(DIAMONDS_1, BillingHelper.getSkuString(0));
        assertNull(BillingHelper.getSkuString(21));
        // The default price comes from BillingHelper's own table, not the store's 1,99 € listing;
        // an unknown product gives 0.0.
        assertEquals(10.0, BillingHelper.getDefaultPrice(BOX_2), 0);
        assertEquals(0.0, BillingHelper.getDefaultPrice("no.such.product"), 0);
        assertEquals(0, BillingHelper.getSubscriptionStatus());
        assertFalse(BillingHelper.isSubscriptionActive(0));
    }

    /**
     * Security.verifyPurchase takes a Base64 public key; a signature by another key, an empty,
     * null or non-Base64 signature, or a string that is not this key all return false rather than
     * throw.
     */
    @Test
    public void signatureChecksAcceptOnlyTheMatchingSignature() throws Exception {
        String data = "{\"productId\":\"" + BOX_2 + "\"}";
        String signature = sign(keys(), data);
        String publicKey = Base64.getEncoder().encodeToString(keys().getPublic().getEncoded());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String otherKeysSignature = sign(generator.generateKeyPair(), data);

        assertTrue(Security.verifyPurchase(publicKey, data, signature));
        assertFalse(Security.verifyPurchase(publicKey, data, otherKeysSignature));
        assertFalse(Security.verifyPurchase(publicKey, data, ""));
        assertFalse(Security.verifyPurchase(publicKey, data, null));
        assertFalse(Security.verifyPurchase(publicKey, data, "not base64!"));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature));
        // BillingHelper's own two checks, both needed before a purchase is credited
        assertTrue(BillingHelper.verify1(keys().getPublic(), data, signature));
        assertTrue(BillingHelper.verify2(keys().getPublic(), data, signature));
        assertFalse(BillingHelper.verify1(keys().getPublic(), data, otherKeysSignature));
        assertFalse(BillingHelper.verify2(keys().getPublic(), data, otherKeysSignature));
    }

    @Test
    public void oneBillingOperationAtATime() throws Exception {
        // BillingHelper ignores a purchase while another runs: the second doBuy takes no flow.
        BillingHelper.doBuy(7, 1);
        // Queued for the second doBuy; since that call takes no flow, the store never gets it.
        StandInStore.setNextFlowPurchase(signedPurchase(BOX_2, "token-busy"));
        BillingHelper.doBuy(7, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(StandInStore.getOwnedPurchases().isEmpty());
        // Unqueued so it cannot be handed to the flows started below.
        StandInStore.setNextFlowPurchase(null);

        // IabHelper2 refuses a second flow with ERROR, and a flow keeps the flag until its caller ends it.
        MyActivity activity = controller.get();
        IabHelper2 helper = new IabHelper2(activity, "unused");
        List<Integer> answers = new ArrayList<>();
        // The helper's setup answer is the first entry, 0.
        helper.initialize(result -> answers.add(result.getResponse()));
        Await.until("helper set up", () -> !answers.isEmpty());
        SkuDetails details = new SkuDetails(BOX_2_DETAILS);
        IabHelper2.OnIabPurchaseFinishedListener listener = (result, purchases) -> answers.add(result.getResponse());

        helper.launchPurchaseFlow(activity, details, 1, listener);
        helper.launchPurchaseFlow(activity, details, 1, listener);
        ShadowLooper.idleMainLooper();
        helper.launchPurchaseFlow(activity, details, 1, listener);
        helper.flagEndAsyncPublic("test");
        helper.launchPurchaseFlow(activity, details, 1, listener);
        ShadowLooper.idleMainLooper();
        // 0 from setup; 6 for the second flow while the first runs; 1 when the first ends on
        // idling; 6 again while its flag is still held; 1 for the flow after flagEndAsyncPublic.
        assertEquals(Arrays.asList(0, 6, 1, 6, 1), answers);
    }

    private String gameCalls() {
        return calls.append(NativeGame.takeCalls()).toString();
    }

    /**
     * split with limit -1 keeps trailing empty pieces, so 'a x a' split on 'a' gives 3 pieces and
     * 2 matches; quote keeps parentheses literal.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static boolean billingLogHas(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG_BILLING")) {
            if (item.msg.contains(message)) return true;
        }
        return false;
    }

    /** Inventory queries whose end the helper logged (every path ends the query's async flag). */
    private static int queriesEnded() {
        int ended = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG_BILLING")) {
            // Only DEBUG entries with this ending count, so other log lines of the same query are
            // not counted.
            if (item.type == Log.DEBUG && item.msg.endsWith("end operation: queryInventoryAsync()")) ended++;
        }
        return ended;
    }

    private static String details(String sku, String price, long micros, String currency) {
        return "{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + price + "\",\"price_amount_micros\":"
                + micros + ",\"price_currency_code\":\"" + currency + "\",\"title\":\"Product\"}";
    }

    /**
     * purchaseState 0, signed over this exact JSON text, which the store returns with the
     * signature.
     */
    private static Purchase signedPurchase(String sku, String token) throws Exception {
        String json = "{\"orderId\":\"GPA.0000-" + token + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":0}";
        return new Purchase(json, sign(keys(), json));
    }

    private static String sign(KeyPair keyPair, String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, Base64 encoded, the form Security.verifyPurchase
        // accepts above.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static KeyPair keys() throws Exception {
        // Generating a 2048-bit pair is slow, so it happens once per JVM.
        if (throwawayKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            throwawayKeys = generator.generateKeyPair();
        }
        return throwawayKeys;
    }
}
