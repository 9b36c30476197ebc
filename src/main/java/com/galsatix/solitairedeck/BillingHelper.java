/*
 * Sells and fulfils in-app products through the IabHelper2 wrapper. init registers a fixed product
 * catalogue and starts the billing connection; once connected, getInfo queries the inventory, and
 * its callback moves onto the UI thread, where owned purchases are verified and fulfilled and
 * prices are cached in static maps. Callers read those cached prices by catalogue index through
 * static getters and start purchases with doBuy. Purchase and consume callbacks both lead to
 * processAllPurchases, which checks each signature twice and then either hands the purchase to
 * MyActivity.cppBuyResult or queues it for consumption. Most state is static and shared through
 * the single live Instance; lockObject guards the price maps, and myMonitorObject lets doBuy wait
 * for initialization.
 */
package com.galsatix.solitairedeck;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.galsatix.solitairedeck.utils.Base64;
import com.galsatix.solitairedeck.utils.IabHelper2;
import com.galsatix.solitairedeck.utils.IabResult;
import com.galsatix.solitairedeck.utils.Inventory;
import com.galsatix.solitairedeck.utils.Security;

import java.lang.reflect.Method;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureSpi;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingHelper {
    private static final String TAG = "TAG_BILLING";
    private static final boolean TEST = false;


    public static final String[] SKU_SUBS = new String[]{};

    /**
     * Store product identifiers; the order in which init adds them to skuList fixes the catalogue
     * index that the index-based getters and doBuy use.
     */
    private static final String SKU_DIAMONDS_1 = "com.onecmobile.solitaireenchanteddeck.google.diamonds.1";
    private static final String SKU_DIAMONDS_2 = "com.onecmobile.solitaireenchanteddeck.google.diamonds.2";
    private static final String SKU_DIAMONDS_3 = "com.onecmobile.solitaireenchanteddeck.google.diamonds.3";
    private static final String SKU_DIAMONDS_4 = "com.onecmobile.solitaireenchanteddeck.google.diamonds.4";
    private static final String SKU_DIAMONDS_5 = "com.onecmobile.solitaireenchanteddeck.google.diamonds.5";
    private static final String SKU_DIAMONDS_6 = "com.onecmobile.solitaireenchanteddeck.google.diamonds.6";
    private static final String SKU_BOX_1 = "com.onecmobile.solitaireenchanteddeck.google.box.1";
    private static final String SKU_BOX_2 = "com.onecmobile.solitaireenchanteddeck.google.box.2";
    private static final String SKU_BOX_3 = "com.onecmobile.solitaireenchanteddeck.google.box.3";
    private static final String SKU_PACK_STARTER = "com.onecmobile.solitaireenchanteddeck.google.starter";
    private static final String SKU_PACK_1 = "com.onecmobile.solitaireenchanteddeck.google.pack.1";
    private static final String SKU_PACK_2 = "com.onecmobile.solitaireenchanteddeck.google.pack.2";
    private static final String SKU_PACK_3 = "com.onecmobile.solitaireenchanteddeck.google.pack.3";
    private static final String SKU_SO_1 = "com.onecmobile.solitaireenchanteddeck.google.so.1";
    private static final String SKU_SO_2 = "com.onecmobile.solitaireenchanteddeck.google.so.2";
    private static final String SKU_SO_3 = "com.onecmobile.solitaireenchanteddeck.google.so.3";
    private static final String SKU_SOT_1 = "com.onecmobile.solitaireenchanteddeck.google.sot.1";
    private static final String SKU_SOT_2 = "com.onecmobile.solitaireenchanteddeck.google.sot.2";
    private static final String SKU_SOT_3 = "com.onecmobile.solitaireenchanteddeck.google.sot.3";
    private static final String SKU_SOT_4 = "com.onecmobile.solitaireenchanteddeck.google.sot.4";
    private static final String SKU_SOT_5 = "com.onecmobile.solitaireenchanteddeck.google.sot.5";


    /**
     * Used both by IabHelper2 and, through Security.generatePublicKey, by processAllPurchases to
     * check purchase signatures.
     */
    private static final String base64EncodedPublicKey =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsMYycmXWMT0rQ55G/4tZ1nvqiqVYjMChtaEuru98adIDQ1HX0q8rdCxpc1VBsLKeZ6vQWiq9HhR4R9YNuD4mA5u5CS014K2AXfaxeRyhClUH85qZAN3A6bzxAckHlqQkrWy6y5iTF0fU7oHGGUY0Y6A0NnbTv1Sa8FO2lBD7UjljdKy1qDjrL9V6VqPls+Ur71BT+TpQbkmtiQtp6BLLtwrDcM5qUpsVm8E/YvZTMcvPo0c802QKAElGcuME8neq3DikNscCLi/EIrt0CQFWnMB+pfDWmJIx+gZsNYuX3PhZNoxctcLVzEnBtjwHDOZ/RQHPsfeeE1hrDsDIfvgACQIDAQAB";

    private Activity activity;
    /**
     * The helper that every static entry point acts on; init sets it, and dispose clears it.
     */
    private static BillingHelper Instance;

    private IabHelper2 mHelper = null;
    /**
     * Set to true only when initialize reports success; restore and doBuyInternal do nothing until
     * then.
     */
    private boolean billingSetuped;

    /**
     * Passed unchanged to both purchase-launch calls in doBuyInternal.
     */
    private String developerPayload = "kdlf'sfswgdsdg12`eadawd";

    /**
     * Hold the order id and first product of the purchase processed most recently; logEvent reads
     * them, so they are assigned before each logEvent call.
     */
    public static String LastOrderId;
    public static String LastSku;

    /**
     * Must run before the static entry points can do anything, because they all check Instance.
     * Instance is set first, so the initialize callback and later static calls see this object.
     */
    public void init(Activity activity) {
        subscriptionStatus = 0;

        Instance = this;
        this.activity = activity;


        String public_key = base64EncodedPublicKey;


        mHelper = new IabHelper2(activity, public_key);
        mHelper.setDebugLogging(true);


        // Clearing first keeps the catalogue at exactly these 21 entries, indices 0 to 20, when
        // init runs more than once; otherwise getIndex would still find the first copy, but the
        // list would grow.
        skuList.clear();

        // The third argument is the fallback price that getDefaultPrice returns. Every entry is
        // consumable, and this constructor leaves subscription false, so each purchase takes the
        // consume path in processAllPurchases and the launchPurchaseFlow branch in doBuyInternal.
        // For example, index 3 is diamonds.4 with default price 20.
        skuList.add(new BuyInfo(SKU_DIAMONDS_1, true, 0));
        skuList.add(new BuyInfo(SKU_DIAMONDS_2, true, 5));
        skuList.add(new BuyInfo(SKU_DIAMONDS_3, true, 10));
        skuList.add(new BuyInfo(SKU_DIAMONDS_4, true, 20));
        skuList.add(new BuyInfo(SKU_DIAMONDS_5, true, 50));
        skuList.add(new BuyInfo(SKU_DIAMONDS_6, true, 100));
        skuList.add(new BuyInfo(SKU_BOX_1, true, 5));
        skuList.add(new BuyInfo(SKU_BOX_2, true, 10));
        skuList.add(new BuyInfo(SKU_BOX_3, true, 20));
        skuList.add(new BuyInfo(SKU_PACK_STARTER, true, 10));
        skuList.add(new BuyInfo(SKU_PACK_1, true, 10));
        skuList.add(new BuyInfo(SKU_PACK_2, true, 25));
        skuList.add(new BuyInfo(SKU_PACK_3, true, 50));
        skuList.add(new BuyInfo(SKU_SO_1, true, 1));
        skuList.add(new BuyInfo(SKU_SO_2, true, 5));
        skuList.add(new BuyInfo(SKU_SO_3, true, 5));
        skuList.add(new BuyInfo(SKU_SOT_1, true, 1));
        skuList.add(new BuyInfo(SKU_SOT_2, true, 2));
        skuList.add(new BuyInfo(SKU_SOT_3, true, 3));
        skuList.add(new BuyInfo(SKU_SOT_4, true, 10));
        skuList.add(new BuyInfo(SKU_SOT_5, true, 20));



        // getInfo runs only after a successful setup, but notify runs in both cases, so a doBuy
        // waiting on myMonitorObject resumes even when setup fails.
        mHelper.initialize(new IabHelper2.OnIabInitializeFinishedListener() {
            @Override
            public void onIabInitializeFinished(IabResult result) {
                if (result.isSuccess()) {
                    billingSetuped = true;

                    getInfo();
                }

                synchronized (myMonitorObject) {
                    // Always notify from a thread synchronized on the object. This is a critical
                    // part. If you notify outside of the synchronized section you will get lost
                    // wakeups and possibly blocked threads.
                    myMonitorObject.notify();
                }
            }
        });
    }


    /**
     * After this, static calls become no-ops until init or doBuy creates a new Instance. An
     * exception from mHelper.dispose skips the two assignments that follow it.
     */
    public static void dispose() {
        if (Instance != null) {
            try {
                Instance.mHelper.dispose();
                Instance.mHelper = null;
                Instance = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Re-queries the inventory on the caller's thread, so any purchase finished while the app was
     * paused goes through processAllPurchases.
     */
    public static void onResume() {
        if (Instance != null && Instance.mHelper != null) {
            Instance.getInfo();
        }
    }


    /**
     * Unlike onResume, this requires a completed setup and posts the query onto the UI thread.
     * Every owned purchase returned is processed again.
     */
    public static void restore() {
        if (Instance != null && Instance.billingSetuped) {
            MyActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Instance.getInfo();
                }
            });
        }
    }


    /**
     * Returns at once while another async operation is running. It requests SKU details together
     * with purchases for the whole catalogue. The callback may arrive on any thread, so it posts
     * the work to the UI thread. If there is no activity, the result is dropped. After processing,
     * it reconnects if the billing client has disconnected.
     */
    private void getInfo() {
        if (mHelper.isAsyncInProgress()) {
            return;
        }

        List<String> list = new ArrayList<String>();

        for (BuyInfo info : skuList) {
            list.add(info.sku);
        }

        mHelper.queryInventoryAsync(true, list, new IabHelper2.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
                final MyActivity activity = MyActivity.getActivity();
                if (activity != null) {
                    // main loop thread 
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            onQueryInventoryFinished2(result, inv);


                            if (mHelper != null && !mHelper.isBillingClientConnected()) {
                                mHelper.reconnect();
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Each early return calls flagEndAsyncPublic; otherwise isAsyncInProgress would stay true, and
     * getInfo and doBuyInternal would keep returning early. On success, processAllPurchases clears
     * the flag instead.
     */
    void onQueryInventoryFinished2(IabResult result, Inventory inventory) {
        // Have we been disposed of in the meantime? If so, quit.
        if (mHelper == null) {
            return;
        }

        if (inventory == null) {
            mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [inv == null]");
            return;
        }

        if (result == null) {
            mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [result == null]");
            return;
        }

        // A response of 0 is the billing OK code; anything else is treated as a failed query.
        if (result.getResponse() != 0) {
            mHelper.flagEndAsyncPublic("onQueryInventoryFinished2() [result != OK]");
            return;
        }

        for (Purchase purchase : inventory.getAllPurchases()) {
        }
        // Runs before the price cache is filled, so any fulfilment it triggers can't use details
        // from this query.
        processAllPurchases(inventory.getAllPurchases());

        // Entries are written only when the store returned details, so a SKU missing from this
        // query keeps whatever was cached before.
        synchronized (lockObject) {
            try {
                int size = skuList.size();
                for (int i = 0; i < size; i++) {
                    BuyInfo info = skuList.get(i);

                    SkuDetails details = inventory.getSkuDetails(info.sku);
                    if (details != null) {
                        skuDetails.put(info.sku, details);
                        skuPrices.put(info.sku, details.getPrice());
                    }
                }
            } catch (Exception exc) {
            }
        }

        // Tells native code that prices are available; it is reached only after a successful
        // query.
        MyActivity.cppPricesLoaded();
    }


    /**
     * The index is not range-checked, so an index outside the catalogue throws. The method returns
     * an empty string while details for that SKU are not yet loaded.
     */
    public static String getCurrency(int index) {
        synchronized (lockObject) {
            SkuDetails details = skuDetails.get(skuList.get(index).sku);
            if (details != null) {
                return details.getPriceCurrencyCode();
            } else
                return "";
        }
    }

    /**
     * Returns an empty string for an index past the end or for a price not yet loaded; a negative
     * index still throws. The price is the formatted string from SkuDetails.
     */
    public static String getPrices(int index) {
        synchronized (lockObject) {
            Log.i(TAG, "getPrices:" + index);
            if (index >= skuList.size()) {
                return "";
            }


            Log.i(TAG, "getPrices:" + skuList.get(index).sku);

            String price = skuPrices.get(skuList.get(index).sku);
            if (price == null)
                return "";
            Log.i(TAG, "getPrices::" + price);
            return price;
        }
    }

    /**
     * Divides the micro amount by 10000, which gives hundredths of the currency unit: a price of
     * 1.99 arrives as 1,990,000 micros and returns 199. It returns -1 until details are loaded,
     * and an index outside the list throws.
     */
    public static long getPriceMicros(int index) {
        synchronized (lockObject) {
            SkuDetails details = skuDetails.get(skuList.get(index).sku);
            if (details != null) {
                return details.getPriceAmountMicros() / 10000;
            }
        }
        return -1;
    }

    /**
     * Range-checked, so it returns null rather than throwing; doBuyInternal relies on this to
     * reject bad indices.
     */
    public static BuyInfo getSku(int index) {
        if (index < 0 || index >= skuList.size())
            return null;
        return skuList.get(index);
    }

    public static String getSkuString(int index) {
        if (index < 0 || index >= skuList.size())
            return null;
        return skuList.get(index).sku;
    }

    /**
     * A linear scan that returns the first match, or -1 for a SKU not in the catalogue.
     */
    public static int getIndex(String sku) {
        for (int i = 0; i < skuList.size(); i++) {
            if (skuList.get(i).sku.equals(sku))
                return i;
        }
        return -1;
    }

    /**
     * If no helper exists yet, it creates one and blocks the calling thread for up to 10 seconds
     * until the initialize callback notifies. An interrupt ends the wait early, and the purchase
     * is still attempted. The purchase itself then runs on the UI thread, and any exception there
     * is swallowed.
     */
    public static void doBuy(final int index, final int number) {
        if (Instance == null) {
            Instance = new BillingHelper();
            Instance.init(MyActivity.getActivity());

            // wait for billing initialization, at most 10 seconds
            synchronized (myMonitorObject) {
                try {
                    myMonitorObject.wait(10000);
                } catch (InterruptedException e) {
                }
            }

        }

        MyActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Instance.doBuyInternal(index, number);
                } catch (Exception exc) {
                }
            }
        });
    }

    /**
     * Request code passed to both purchase-launch methods.
     */
    static final int RC_REQUEST = 10001;

    /**
     * number is stored before any check, so it changes even when no purchase flow starts. The
     * method returns without a purchase on a bad index, before setup finishes, or while another
     * async operation runs. details can still be null if prices have not loaded.
     */
    public void doBuyInternal(final int index, int number) {
        this.number = number;

        BuyInfo sku_info = getSku(index);
        if (sku_info == null) {
            return;
        }

        if (!billingSetuped) {
            return;
        }

        if (mHelper.isAsyncInProgress()) {
            return;
        }

        SkuDetails details = skuDetails.get(skuList.get(index).sku);
        if (skuList.get(index).subscription) {
            mHelper.launchSubscriptionPurchaseFlow(MyActivity.getActivity(), details, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
        } else {
            mHelper.launchPurchaseFlow(MyActivity.getActivity(), details, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
        }
    }

    /**
     * Consumes a single purchase. It requires a live Instance and helper, and its result goes to
     * mConsumeMultiFinishedListener like any other consumption.
     */
    public static void handlePurchase(final Purchase purchase) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(purchase);
        Instance.mHelper.consumeAsync(purchases, Instance.mConsumeMultiFinishedListener);
    }

    /**
     * Returns true whenever a helper exists and doesn't read its arguments.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (Instance != null && Instance.mHelper != null) {
            return true;
        }
        return false;
    }

    /**
     * Quantity passed to cppBuyResult. It holds the value from the last doBuyInternal call and
     * applies to every purchase processed afterwards, including restored ones.
     */
    private int number;

    // Callback for when a purchase is finished
    IabHelper2.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper2.OnIabPurchaseFinishedListener() {
        // Moves to the UI thread, processes the purchase, and reconnects if the client has
        // dropped, the same pattern as the inventory callback.
        public void onIabPurchaseFinished(final IabResult result, final List<Purchase> list) {
            // main loop thread 
            MyActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    onIabPurchaseFinished2(result, list);


                    if (!mHelper.isBillingClientConnected()) {
                        mHelper.reconnect();
                    }

                }
            });
        }
    };

    /**
     * Every early return clears the async flag. processAllPurchases clears it on the remaining
     * path, so a purchase attempt always ends the async operation.
     */
    void onIabPurchaseFinished2(IabResult result, List<Purchase> list) {
        if (result.isFailure()) {
            // 1: canceled by the user
            if (result.getResponse() == 1) {
                MyActivity.logEventParam("CancelBuy", 0 + "", 0 + "");
            }

            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [result isFailure]");
            return;
        }

        if (list == null) {
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [list == null]");
            return;
        }

        // A non-null list made only of null entries is handled like a missing list.
        boolean emptyError = true;
        for (Purchase purchase : list) {
            if (purchase != null) {
                emptyError = false;
                break;
            }
        }

        if (emptyError) {
            mHelper.flagEndAsyncPublic("onIabPurchaseFinished2() [purchases emptyError]");
            return;
        }

        processAllPurchases(list);
    }

    // Called when consumption is complete
    IabHelper2.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper2.OnConsumeMultiFinishedListener() {
        // Moves to the UI thread, then reconnects if needed, as the other two listeners do.
        public void onConsumeMultiFinished(final List<Purchase> purchases, final List<IabResult> results) {
            // main loop thread 
            MyActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    onConsumeMultiFinished2(purchases, results);


                    if (!mHelper.isBillingClientConnected()) {
                        mHelper.reconnect();
                    }

                }
            });
        }
    };

    /**
     * Pairs purchases and results by position. A purchase with no matching result is recorded as
     * 6; for example, three purchases with two results give the third a 6. Only a successful
     * consume passes the purchase to native code, and the status list records 0, -1003 for native
     * rejection, the failure response code, or -1008 for a null purchase.
     */
    void onConsumeMultiFinished2(List<Purchase> purchases, List<IabResult> results) {
        int purchases_len = purchases.size();
        int results_len = results.size();

        List<Integer> statuses_list = new ArrayList<Integer>();

        for (int i = 0; i < purchases_len; i++) {
            if (i >= results_len) {
                statuses_list.add(6);
            } else {
                Purchase purchase = purchases.get(i);
                IabResult result = results.get(i);

                if (purchase != null) {
                    // Assigned before logEvent below, so the event carries this purchase. Only the
                    // first product of a purchase is used as its SKU.
                    LastOrderId = purchase.getOrderId();
                    LastSku = purchase.getProducts().get(0);

                    if (result.isSuccess()) {
                        // getIndex returns -1 for a SKU outside the catalogue, and that value is
                        // passed to native code unchanged. A false return logs a FAKE_BUY_C event
                        // instead of tracking the sale.
                        if (!MyActivity.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature())) {
                            logFakeBuy(true, purchase);
                            statuses_list.add(-1003);
                        } else {
                            TrackPurchase(purchase);
                            statuses_list.add(0);
                        }
                    } else {
                        statuses_list.add(result.getResponse());
                    }

                    logEvent(result.isSuccess() ? "PurchaseConsumeFinish" : "PurchaseConsumeError");

                } else {
                    statuses_list.add(-1008);
                }
            }
        }
    }


    /**
     * For each purchase, it records the last ids, logs, and rejects it unless both signature
     * checks pass and its SKU is in the catalogue. A purchased consumable is only queued here and
     * is fulfilled after consumption succeeds. A subscription is acknowledged only if native code
     * accepts it. Any other item is fulfilled and tracked directly. Purchases in a state other
     * than 1 get status 8 and are left for a later query. For example, a purchased diamonds.2 maps
     * to index 1, is consumable, and is queued with status 0.
     */
    private void processAllPurchases(List<Purchase> purchases) {

        List<Purchase> consume = new ArrayList<Purchase>();

        List<Integer> statuses_list = new ArrayList<Integer>();


        // A null list yields the single status 6, and nothing is consumed.
        if (purchases == null) {
            statuses_list.add(6);
        } else {
            for (Purchase purchase : purchases) {
                if (purchase == null) {
                    statuses_list.add(6);
                } else {
                    LastOrderId = purchase.getOrderId();
                    LastSku = purchase.getProducts().get(0);
                    logEvent("PurchaseProcess");

                    // The key is decoded again for every purchase.
                    PublicKey key = Security.generatePublicKey(base64EncodedPublicKey);

                    boolean verify1 = verify1(key, purchase.getOriginalJson(), purchase.getSignature());
                    boolean verify2 = verify2(key, purchase.getOriginalJson(), purchase.getSignature());

                    // Both checks must pass, and either one returns false on any exception, such
                    // as a malformed Base64 signature.
                    if (!verify1 || !verify2) {
                        logFakeBuy(false, purchase);
                        statuses_list.add(-1003);
                        continue;
                    }

                    int index = getIndex(purchase.getProducts().get(0));
                    if (index < 0) {
                        statuses_list.add(-1008);
                        continue;
                    }

                    boolean iap_consume = skuList.get(index).consume;
                    boolean iap_subscribtion = skuList.get(index).subscription;

                    // 1: purchased
                    if (purchase.getPurchaseState() == 1) {
                        if (iap_consume) {
                            consume.add(purchase);
                            statuses_list.add(0);
                        } else if (iap_subscribtion) {
                            if (!MyActivity.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature())) {
                                statuses_list.add(-1003);
                            } else {
                                statuses_list.add(0);
                                mHelper.acknowledgePurchase(purchase);
                            }
                        } else {
                            if (!MyActivity.cppBuyResult(getIndex(purchase.getProducts().get(0)), number, purchase.getOriginalJson(), purchase.getSignature())) {
                                logFakeBuy(true, purchase);
                                statuses_list.add(-1003);
                            } else {
                                TrackPurchase(purchase);
                                statuses_list.add(0);
                            }
                        }
                    } else {
                        statuses_list.add(8);
                    }
                }
            }
        }

        // The async flag is cleared here for the query and purchase paths that lead to this
        // method, before consumeAsync starts its own operation.
        if (mHelper != null) {
            mHelper.flagEndAsyncPublic("processAllPurchases()");
            if (!consume.isEmpty()) {
                mHelper.consumeAsync(consume, mConsumeMultiFinishedListener);
            }
        }
    }

    /**
     * FAKE_BUY marks a failed signature check, and FAKE_BUY_C marks native code rejecting a
     * purchase already verified.
     */
    private void logFakeBuy(boolean consume, Purchase purchase) {
        MyActivity.logEventParam(consume ? "FAKE_BUY_C" : "FAKE_BUY", purchase.getProducts().get(0), purchase.toString());
    }

    public static void logEvent(final String event) {
        logEvent(event, null);
    }

    /**
     * Sends the event together with LastSku and LastOrderId to MyActivity.logEventParam. Any
     * exception is swallowed, so logging can't interrupt purchase handling.
     */
    public static void logEvent(final String event, Map<String, String> params) {
        try {
            if (params == null) {
                params = new HashMap<String, String>();
            }

            params.put("OrderId", LastOrderId);
            params.put("Sku", LastSku);

            MyActivity.logEventParam(event, LastSku, LastOrderId);
        } catch (Exception ignored) {
        }
    }

    static int subscriptionStatus = 0;
    /**
     * A bitmask read by isSubscriptionActive, in which bit n stands for subscription id n.
     */
    static int subscriptionStatusFlag = 0;

    /**
     * One catalogue entry. consume selects the consume path in processAllPurchases, and
     * subscription selects the subscription purchase flow and acknowledgement. The three-argument
     * constructor always sets subscription to false.
     */
    static class BuyInfo {
        public String sku;
        public boolean consume;
        public double defaultPrice;
        public boolean subscription;

        BuyInfo(String sku, boolean consume, double defaultPrice) {
            this.sku = sku;
            this.consume = consume;
            this.defaultPrice = defaultPrice;
            this.subscription = false;
        }

        BuyInfo(String sku, boolean consume, double defaultPrice, boolean subscription) {
            this.sku = sku;
            this.consume = consume;
            this.defaultPrice = defaultPrice;
            this.subscription = subscription;
        }
    }

    /**
     * JCA algorithm name that both verify methods use.
     */
    private final static String SIGNATURE_ALGORITHM = "SHA1withRSA";

    // Verifies by calling SignatureSpi.engineVerify through reflection
    public static boolean verify1(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());


            Method methodEngVerify = SignatureSpi.class.getDeclaredMethod("engineVerify", byte[].class);
            methodEngVerify.setAccessible(true);

            Boolean result = (Boolean) methodEngVerify.invoke(sig, Base64.decode(signature));
            if (!result) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Standard check through Signature.verify. The signed data is encoded with the platform
     * default charset, and the signature must be Base64.
     */
    public static boolean verify2(PublicKey publicKey, String signedData, String signature) {
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());

            if (!sig.verify(Base64.decode(signature))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Catalogue in index order; only init writes to it.
     */
    private static List<BuyInfo> skuList = new ArrayList<BuyInfo>();
    /**
     * skuPrices and skuDetails are keyed by SKU, filled on the UI thread by
     * onQueryInventoryFinished2, and read by the static getters, all under lockObject.
     */
    private static Map<String, String> skuPrices = new HashMap<String, String>();
    private static Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    /**
     * doBuy waits on this object, and the initialize callback notifies it.
     */
    private static final Object myMonitorObject = new Object();
    private static Object lockObject = new Object();

    /**
     * Returns the catalogue fallback price, or 0 for an unknown SKU; it needs no store data.
     */
    public static double getDefaultPrice(String sku) {
        for (BuyInfo info : skuList) {
            if (info.sku.equals(sku)) {
                return info.defaultPrice;
            }
        }
        return 0;
    }

    /**
     * Reports one unit of a fulfilled purchase to analytics. It reads cached details under the
     * lock, then works outside it.
     */
    public static void TrackPurchase(Purchase purchase) {
        Log.i("TAG_BILLING", "TrackPurchase");

        String sku = purchase.getProducts().get(0);

        double price;
        String currency;
        SkuDetails currentSkuDetails;


        synchronized (lockObject) {
            currentSkuDetails = skuDetails.get(sku);
        }
        try {

            // Converts micros to currency units: 1,990,000 micros gives 1.99. If details were
            // never loaded, the null dereference is caught, and the sale is reported as 0 USD.
            price = currentSkuDetails.getPriceAmountMicros() / 1000000d;
            currency = currentSkuDetails.getPriceCurrencyCode();
        } catch (Exception e) {
            price = 0;
            currency = "USD";
            Log.e(TAG, "TrackPurchase() exception: price = " + price + ", currency = " + currency + '.', e);
        }

        Product product = new Product().setId(sku).setPrice(price).setQuantity(1);
        if (currentSkuDetails != null) {
            product.setName(currentSkuDetails.getTitle());
        }

        ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(purchase.getOrderId());
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("Purchase")
                .setAction("Consume")
                .addProduct(product)
                .setProductAction(productAction);

        // Uses the store title when details exist and otherwise falls back to the SKU.
        String productName = currentSkuDetails != null ? currentSkuDetails.getTitle() : sku;
        String transactionId = purchase.getOrderId();
        HashMap<String, String> cache = new HashMap<String, String>();
        // The game-progress values go with the payment as extra parameters.
        cache.put("Village", "" + MyActivity.nativeGetVillageProgress());
        cache.put("Tower", "" + MyActivity.nativeGetTowerProgress());


        FlurryAgent.logPayment(productName, sku, 1, price, currency, transactionId, cache);
    }

    public static int getSubscriptionStatus() {
        Log.i("TAG_BILLING", "getSubscriptionStatus:" + subscriptionStatus);
        return subscriptionStatus;
    }

    /**
     * Tests bit subscriptionId of subscriptionStatusFlag: a flag of 5 (binary 101) makes ids 0 and
     * 2 active and id 1 inactive. Java uses only the low five bits of an int shift count, so id 32
     * tests the same bit as id 0.
     */
    public static boolean isSubscriptionActive(int subscriptionId) {
        boolean resp = (subscriptionStatusFlag & (1 << subscriptionId)) != 0;
        Log.i("TAG_BILLING", "isSubscriptionActive(" + subscriptionId + ") = " + resp);
        return resp;
    }
}
