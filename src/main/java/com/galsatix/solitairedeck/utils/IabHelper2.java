/*
 * Wraps the Play Billing client so that callers get results through listener interfaces.
 * initialize connects the client and records whether subscriptions are supported.
 * queryInventoryAsync and consumeAsync start a worker thread. On that thread each billing call
 * blocks: its callback stores the result in shared fields under a lock and signals a condition,
 * and the final outcome is posted to a Handler of the thread that made the call.
 * launchPurchaseFlow stores a listener, which onPurchasesUpdated later calls with the purchases
 * whose signatures pass. The mAsyncInProgress flag allows only one inventory, purchase or consume
 * operation at a time.
 */
package com.galsatix.solitairedeck.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.galsatix.solitairedeck.MyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Класс для работы с InAppBilling.
 * Асинхронные запросы биллинг-клиента выполняются синхронно: вызывающий поток
 * ждёт ответа на условной переменной.
 */
public class IabHelper2 implements PurchasesUpdatedListener {
    // тэг
    private boolean mDebugLog = false;
    /**
     * Tag for every log line. logError and logWarn always write, while logDebug writes only after
     * setDebugLogging(true).
     */
    private String mDebugTag = "TAG_BILLING";

    // Billing response codes
    public static final int
      IABHELPER_UNKNOWN_ERROR = -1008,
      IABHELPER_VERIFICATION_FAILED = -1003;

    // Ключ GPlay
    private String mSignatureBase64 = null;

    // Праметры биллинг-клиента
    private BillingClient mBillingClient;
    /**
     * Refreshed from isReady() on each checkSetupDone call and on disconnect, and set to true
     * after a successful setup.
     */
    private boolean mBillingClientConnected = false;
    /**
     * Set only when the setup response is OK, and cleared by dispose. While it is true, initialize
     * refuses to run again.
     */
    private boolean mSetupDone = false;
    /**
     * Holds the application context taken in the constructor, so the helper keeps no reference to
     * an Activity.
     */
    private Context mContext;
    /**
     * Decides whether queryInventory also queries SUBS purchases and details, and whether a
     * subscription purchase flow may start.
     */
    private boolean mSubscriptionsSupported = false;

    // Флаг и переменная асинхронной операции
    private boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used in the exception text of flagStartAsync. It is empty
     * when no operation runs.
     */
    private String mAsyncOperation = "";

    /**
     * Флаг и счётчик переподключения к бивдниг-сервису.
     */
    private int reconnectTry = 0;
    /**
     * reconnect stops logging once the counter passes this value. isBillingClientConnected resets
     * the counter to 0 whenever the client is ready.
     */
    private final int reconnectTryMax = 10;

    /**
     * Мутекс и кондфлаг для foreground запроса SkuDetails.
     */
    private ReentrantLock mutex_querySkuDetails = new ReentrantLock();
    /**
     * querySkuDetails waits on this condition while b_querySkuDetails is true. The response
     * callback clears the flag and signals under the same lock.
     */
    private Condition cv_querySkuDetails = mutex_querySkuDetails.newCondition();
    /**
     * The callback writes this field and sku_querySkuDetails. The waiting thread reads them and
     * then sets them back to null, always while holding mutex_querySkuDetails.
     */
    private BillingResult res_querySkuDetails = null;
    private List<SkuDetails> sku_querySkuDetails = null;
    /**
     * Set before the request and cleared by the callback. The wait loop checks it again after
     * every wakeup, so a spurious wakeup cannot end the wait early.
     */
    private boolean b_querySkuDetails = false;

    /**
     * Мутекс и кондфлаг для foreground запроса потребления продукта.
     */
    private ReentrantLock mutex_consumePurchase = new ReentrantLock();
    /**
     * Same wait pattern as the SkuDetails fields, used by consume() around consumeAsync.
     */
    private Condition cv_consumePurchase = mutex_consumePurchase.newCondition();
    private BillingResult res_consumePurchase = null;
    /**
     * The token returned by the consume callback. consume() compares it with the token it sent.
     */
    private String tkn_consumePurchase = null;
    /**
     * True from the consume request until its callback has stored the response.
     */
    private boolean b_consumePurchase = false;

    // тест Arena2019
    private boolean use_arena2019_log1 = true;
    /**
     * Together with use_arena2019_log1, these flags let each troubleshooting event sent through
     * MyActivity.javaLogEventParam0 fire at most once per helper instance. Each flag is cleared
     * right after its event is sent.
     */
    private boolean use_arena2019_log2 = true;
    private boolean use_arena2019_log3 = true;
    private boolean use_arena2019_log4 = true;
    /**
     * Message of the last exception caught in consume() or in its callback. When it is non-empty,
     * the C-Fail event carries this text instead of naming the null value.
     */
    private String use_arena2019_log2_msg = "";
    private int test_int = 0;

    /**
     * Мутекс и кондфлаг для foreground запроса queryPurchases.
     */
    private final ReentrantLock mutex_queryPurchases = new ReentrantLock();
    /**
     * queryPurchasesAsync waits on this condition until onQueryPurchasesResponse clears
     * b_queryPurchases and signals.
     */
    private final Condition cv_queryPurchases = mutex_queryPurchases.newCondition();
    /**
     * Written by the purchases callback and read by the waiting thread, then reset to null before
     * the lock is released.
     */
    private BillingResult res_queryPurchases = null;
    private List<Purchase> prc_queryPurchases = null;
    /**
     * True from the purchases request until its callback finishes. It guards the wait loop.
     */
    private boolean b_queryPurchases = false;

    /**
     * Код запроса покупки.
     */
    private int mRequestCode;

    /**
     * Тип покупаемого элемента. Есть только два возможных значения:
     * BillingClient.SkuType.INAPP или поддержка подписок BillingClient.SkuType.SUBS.
     */
    private String mPurchasingItemType;

    /**
     * Слушатель ответа на запрос покупки.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Конструктор
     * @param context контекст
     * @param base64PublicKey открытый сертификат ключа GPlay
     */
    public IabHelper2(Context context, String base64PublicKey) {
        // Only the application context is kept; BillingClient.newBuilder later uses it in
        // initialize.
        mContext = context.getApplicationContext();
        // This key is passed to Security.verifyPurchase for each purchase returned by
        // onPurchasesUpdated and queryPurchasesAsync.
        mSignatureBase64 = base64PublicKey;
        logDebug("IabHelper2 created.");
    }
    
    // обёртки логирования
    private void logDebug(String msg) {
        // Debug output depends on mDebugLog, which is false until setDebugLogging(true) is called.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
    
    private void logError(String msg) {
        // Errors are written whatever the value of mDebugLog.
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }

    private void logWarn(String msg) {
        Log.w(mDebugTag, "In-app billing warning: " + msg);
    }

    /**
     * Колбэк на результат инициализации.
     */
    public interface OnIabInitializeFinishedListener {
        /**
         * Вызывается по завершении инициализации.
         * @param result результат
         */
        void onIabInitializeFinished(IabResult result);
    }

    /**
     * Колбэк на результат покупки.
     */
    public interface OnIabPurchaseFinishedListener {
        /**
         * Вызывается по завершении покупки.
         * @param result результат
         * @param info информация по покупке
         */
        void onIabPurchaseFinished(IabResult result, List<Purchase> info);
    }
    
    /**
     * Колбэк на результат загрузки инвентаря.
     */
    public interface QueryInventoryFinishedListener {
        /**
         * Вызывается по завершении загрузки инвентаря.
         * @param result результат
         * @param inv инвентарь
         */
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
    
    /**
     * Колбэк на результат потребления одиночного продукта.
     */
    public interface OnConsumeFinishedListener {
        /**
         * Вызывается по завершении потребления одиночного продукта.
         * @param purchase приобретение
         * @param result результат
         */
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Колбэк на результат потребления множественных продуктов.
     */
    public interface OnConsumeMultiFinishedListener {
        /**
         * Called to notify that an in-app purchase multi-consume operation completed.
         * @param purchases список покупок
         * @param results список результатов
         */
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Установка флага.
     * @param caller идентификатор вызывающего метода
     */
    private void flagStartAsync(String caller) {
        // A second operation throws while one is marked as running. The callers handle this
        // differently: queryInventoryAsync swallows it without calling its listener,
        // launchPurchaseFlow reports ERROR to its listener, and consumeAsyncInternal lets it reach
        // the caller of consumeAsync.
        if (mAsyncInProgress) throw new IllegalStateException(
            "Can't start async operation (" + caller + ") because another async operation(" +
            mAsyncOperation + ") is in progress.");
        // The name is recorded before the flag is set, so the exception text for a later caller
        // names this operation.
        mAsyncOperation = caller;
        mAsyncInProgress = true;
        logDebug("IabHelper2 : flagStartAsync() start operation: " + caller);
    }

    /**
     * Сброс флага.
     */
    private void flagEndAsync() {
        // Ending when nothing runs is only logged, so an extra call is harmless.
        if (!mAsyncInProgress) logError("IabHelper2 : flagEndAsync() error: no op in progress!");
        logDebug("IabHelper2 : flagEndAsync() end operation: " + mAsyncOperation);
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Публикация сброса флажка отдельным вызовом из клиентов.
     * @param caller идентификатор вызывающего метода
     */
    public void flagEndAsyncPublic(String caller) {
        // consumeAsyncInternal clears the flag itself, and queryInventoryAsync clears it only on
        // an unexpected exception. After a finished inventory query, a launched purchase flow or
        // an unsupported subscription request, the caller must clear the flag here. Otherwise the
        // next flagStartAsync throws.
        logDebug("IabHelper2 : flagEndAsyncPublic() public call from caller: " + caller);
        flagEndAsync();
    }

    /**
     * Проверка инициализации биллинг-клиента.
     * @param operation имя проверяемой операции
     * @throws IllegalStateException создаём исключение
     */
    private void checkSetupDone(String operation) throws IllegalStateException {
        // Connection state is read from isReady() again on every check, so a client that has
        // dropped since setup is caught here and not by the billing call.
        mBillingClientConnected = mBillingClient.isReady();
        logDebug("checkSetupDone() : mSetupDone = " + mSetupDone + ", mBillingClientConnected = " + mBillingClientConnected + ".");
        // The check order means a helper that was never set up reports "not initialized", even
        // when the client is also disconnected.
        if (!mSetupDone) {
            logError("checkSetupDone() : Illegal state for operation (" + operation + "): IabHelper2 is not initialized.");
            throw new IllegalStateException("IabHelper2 is not initialized. Can't perform operation: " + operation);
        }
        if (!mBillingClientConnected) {
            // The troubleshooting event for a disconnected client is sent only the first time. The
            // exception is still thrown every time.
            if (use_arena2019_log1) {
                MyActivity.javaLogEventParam0("troubleshootingArena2019",
                        "Billing client not connected", "Op = " + operation, 0);
                use_arena2019_log1 = false;
            }
            throw new IllegalStateException("IabHelper2 is not connected. Can't perform operation: " + operation);
        }
    }

    /**
     * Инициализация биллинга.
     * @param listener слушатель завершения инициализации
     */
    public void initialize(final OnIabInitializeFinishedListener listener) {
        // Throws only while mSetupDone is true. After dispose, or after a setup that ended with a
        // non-OK code, initialize may build a new client.
        if (mSetupDone) throw new IllegalStateException(
                "IabHelper2 initialize() failed : already initialized.");
        logDebug("initialize() : start");
        // Registering this object as the listener is what routes purchase results into
        // onPurchasesUpdated. Pending purchases are enabled on the builder.
        mBillingClient = BillingClient.newBuilder(mContext)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // startConnection returns at once. The setup outcome arrives later in
        // onBillingSetupFinished.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Both connection callbacks move their work onto the UI thread of
                // MyActivity.getActivity() before they touch the helper's fields.
                MyActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logDebug("initialize() : Billing service disconnected.");
                        // Only the connected flag changes here; mSetupDone stays true. Later
                        // operations therefore fail in checkSetupDone with "not connected" until
                        // isReady() is true again.
                        mBillingClientConnected = mBillingClient.isReady();
                    }
                });
            }

            @Override
            public void onBillingSetupFinished(final BillingResult result) {
                MyActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logDebug("initialize() : Billing service connected.");
                        // The code starts at -1 and is replaced by the response code. Only a
                        // normal run of the try block reaches the listener call below with it.
                        int m = -1;
                        try {
                            m = result.getResponseCode();
                            logDebug("initialize() code = " + m + ", msg = " + result.getDebugMessage());
                            // Only an OK setup marks the helper ready. Any other code, for example
                            // 3 (BILLING_UNAVAILABLE), leaves mSetupDone false.
                            if (m == BillingClient.BillingResponseCode.OK) {
                                // проверяем поддержку подписок
                                BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                                int code1 = billingResult.getResponseCode();
                                logDebug("initialize() subscr code = " + code1 + ", msg = " + billingResult.getDebugMessage());
                                mSubscriptionsSupported = (code1 == BillingClient.BillingResponseCode.OK);
                                if (!mSubscriptionsSupported) {
                                    logDebug("initialize() subscriptions NOT AVAILABLE : " + getResponseDesc(code1));
                                }
                                else {
                                    mSubscriptionsSupported = true;
                                }
                                // Both flags become true together, which makes checkSetupDone pass
                                // from now on.
                                mSetupDone = true;
                                mBillingClientConnected = true;
                            }
                            else {
                                logDebug("initialize() code not OK : " + getResponseDesc(m));
                            }
                        }
                        catch (Exception e) {
                            // On an exception the listener gets ERROR instead of the code, and the
                            // method returns so that the listener is not called a second time
                            // below.
                            if (listener != null) {
                                listener.onIabInitializeFinished(
                                    new IabResult(BillingClient.BillingResponseCode.ERROR,
                                        "Exception while IabHelper2 initialize()"));
                            }
                            e.printStackTrace();
                            return;
                        }
                        if (listener != null) {
                            // The listener receives the raw setup code with the same message
                            // whether it is OK or not. A caller must check the code, because a
                            // code of 3 also arrives here with "Initialize finished."
                            listener.onIabInitializeFinished(new IabResult(m, "Initialize finished."));
                        }
                    }
                });
            }
        });
    }

    /**
     * Освобождение ресурсов IAB.
     */
    public void dispose() {
        // mSetupDone is cleared first, so isBillingClientConnected returns false and initialize
        // may run again.
        logDebug("dispose()");
        mSetupDone = false;
        if (mBillingClient != null) {
            logDebug("dispose() : Unbinding from service.");
            // endConnection closes the connection only for a client that exists; without one, only
            // the fields are reset.
            mBillingClient.endConnection();
        }
        mBillingClient = null;
        // Dropping the listener means that a later onPurchasesUpdated delivers its result to no
        // one.
        mPurchaseListener = null;
    }

    /**
     * Учёт попытки переподключения к сервису.
     */
    public void reconnect() {
        // Only counts and logs attempts. Once the count passes reconnectTryMax (10), the method
        // returns before logging, until isBillingClientConnected resets the count.
        if (++reconnectTry > reconnectTryMax) return;
        logDebug("reconnect() : try " + reconnectTry);
    }

    /**
     * Вызывается биллинг-клиентом при обновлении покупок.
     * @param billingResult код выполнения покупки
     * @param purchases список совершённых покупок, может быть null
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // The billing client calls this for purchase flows started through launchPurchaseFlow. The
        // outcome goes to the listener stored there, and result is always set before that call.
        IabResult result = null;
        try {
            // If setup is missing or the client is not connected, the exception path below reports
            // ERROR with a null list.
            checkSetupDone("onPurchasesUpdated()");
            int m = billingResult.getResponseCode();
            logDebug("onPurchasesUpdated() code = " + m + ", msg = " + billingResult.getDebugMessage());
            if (m == BillingClient.BillingResponseCode.OK) {
                logDebug("onPurchasesUpdated() : code OK");
                // Each purchase is checked against the stored public key. Only the ones that pass
                // are forwarded.
                if (purchases != null) {
                    // verify signatures and pass on only verified purchases
                    List<Purchase> verifiedPurchases = new ArrayList<Purchase>();
                    boolean verificationFailed = false;
                    for (Purchase purc : purchases) {
                        String signature = purc.getSignature();
                        String signedData = purc.getOriginalJson();
                        if (Security.verifyPurchase(mSignatureBase64, signedData, signature)) {
                            verifiedPurchases.add(purc);
                        }
                        else {
                            logWarn("Purchase signature verification **FAILED**. Not passing item.");
                            logDebug("   Purchase data: " + signedData);
                            logDebug("   Signature: " + signature);
                            verificationFailed = true;
                        }
                    }
                    // The listener sees only the verified list. For example, with three purchases
                    // of which one fails, it receives the other two together with code
                    // IABHELPER_VERIFICATION_FAILED (-1003).
                    purchases = verifiedPurchases;
                    if (verificationFailed) {
                        result = new IabResult(IABHELPER_VERIFICATION_FAILED,
                                "Purchase signature verification failed.");
                    }
                    else {
                        result = new IabResult(m, "Purchases Updated.");
                    }
                }
                else {
                    // An OK code with no purchase list is reported as ERROR with a null list.
                    logError("onPurchasesUpdated() code OK , purchases == null");
                    result = new IabResult(BillingClient.BillingResponseCode.ERROR, "Null purchases.");
                    purchases = null;
                }
            }
            // BillingResponseCode.USER_CANCELED
            else if (m == BillingClient.BillingResponseCode.USER_CANCELED) {
                logDebug("onPurchasesUpdated() : code USER_CANCELED");
                // A user cancel passes code 1 (USER_CANCELED) through with a null list, so the
                // caller can tell it apart from errors.
                result = new IabResult(m, "User canceled.");
                purchases = null;
            }
            else {
                logDebug("onPurchasesUpdated() code not OK : " + getResponseDesc(m));
                // Any other code is passed through unchanged with its description, for example
                // "Code 7 : ITEM_ALREADY_OWNED".
                result = new IabResult(m, "Result code error " + getResponseDesc(m));
                purchases = null;
            }
        }
        catch (Exception e) {
            // Exceptions report a generic ERROR with no purchases, and the method returns so that
            // the listener is not called twice.
            if (mPurchaseListener != null) {
                mPurchaseListener.onIabPurchaseFinished(new IabResult(BillingClient.BillingResponseCode.ERROR,
                        "Exception while IabHelper2 onPurchasesUpdated()"), null);
            }
            e.printStackTrace();
            return;
        }
        // The listener may be null, for example after dispose or when no flow was launched through
        // this helper.
        if (mPurchaseListener != null) {
            mPurchaseListener.onIabPurchaseFinished(result, purchases);
        }
    }

    /**
     * Синхронный запрос покупок.
     * @param inv инвентарь
     * @param itemType тип покупки
     * @return код выполнения
     */
    private int queryPurchasesAsync(Inventory inv, String itemType) {
        // Despite its name, this blocks the calling thread until the callback arrives. It is
        // called only from queryInventory, which runs on the worker thread started by
        // queryInventoryAsync. It adds verified purchases to inv and returns a billing response
        // code.
        logDebug("queryPurchasesAsync() start, item type: " + itemType);
        List<Purchase> purcList = null;
        BillingResult result = null;
        try {
            logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchaseHistoryAsync() -> start (lock...)");
            // The lock is held while the request is issued. The callback's own lock() therefore
            // waits until await() below releases the lock, so the callback cannot signal before
            // this thread is waiting.
            mutex_queryPurchases.lock();
            // The flag is raised before the request is sent. A callback that arrives quickly finds
            // it set and clears it, and the loop below then ends.
            b_queryPurchases = true;
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(itemType).build();
            mBillingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult,
                                                    List<Purchase> purchases) {
                    try {
                        logDebug("@@@ -> onQueryPurchasesResponse() -> start (lock...)");
                        // This blocks until the requesting thread is inside await(), which
                        // releases the mutex.
                        mutex_queryPurchases.lock();
                        logDebug("@@@ -> onQueryPurchasesResponse() -> start (locked)");
                        res_queryPurchases = billingResult;
                        prc_queryPurchases = purchases;
                    } catch (Exception e) {
                        logError("Exception while IabHelper2 queryPurchasesAsync()" +
                                " @@@ -> onQueryPurchasesResponse()");
                        e.printStackTrace();
                    } finally {
                        // The flag is cleared and the condition signalled in finally, so the
                        // waiting thread is woken even if storing the result failed.
                        b_queryPurchases = false;
                        logDebug("@@@ -> onQueryPurchasesResponse() -> finish (signal)");
                        cv_queryPurchases.signal();
                        logDebug("@@@ -> onQueryPurchasesResponse() -> finish (unlock)");
                        mutex_queryPurchases.unlock();
                    }
                }
            });
            // The flag is checked again after every wakeup, so only the callback's clearing of the
            // flag ends the wait.
            while (b_queryPurchases) {
                cv_queryPurchases.await();
            }
            // The values are copied into locals while the lock is still held, because finally
            // clears the shared fields.
            result = res_queryPurchases;
            purcList = prc_queryPurchases;
        } catch (Exception e) {
            logError("Exception while IabHelper2 queryPurchasesAsync()");
            e.printStackTrace();
        } finally {
            logDebug("queryPurchasesAsync() -> mBillingClient.queryPurchaseHistoryAsync() -> finish (unlock)");
            // Clearing the shared fields before unlocking keeps the next call from reading results
            // left by this one.
            res_queryPurchases = null;
            prc_queryPurchases = null;
            mutex_queryPurchases.unlock();
        }
        // No result means the wait failed with an exception. That is reported as ERROR (6), which
        // makes queryInventory throw.
        if (result == null) {
            logError("queryPurchasesAsync() : @NonNull billingResult empty, exit...");
            return BillingClient.BillingResponseCode.ERROR;
        }
        // A missing list is treated as success with nothing added to the inventory.
        if (purcList == null) {
            logDebug("queryPurchasesAsync() : @Nullable purchasesList empty, exit...");
            return BillingClient.BillingResponseCode.OK;
        }
        // Обратим внимание : результат может не содержать элементов, если пользователь не совершал покупок.
        int m = result.getResponseCode();
        logDebug("queryPurchasesAsync() code = " + m + ", msg = " + result.getDebugMessage());
        if (m == BillingClient.BillingResponseCode.OK) {
            // verify signatures and add purchases to the inventory;
            // disregard invalid signatures
            boolean verificationFailed = false;
            // Only purchases whose signatures pass reach the inventory. Failed ones are logged and
            // skipped.
            for (Purchase purc : purcList) {
                String signature = purc.getSignature();
                String signedData = purc.getOriginalJson();
                if (Security.verifyPurchase(mSignatureBase64, signedData, signature)) {
                    inv.addPurchase(purc);
                }
                else {
                    logWarn("Purchase signature verification **FAILED**. Not adding item.");
                    logDebug("   Purchase data: " + signedData);
                    logDebug("   Signature: " + signature);
                    verificationFailed = true;
                }
            }
            // A single failed signature turns an OK query into ERROR. For example, with two
            // purchases where one fails, one is added to inv and 6 is returned, and queryInventory
            // then throws.
            m = (verificationFailed) ? BillingClient.BillingResponseCode.ERROR :
                                       BillingClient.BillingResponseCode.OK;
        }
        else {
            logDebug("queryPurchasesAsync() code not OK : " + getResponseDesc(m));
        }
        logDebug("queryPurchasesAsync() end");
        return m;
    }

    /**
     * Синхронный запрос details продуктов.
     * @param itemType тип покупки
     * @param inv инвентарь
     * @param moreSkus дополнительный список продуктов
     * @return код выполнения
     */
    private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) {
        // The SKU list is built from the owned SKUs of this type, already placed in inv by
        // queryPurchasesAsync, plus moreSkus. Duplicates are not removed.
        logDebug("querySkuDetails() start, item type: " + itemType);
        ArrayList<String> skuList = new ArrayList<>();
        skuList.addAll(inv.getAllOwnedSkus(itemType));
        if (moreSkus != null) skuList.addAll(moreSkus);
        // With no owned SKUs and moreSkus null or empty, no request is sent and OK is returned at
        // once.
        if (skuList.size() == 0) {
            logDebug("querySkuDetails() : skuList empty, exit...");
            return BillingClient.BillingResponseCode.OK;
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(itemType);
        List<SkuDetails> skuDetailsList = null;
        BillingResult result = null;
        try {
        logDebug("querySkuDetails() -> mBillingClient.querySkuDetailsAsync() -> start (lock...)");
        // Same lock, flag, request and await handshake as in queryPurchasesAsync, using the
        // SkuDetails fields.
        mutex_querySkuDetails.lock();
            logDebug("querySkuDetails() -> mBillingClient.querySkuDetailsAsync() -> start (locked)");
            b_querySkuDetails = true;
            mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> list) {
                        try {
                            logDebug("@@@ -> onSkuDetailsResponse() -> start (lock...)");
                            // This waits until the requesting thread has released the mutex inside
                            // await().
                            mutex_querySkuDetails.lock();
                            logDebug("@@@ -> onSkuDetailsResponse() -> start (locked)");
                            res_querySkuDetails = billingResult;
                            sku_querySkuDetails = list;
                        } catch (Exception e) {
                            logError("Exception while IabHelper2 querySkuDetails()" +
                                    " @@@ -> onSkuDetailsResponse()");
                            e.printStackTrace();
                        } finally {
                            // Cleared and signalled in finally, so the waiting thread always wakes
                            // once the callback runs.
                            b_querySkuDetails = false;
                            logDebug("@@@ -> onSkuDetailsResponse() -> finish (signal)");
                            cv_querySkuDetails.signal();
                            logDebug("@@@ -> onSkuDetailsResponse() -> finish (unlock)");
                            mutex_querySkuDetails.unlock();
                        }
                    }
                }
            );
            // The time is taken in milliseconds and used only in the debug message that shows how
            // long the wait lasted.
            long nt0 = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            while (b_querySkuDetails) {
                logDebug("querySkuDetails() -> mBillingClient.querySkuDetailsAsync() -> wait in (unlock)");
                cv_querySkuDetails.await();
                long nt1 = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                logDebug("querySkuDetails() -> mBillingClient.querySkuDetailsAsync() -> wait out (lock) duration ms = " + (nt1 - nt0));
            }
            // The response is copied to locals before finally sets the shared fields back to null.
            result = res_querySkuDetails;
            skuDetailsList = sku_querySkuDetails;
        } catch (Exception e) {
            logError("Exception while IabHelper2 querySkuDetails()");
            e.printStackTrace();
        } finally {
            logDebug("querySkuDetails() -> mBillingClient.querySkuDetailsAsync() -> finish (unlock)");
            res_querySkuDetails = null;
            sku_querySkuDetails = null;
            mutex_querySkuDetails.unlock();
        }
        // A null result means the wait failed, which is reported as ERROR.
        if (result == null) {
            logError("querySkuDetails() : @NonNull billingResult empty, exit...");
            return BillingClient.BillingResponseCode.ERROR;
        }
        // A null details list counts as success, and inv gets no prices.
        if (skuDetailsList == null) {
            logDebug("querySkuDetails() : @Nullable skuDetails empty, exit...");
            return BillingClient.BillingResponseCode.OK;
        }
        int m = result.getResponseCode();
        logDebug("querySkuDetails() code = " + m + ", msg = " + result.getDebugMessage());
        // Details are added only on OK. Any other code is returned as it is, and queryInventory
        // turns it into an exception.
        if (m == BillingClient.BillingResponseCode.OK) {
            for (SkuDetails skuDetails : skuDetailsList) {
                inv.addSkuDetails(skuDetails);
            }
        }
        else {
            logDebug("querySkuDetails() code not OK : " + getResponseDesc(m));
        }
        logDebug("querySkuDetails() end");
        return m;
    }

    /**
     * Запрос product details.
     * @param querySkuDetails если true, то запрашиваются также данные по продуктам
     * @param moreSkus дополнительный список продуктов
     * @return инвентарь
     * @throws IabException исключение
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
        throws IabException {
        // Delegates with null as the third argument; the three-argument form never reads that
        // argument.
        return queryInventory(querySkuDetails, moreSkus, null);
    }

    /**
     * Запрос product details.
     * @param querySkuDetails если true, то запрашиваются также данные по продуктам
     * @param moreSkus дополнительный список продуктов (используется и для подписок)
     * @param moreSubsSkus не используется
     * @return инвентарь
     * @throws IabException исключение
     */
    private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus,
                                    List<String> moreSubsSkus) throws IabException {
        // The steps run in a fixed order: INAPP purchases, INAPP details, then SUBS purchases and
        // SUBS details when subscriptions are supported. Each details query asks about the SKUs
        // just added by the purchases query before it. A non-OK code from any step throws, and the
        // catch below wraps it again as ERROR, with the original exception as the cause.
        int code = BillingClient.BillingResponseCode.ERROR;
        Inventory inv = null;
        try {
            // A missing setup or a lost connection throws here, before any query starts.
            checkSetupDone("queryInventory()");
            logDebug("queryInventory() : queryPurchases() [ProductType.INAPP]");
            Inventory inv1 = new Inventory();
            // INAPP purchases are queried first because querySkuDetails reads the SKUs they add to
            // inv1.
            code = queryPurchasesAsync(inv1, BillingClient.ProductType.INAPP);
            if (code != BillingClient.BillingResponseCode.OK) {
                throw new IabException(code,
                        "Error refreshing inventory [ProductType.INAPP] (querying owned items).");
            }
            if (querySkuDetails) {
                logDebug("queryInventory() : querySkuDetails() [ProductType.INAPP]");
                code = querySkuDetails(BillingClient.ProductType.INAPP, inv1, moreSkus);
                if (code != BillingClient.BillingResponseCode.OK) {
                    throw new IabException(code,
                            "Error refreshing inventory [ProductType.INAPP] (querying prices of items).");
                }
            }
            // если поддержка подписок доступна, то запрашиваем их как владельцы
            if (mSubscriptionsSupported) {
                // Subscription purchases go into the same inventory as the in-app ones.
                logDebug("queryInventory() : queryPurchases() [ProductType.SUBS]");
                code = queryPurchasesAsync(inv1, BillingClient.ProductType.SUBS);
                if (code != BillingClient.BillingResponseCode.OK) {
                    throw new IabException(code,
                            "Error refreshing inventory [ProductType.SUBS] (querying owned subscriptions).");
                }
                if (querySkuDetails) {
                    // ...и запрашиваем заодно их детали
                    logDebug("queryInventory() : querySkuDetails() [ProductType.SUBS]");
                    // The same moreSkus list is used for the subscription details query.
                    code = querySkuDetails(BillingClient.ProductType.SUBS, inv1, moreSkus);
                    if (code != BillingClient.BillingResponseCode.OK) {
                        throw new IabException(
                            code,
                            "Error refreshing inventory [ProductType.SUBS] (querying prices of subscriptions)."
                        );
                    }
                }
            }
            // inv is assigned only after every step has returned OK, so a caller never receives a
            // partly filled inventory.
            inv = inv1;
        } catch (Exception e) {
            // Every failure, including the IabExceptions thrown above, reaches the caller as code
            // ERROR with this message.
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                "Exception while IabHelper2 queryInventory()", e);
        }
        return inv;
    }

    /**
     * Асинхронная загрузка инвентаря.
     * @param querySkuDetails если true, то запрашиваются также данные по продуктам
     * @param moreItemSkus дополнительный список продуктов
     * @param listener слушатель
     */
    public void queryInventoryAsync(final boolean querySkuDetails,
            final List<String> moreItemSkus,
            final QueryInventoryFinishedListener listener) {
        // If setup is missing or another operation is running, the method logs and returns, and
        // the listener is never called.
        try {
            checkSetupDone("queryInventoryAsync()");
            flagStartAsync("queryInventoryAsync()");
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 queryInventoryAsync() -> checkSetupDone()");
            return;
        }
        // The Handler binds to the Looper of the calling thread, so that thread must have one. The
        // listener later runs on it.
        final Handler handler = new Handler();
        // The blocking queries run on a new thread because each one waits on a condition until its
        // billing callback arrives.
        new Thread(new Runnable() {
            public void run() {
                // The default OK result stands only when queryInventory returns normally.
                // Otherwise it is replaced by the result carried in the IabException.
                IabResult result = new IabResult(BillingClient.BillingResponseCode.OK,
                        "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    inv = queryInventory(querySkuDetails, moreItemSkus);
                } catch (IabException ex) {
                    result = ex.getResult();
                } catch (Exception e) {
                    // Any other exception clears the busy flag and exits without calling the
                    // listener.
                    flagEndAsync();
                    return;
                }
                logDebug("queryInventoryAsync() " + getResponseDesc(result.getResponse()) +
                        ", inv = " + inv);
                final IabResult result_f = result;
                final Inventory inv_f = inv;
                // On failure the listener receives the error result with a null inventory.
                // mAsyncInProgress stays set after this post until flagEndAsyncPublic is called.
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result_f, inv_f);
                    }
                });
            }
        }).start();
    }

    /**
     * Запуск покупки продукта (in-app).
     * @param act Activity
     * @param skuDetails exemplar of SKU
     * @param requestCode код запроса
     * @param listener слушатель
     */
    public void launchPurchaseFlow(Activity act, SkuDetails skuDetails, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        // Passes an empty extraData; the longer overloads never read it.
        launchPurchaseFlow(act, skuDetails, requestCode, listener, "");
    }

    /**
     * Запуск покупки продукта (in-app).
     * @param act Activity
     * @param skuDetails exemplar of SKU
     * @param requestCode код запроса
     * @param listener слушатель
     * @param extraData extra data passed back with the purchase data (the parameter is ignored)
     */
    public void launchPurchaseFlow(Activity act, SkuDetails skuDetails, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // An in-app purchase is the same flow with ProductType.INAPP.
        launchPurchaseFlow(act, skuDetails, BillingClient.ProductType.INAPP,
            requestCode, listener, extraData);
    }
    
    /**
     * Запуск покупки продукта (subscribe).
     * @param act Activity
     * @param skuDetails exemplar of SKU
     * @param requestCode код запроса
     * @param listener слушатель
     */
    public void launchSubscriptionPurchaseFlow(Activity act, SkuDetails skuDetails, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        // Passes an empty extraData to the subscription overload.
        launchSubscriptionPurchaseFlow(act, skuDetails, requestCode, listener, "");
    }
    
    /**
     * Запуск покупки продукта (subscribe).
     * @param act Activity
     * @param skuDetails exemplar of SKU
     * @param requestCode код запроса
     * @param listener слушатель
     * @param extraData extra data passed back with the purchase data (the parameter is ignored)
     */
    public void launchSubscriptionPurchaseFlow(Activity act, SkuDetails skuDetails, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        // A subscription purchase is the same flow with ProductType.SUBS. It is rejected below
        // when subscriptions were not reported as supported.
        launchPurchaseFlow(act, skuDetails, BillingClient.ProductType.SUBS,
            requestCode, listener, extraData);
    }

    /**
     * Запуск покупки продукта.
     * @param act Activity
     * @param skuDetails exemplar of SKU
     * @param itemType тип продукта
     * @param requestCode код запроса
     * @param listener слушатель
     * @param extraData extra data passed back with the purchase data (the parameter is ignored)
     */
    private void launchPurchaseFlow(Activity act, SkuDetails skuDetails,
            String itemType, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        try {
            // Setup is checked before the busy flag is set, so a failed check leaves the flag
            // untouched and goes straight to the catch block.
            checkSetupDone("launchPurchaseFlow()");
            flagStartAsync("launchPurchaseFlow()");
            // The flag is already set when this check runs, and this return does not clear it. The
            // listener gets ITEM_UNAVAILABLE (4).
            if (itemType.equals(BillingClient.ProductType.SUBS) && !mSubscriptionsSupported) {
                IabResult r = new IabResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                        "Subscriptions are not available.");
                if (listener != null) listener.onIabPurchaseFinished(r, null);
                return;
            }
            // The listener is stored for onPurchasesUpdated. The request code and item type are
            // only kept in fields.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            mPurchasingItemType = itemType;
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build();
            // The returned BillingResult is not examined. The purchase outcome arrives through
            // onPurchasesUpdated.
            mBillingClient.launchBillingFlow(act, billingFlowParams);
        }  catch (Exception e) {
            // A missing setup, an operation already in progress and launch failures all end here,
            // and the listener gets ERROR with a null list.
            logError("Exception while launchPurchaseFlow() for sku = " + skuDetails);
            e.printStackTrace();
            IabResult r = new IabResult(BillingClient.BillingResponseCode.ERROR,
                    "Failed to launchPurchaseFlow() -> mBillingClient.launchBillingFlow()");
            if (listener != null) listener.onIabPurchaseFinished(r, null);
        }
    }

    /**
     * Потребление единичного продукта (in-app) из полученного (inventory querying).
     * @param itemInfo информация по потребляемому продукту
     * @param listener слушатель
     */
    public void consumeAsync(Purchase itemInfo, OnConsumeFinishedListener listener) {
        try {
            // If setup fails, the method logs and returns, and the listener is never called.
            checkSetupDone("consumeAsync()");
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 consumeAsync()");
            return;
        }
        // The single purchase is wrapped in a list so that one internal path serves both
        // overloads.
        List<Purchase> purchases = new ArrayList<Purchase>();
        purchases.add(itemInfo);
        consumeAsyncInternal(purchases, listener, null);
    }

    /**
     * Потребление множественных продуктов (in-app) из полученного (inventory querying).
     * @param purchases список покупок
     * @param listener слушатель
     */
    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        try {
            // Same setup check as the single-item overload. On failure the multi-listener is not
            // called.
            checkSetupDone("consumeAsync()");
        }
        catch (Exception e) {
            logError("Exception while IabHelper2 consumeAsync()");
            return;
        }
        // Only the multi-listener is passed, so only onConsumeMultiFinished will be called.
        consumeAsyncInternal(purchases, null, listener);
    }
    
    /**
     * Потребление продуктов (in-app).
     * @param purchases список покупок
     * @param singleListener слушатель (one purchase)
     * @param multiListener слушатель (more purchases)
     */
    private void consumeAsyncInternal(final List<Purchase> purchases,
            final OnConsumeFinishedListener singleListener,
            final OnConsumeMultiFinishedListener multiListener) {
        // This call is not inside a try, so an operation already in progress throws
        // IllegalStateException to the caller of consumeAsync.
        flagStartAsync("consumeAsyncInternal()");
        // The Handler is created on the calling thread, so both listeners run there.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another. A failure is recorded and the loop
                // moves on, so results matches purchases in length and order. For example, if the
                // second of three purchases fails, results holds OK, error, OK.
                for (Purchase purchase : purchases) {
                    try {
                        consume(purchase);
                        results.add(new IabResult(
                                BillingClient.BillingResponseCode.OK,
                                "Successful consume of sku: " + purchase.getProducts().get(0)));
                        logDebug("consumeAsyncInternal() consumed sku: " + purchase.getProducts().get(0));
                    }
                    catch (IabException ex) {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        ex.printStackTrace();
                        results.add(ex.getResult());
                    }
                    catch (Exception e)  {
                        logError("Exception while consumeAsyncInternal() for sku: " + purchase.getProducts().get(0));
                        e.printStackTrace();
                        results.add(new IabResult(BillingClient.BillingResponseCode.ERROR,
                                                  "Exception error: " + e.getMessage()));
                    }
                }
                
                // The flag is cleared before the listeners are posted, so a listener can start the
                // next operation right away.
                flagEndAsync();
                if (singleListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            // The single listener receives the first purchase and its result,
                            // which is the only one the single-item overload puts in the list.
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        }
                    });
                }
                if (multiListener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            // The multi-listener receives the whole list together with the results
                            // in matching order.
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Потребление одного продукта (in-app).
     * @param itemInfo Purchase
     * @throws IabException исключение
     */
    private void consume(Purchase itemInfo) throws IabException {
        // Blocks the worker thread until consumeAsync reports back, and throws IabException for
        // any outcome treated as a failure. Logs and errors name only the first product.
        String sku = itemInfo.getProducts().get(0);
        logDebug("consume() sku = " + sku);
        checkSetupDone("consume()");
        // Only in-app items can be consumed. Any other type, as reported by
        // Inventory.getPurchaseType, throws ERROR before a request is sent.
        String purchIType = Inventory.getPurchaseType(itemInfo);
        if (!purchIType.equals(BillingClient.ProductType.INAPP)) {
            logError("consume() : Items of type '" + purchIType + "' can't be consumed.");
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                "Items of type '" + purchIType + "' can't be consumed.");
        }
        String token = itemInfo.getPurchaseToken();
        // A null or empty purchase token is rejected before any billing call.
        if (token == null || token.equals("")) {
            logError("consume() : can't consume " + sku + ". No token.");
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                "PurchaseInfo is missing token for sku: " + sku + " " + itemInfo);
        }
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(token).build();
        String tokenResult = null;
        BillingResult result = null;
        // The wait time is measured from nt0 at each wakeup and added up. A single wait of 12000
        // ms gives 12000, while a spurious wakeup at 4000 ms followed by the signal at 7000 ms
        // gives 4000 + 7000 = 11000.
        int nt_duration = 0;
        try {
            logDebug("consume() -> mBillingClient.consumeAsync() -> start (lock...)");
            // Same lock, flag, request and await handshake as the other blocking queries, using
            // the consume fields.
            mutex_consumePurchase.lock();
            logDebug("consume() -> mBillingClient.consumeAsync() -> start (locked)");
            b_consumePurchase = true;
            mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult,
                                              String purchaseToken) {
                    try {
                        logDebug("@@@ -> onConsumeResponse() -> start (lock...)");
                        // This waits until consume() has released the mutex inside await().
                        mutex_consumePurchase.lock();
                        logDebug("@@@ -> onConsumeResponse() -> start (locked)");
                        res_consumePurchase = billingResult;
                        tkn_consumePurchase = purchaseToken;
                    } catch (Exception e) {
                        logError("Exception while IabHelper2 consume()" +
                                " @@@ -> onConsumeResponse()");
                        e.printStackTrace();
                        use_arena2019_log2_msg = e.getMessage();
                    } finally {
                        // Cleared and signalled in finally, so consume() wakes even if storing the
                        // response failed.
                        b_consumePurchase = false;
                        logDebug("@@@ -> onConsumeResponse() -> finish (signal)");
                        cv_consumePurchase.signal();
                        logDebug("@@@ -> onConsumeResponse() -> finish (unlock)");
                        mutex_consumePurchase.unlock();
                    }
                }
            });
            long nt0 = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            // Each wakeup adds its elapsed time to nt_duration, which later decides how a non-OK
            // response is handled.
            while (b_consumePurchase) {
                logDebug("consume() -> mBillingClient.consumeAsync() -> wait in (unlock)");
                cv_consumePurchase.await();
                long nt1 = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
                nt_duration += (nt1 - nt0);
                logDebug("consume() -> mBillingClient.consumeAsync() -> wait out (lock) duration ms = " +
                        (nt1 - nt0) + " / " + nt_duration);
            }
            // The response is copied into locals before finally sets the shared fields back to
            // null.
            result = res_consumePurchase;
            tokenResult = tkn_consumePurchase;
        } catch (Exception e) {
            logError("Exception while IabHelper2 consume()");
            e.printStackTrace();
            use_arena2019_log2_msg = e.getMessage();
        } finally {
            logDebug("consume() -> mBillingClient.consumeAsync() -> finish (unlock)");
            // The fields are cleared before unlocking so that the next consume cannot read this
            // response.
            res_consumePurchase = null;
            tkn_consumePurchase = null;
            mutex_consumePurchase.unlock();
        }
        // Arena2019
        if ((result == null || tokenResult == null) && use_arena2019_log2) {
            if (!use_arena2019_log2_msg.isEmpty()) {
                MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail",
                        "Msg = " + use_arena2019_log2_msg, 0);
            }
            else {
                if (result == null) {
                    MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail",
                            "billingResult == null", 0);
                }
                else {
                    MyActivity.javaLogEventParam0("troubleshootingArena2019", "C-Fail",
                            "tokenResult == null", 0);
                }
            }
            use_arena2019_log2 = false;
        }
        // Without a billing result the consume counts as failed with ERROR.
        if (result == null) {
            logError("consume() : @NonNull billingResult empty, exit...");
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                "consume @NonNull billingResult empty.");
        }
        // Without a returned token the consume also counts as failed with ERROR.
        if (tokenResult == null) {
            logError("consume() : @NonNull tokenResult empty, exit...");
            throw new IabException(BillingClient.BillingResponseCode.ERROR,
                "consume @NonNull tokenResult empty.");
        }
        int m = result.getResponseCode();
        logDebug("consume() code = " + m + ", msg = " + result.getDebugMessage());
        // An OK response counts as consumed even when the returned token differs from the one
        // sent; the mismatch is only logged.
        if (m == BillingClient.BillingResponseCode.OK) {
            // несовпадение токена только логируется
            if (!tokenResult.equals(token))
                logError("consume() tokenResult (1) != (2) purchaseToken  : (1)="
                        + tokenResult + ", (2)=" + token);
            else logDebug("consume() successfully consumed sku: " + sku);
        }
        else {
            logDebug("consume() Error consuming consuming sku " + sku +
                ". " + getResponseDesc(m));
            // Arena2019
            if (nt_duration > 10000 && tokenResult.equals(token)) {
                logError("consume() troubleshooting sku: " + sku);
                if (use_arena2019_log4) {
                    MyActivity.javaLogEventParam0("troubleshootingArena2019",
                            "C-Code", "tm=" + nt_duration + ", responseCode : " + m, 0);
                    use_arena2019_log4 = false;
                }
            }
            else {
                if (use_arena2019_log3) {
                    MyActivity.javaLogEventParam0("troubleshootingArena2019",
                            "C-Fail", "tm=" + nt_duration + ", responseCode : " + m, 0);
                    use_arena2019_log3 = false;
                }
                // Every other non-OK response throws with the billing code, and this becomes the
                // result entry for the purchase in consumeAsyncInternal.
                throw new IabException(m, "consume() Error consuming sku " + sku);
            }
        }
        logDebug("consume() end");
    }

    /**
     * Returns a human-readable description for the given response code.
     *
     * @param code The response code
     * @return A human-readable string explaining the result code.
     *     It also includes the result code numerically.
     */
    public static String getResponseDesc(int code) {
        // Maps the BillingClient response codes -3 through 8 to their names. Any other value, such
        // as the helper's own -1003, yields "Code -1003 : unknown".
        switch (code) {
            case -3 : return "Code -3 : SERVICE_TIMEOUT";
            case -2 : return "Code -2 : FEATURE_NOT_SUPPORTED";
            case -1 : return "Code -1 : SERVICE_DISCONNECTED";
            case 0  : return "Code 0 : OK";
            case 1  : return "Code 1 : USER_CANCELED";
            case 2  : return "Code 2 : SERVICE_UNAVAILABLE";
            case 3  : return "Code 3 : BILLING_UNAVAILABLE";
            case 4  : return "Code 4 : ITEM_UNAVAILABLE";
            case 5  : return "Code 5 : DEVELOPER_ERROR";
            case 6  : return "Code 6 : ERROR (undefined)";
            case 7  : return "Code 7 : ITEM_ALREADY_OWNED";
            case 8  : return "Code 8 : ITEM_NOT_OWNED";
            default: return "Code " + code + " : unknown";
        }
    }

    /**
     * Exposes the busy state, so callers can check it before starting an operation that would make
     * flagStartAsync throw.
     */
    public String getAsyncOperation() { return mAsyncOperation; }
    public boolean isAsyncInProgress() { return mAsyncInProgress; }
    public boolean subscriptionsSupported() { return mSubscriptionsSupported; }

    /** Для дебага. */
    public void setDebugLogging(boolean enable) {
        // Affects only logDebug output. Errors, warnings and the acknowledge result are logged
        // whatever this is set to.
        mDebugLog = enable;
    }

    /**
     * Хелпер для проверки биллинг-клиента на состояние готовности.
     * @return true если готов
     */
    public boolean isBillingClientConnected() {
        // Returns false before initialize succeeds and after dispose. Otherwise it asks the client
        // directly, without the exceptions checkSetupDone throws.
        if (mBillingClient == null || !mSetupDone) return false;
        boolean connected = mBillingClient.isReady();
        // A ready client resets the reconnect counter, so reconnect logs again for up to 10
        // further attempts.
        if (connected) reconnectTry = 0;
        return connected;
    }

    /**
     * Подтверждение покупки; результат только логируется.
     * @param purchase подтверждаемая покупка
     */
    public void acknowledgePurchase(Purchase purchase) {
        // Unlike the other operations, this skips checkSetupDone and the busy flag. It only needs
        // a client to exist and returns silently when there is none.
        if (mBillingClient == null) return;
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        int code = billingResult.getResponseCode();
                        String msg = billingResult.getDebugMessage();
                        // The outcome is only logged, always through Log.d and whatever the value
                        // of mDebugLog, and no caller is told about it.
                        Log.d(mDebugTag, "acknowledgePurchase: " + code + " " + msg);
                    }
                });
    }
}
