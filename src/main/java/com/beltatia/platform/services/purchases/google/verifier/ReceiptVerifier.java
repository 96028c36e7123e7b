/*
 * Sends Google Play purchase receipts to a remote verifier and records the outcome in
 * SharedPreferences. verifyReceipt wraps the caller's listener, resets the per-purchase retry wait
 * and hands off to verifyReceiptAttempt. That method stores the purchase as pending, builds a
 * request body and starts a ValidateReceiptTask kept in activeTasks. When a valid or invalid
 * result arrives, the wrapper stops that task, stores valid purchases, drops the pending entry and
 * then forwards the result. Retries come back through RetryVerifyReference into
 * retryVerifyReceipt, which hands RetryHelper a callback for a new attempt and
 * RetryExhaustedCallback. Both stored lists are JSON arrays of PurchaseMapper strings, and every
 * helper that reads or writes them is synchronized on the instance.
 */
package com.beltatia.platform.services.purchases.google.verifier;

import android.content.SharedPreferences;

import com.eldatec.libs.core.Logger;
import com.beltatia.platform.services.purchases.CustomPlayerIdProvider;
import com.beltatia.platform.services.purchases.LocalPayloadManager;
import com.beltatia.platform.services.purchases.google.GooglePurchase;
import com.beltatia.platform.services.purchases.google.PurchaseMapper;
import com.beltatia.platform.services.purchases.google.RetryHelper;
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Dispatchers;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.jvm.internal.Lambda;

public final class ReceiptVerifier {

    @NotNull
    public static final Companion Companion = new Companion(null);

    /**
     * The verifier's address for verifiers built from now on; null is the production server.
     */
    @Nullable
    public static String serverAddressSetting;

    @NotNull
    private static final String SERVER_ADDRESS_SUFFIX = "/v4/receipts/google";

    @NotNull
    private static final String SHARED_PREFS_UNVERIFIED_KEY = "pr";

    @NotNull
    private static final String SHARED_PREFS_VERIFIED_KEY = "vr";

    /**
     * Holds one running task per purchase, keyed by GooglePurchase. verifyReceipt refuses to start
     * while a key is present, and stopTasksForPurchase removes the key when a result arrives. A
     * retry attempt puts its new task under the same key, replacing the earlier entry.
     */
    @NotNull
    private final Map<GooglePurchase, ValidateReceiptTask> activeTasks;
    @Nullable
    private CustomPlayerIdProvider customPlayerIdProvider;

    @NotNull
    private final String deviceModel;

    /**
     * Not final: setEnabledServices swaps the set, and each new ValidateReceiptTask gets the set
     * current at that moment. A change therefore reaches the next attempt, a scheduled retry
     * included, but not a task already running.
     */
    @NotNull
    private Set<String> enabledServices;

    @NotNull
    private final String fiu;

    @NotNull
    private final LocalPayloadManager localPayloadManager;

    @NotNull
    private final PurchasesTelemetry purchasesTelemetry;

    /**
     * Fixed at construction. SERVER_ADDRESS_SUFFIX is appended with no separator added, so a
     * configured address is joined to "/v4/receipts/google" exactly as written.
     */
    @NotNull
    private final String serverAddress;

    @NotNull
    private final ReceiptVerifierServer server;

    @NotNull
    private final SharedPreferences sharedPrefs;

    @NotNull
    private final CoroutineDispatcher dispatcher;

    @Nullable
    private final String adId;

    @NotNull
    private final RetryHelper retryHelper;

    public ReceiptVerifier(@NotNull SharedPreferences sharedPrefs, @NotNull ReceiptVerifierServer server, @NotNull String fiu, @NotNull String deviceModel, @NotNull Set<String> enabledServices, @Nullable String adId, @Nullable CustomPlayerIdProvider customPlayerIdProvider, @NotNull RetryHelper retryHelper, @NotNull PurchasesTelemetry purchasesTelemetry, @NotNull LocalPayloadManager localPayloadManager, @NotNull CoroutineDispatcher dispatcher) {
        this.sharedPrefs = sharedPrefs;
        this.server = server;
        this.fiu = fiu;
        this.deviceModel = deviceModel;
        this.enabledServices = enabledServices;
        this.adId = adId;
        this.retryHelper = retryHelper;
        this.purchasesTelemetry = purchasesTelemetry;
        this.localPayloadManager = localPayloadManager;
        this.dispatcher = dispatcher;
        this.activeTasks = new LinkedHashMap();
        // Goes through the setter so that a null provider is stored as
        // CustomPlayerIdProvider.EMPTY instead of null.
        setCustomPlayerIdProvider(customPlayerIdProvider);
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append("receipts-verifier.example");
        this.serverAddress = serverAddressSetting != null ? serverAddressSetting : sb.toString();
    }

    // Falls back to the default dispatcher when the dispatcher argument is omitted (bit 0x400 of the mask).
    public ReceiptVerifier(SharedPreferences sharedPreferences, ReceiptVerifierServer receiptVerifierServer, String fiu, String deviceModel, Set enabledServices, String adId, CustomPlayerIdProvider customPlayerIdProvider, RetryHelper retryHelper, PurchasesTelemetry purchasesTelemetry, LocalPayloadManager localPayloadManager, CoroutineDispatcher dispatcher, int defaultsMask, DefaultConstructorMarker marker) {
        this(sharedPreferences, receiptVerifierServer, fiu, deviceModel, enabledServices, adId, customPlayerIdProvider, retryHelper, purchasesTelemetry, localPayloadManager, (defaultsMask & 1024) != 0 ? Dispatchers.getIO() : dispatcher);
    }

    /**
     * Stores the purchase as pending, using its mapped string form. Returns without writing when
     * a stored entry equals the new string, so repeated attempts leave one entry. A
     * missing key reads as an empty array. Any failure is logged and leaves the stored list
     * unchanged.
     */
    private final synchronized void addUnverifiedPurchase(GooglePurchase googlePurchase) {
        try {
            JSONArray jSONArray = new JSONArray(this.sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            String strMapToString = PurchaseMapper.INSTANCE.mapToString(googlePurchase);
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                // Intrinsics.areEqual is a null-safe equals. Duplicates are judged by the whole
                // mapped string, so the same purchase with any changed field is stored as a second
                // entry.
                if (Intrinsics.areEqual(jSONArray.getString(i), strMapToString)) {
                    return;
                }
            }
            jSONArray.put(strMapToString);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process sees the new list.
            this.sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, jSONArray.toString()).apply();
        } catch (Exception e) {
            Logger.warn((Object) this, (Throwable) e);
        }
    }

    /**
     * Appends to the verified list unless an entry with the same token is already present. Unlike
     * the pending list, duplicates are judged by token alone. The list comes from
     * getVerifiedPurchases, so entries that fail to map are dropped when it is rewritten. If the
     * stored JSON fails to parse, the result is an empty list and the stored value is replaced by
     * this single purchase.
     */
    private final synchronized void addVerifiedPurchase(GooglePurchase googlePurchase) {
        List<GooglePurchase> verifiedPurchases = getVerifiedPurchases();
        for (GooglePurchase verifiedPurchase : verifiedPurchases) {
            if (Intrinsics.areEqual(verifiedPurchase.getToken(), googlePurchase.getToken())) {
                return;
            }
        }
        saveVerifiedPurchases(CollectionsKt.plus(verifiedPurchases, googlePurchase));
    }

    /**
     * The extra payload comes from LocalPayloadManager, keyed by order id and sku. The custom
     * player id is requested from the provider on every call. Each attempt, retries included,
     * therefore sends the values current at that moment.
     */
    private final ReceiptVerifierBody createVerificationBody(GooglePurchase googlePurchase) {
        Map<String, String> mergedPayload = this.localPayloadManager.getMergedPayload(googlePurchase.getOrderId(), googlePurchase.getSku());
        CustomPlayerIdProvider customPlayerIdProvider = this.customPlayerIdProvider;
        return new ReceiptVerifierBody(googlePurchase.getDeveloperPayload(), googlePurchase.getItemType(), googlePurchase.getOrderId(), googlePurchase.getOriginalJson(), googlePurchase.getPackageName(), googlePurchase.getSignature(), googlePurchase.getSku(), googlePurchase.getToken(), googlePurchase.getCurrencyCode(), "", this.fiu, this.adId, this.deviceModel, mergedPayload, customPlayerIdProvider != null ? customPlayerIdProvider.onCustomPlayerIdRequested() : null);
    }

    /**
     * RetryHelper keeps its retry state under this name, one per purchase id. For example, id "p1"
     * gives "validate_receipt:p1", and that same name is used to reset, schedule, log and read the
     * retry count.
     */
    private final String getRetryReceiptValidationOperationName(GooglePurchase googlePurchase) {
        return "validate_receipt:" + googlePurchase.getId();
    }

    /**
     * Rewrites the pending list, keeping only strings that differ from the purchase's current
     * mapped form. An entry stored before a field of the purchase changed therefore stays. On any
     * failure the error is logged and nothing is written.
     */
    private final synchronized void removeUnverifiedPurchase(GooglePurchase googlePurchase) {
        try {
            JSONArray jSONArray = new JSONArray(this.sharedPrefs.getString(SHARED_PREFS_UNVERIFIED_KEY, "[]"));
            JSONArray jSONArray2 = new JSONArray();
            String strMapToString = PurchaseMapper.INSTANCE.mapToString(googlePurchase);
            int length = jSONArray.length();
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                String string = jSONArray.getString(i);
                if (!Intrinsics.areEqual(string, strMapToString)) {
                    jSONArray2.put(string);
                }
                i++;
            }
            this.sharedPrefs.edit().putString(SHARED_PREFS_UNVERIFIED_KEY, jSONArray2.toString()).apply();
        } catch (Exception e) {
            Logger.warn((Object) this, (Throwable) e);
        }
    }

    /**
     * Reached through RetryVerifyReference with the task's RetryInfo. It first records the error
     * and bumps the flow and verification retry counters in telemetry. It then passes RetryHelper
     * this purchase's operation name, a callback that runs a new attempt, and
     * RetryExhaustedCallback.
     */
    final void retryVerifyReceipt(ValidateReceiptTask.RetryInfo retryInfo) {
        this.purchasesTelemetry.sendRVErrorMetric(retryInfo.getPurchase().getId(), retryInfo.getErrorMessage());
        this.purchasesTelemetry.increasePurchaseFlowMetricRetries(retryInfo.getPurchase().getSku());
        this.purchasesTelemetry.increaseRVMetricRetries(retryInfo.getPurchase().getId());
        // Runs another verification attempt for the purchase when the retry fires.
        final class RetryAttemptCallback extends Lambda implements Function0 {
            final ValidateReceiptTask.RetryInfo retryInfo;

            public RetryAttemptCallback(ValidateReceiptTask.RetryInfo retryInfo) {
                super(0);
                this.retryInfo = retryInfo;
            }

            /**
             * Runs a complete new attempt: the purchase is re-added as pending, which does nothing
             * if its string is unchanged, and a new task replaces the old one in activeTasks.
             * Unlike verifyReceipt, it does not reset the retry wait.
             */
            public final void attemptAgain() {
                ReceiptVerifier.this.verifyReceiptAttempt(retryInfo.getPurchase(), retryInfo.getListener());
            }

            @Override
            public Object invoke() {
                attemptAgain();
                return Unit.INSTANCE;
            }
        }
        this.retryHelper.retry(getRetryReceiptValidationOperationName(retryInfo.getPurchase()), new RetryAttemptCallback(retryInfo), new RetryExhaustedCallback(retryInfo));
        Logger.log(ReceiptVerifier.class, "Scheduling validation retry within %d seconds", this.retryHelper.getRetryIntervalFromCount(getRetryReceiptValidationOperationName(retryInfo.getPurchase())));
    }

    /**
     * Replaces the whole verified list with the given one, in list order. An empty list is stored
     * as an empty JSON array. Any failure is logged and nothing is written.
     */
    private final synchronized void saveVerifiedPurchases(List<GooglePurchase> list) {
        try {
            JSONArray jSONArray = new JSONArray();
            int size = list.size();
            int i = 0;
            while (i < size) {
                PurchaseMapper purchaseMapper = PurchaseMapper.INSTANCE;
                GooglePurchase obj = list.get(i);
                jSONArray.put(purchaseMapper.mapToString(obj));
                i++;
            }
            this.sharedPrefs.edit().putString(SHARED_PREFS_VERIFIED_KEY, jSONArray.toString()).apply();
        } catch (Exception e) {
            Logger.warn((Object) this, (Throwable) e);
        }
    }

    /**
     * The task is stored before it starts, so a result arriving right away finds the entry to
     * remove. put replaces any task already stored under the key.
     */
    private final synchronized void startTaskForPurchase(GooglePurchase googlePurchase, ValidateReceiptTask validateReceiptTask) {
        this.activeTasks.put(googlePurchase, validateReceiptTask);
        validateReceiptTask.startTask();
    }

    /**
     * Removing a task that is absent does nothing, so a second call for the same purchase has no
     * effect.
     */
    private final synchronized void stopTasksForPurchase(GooglePurchase googlePurchase) {
        ValidateReceiptTask validateReceiptTaskRemove = this.activeTasks.remove(googlePurchase);
        if (validateReceiptTaskRemove != null) {
            validateReceiptTaskRemove.cancelTask();
        }
    }

    /**
     * Marks the purchase as pending before the task starts. It then builds a fresh task with the
     * full endpoint URL, a new SyncData, the given listener, the dispatcher and a reference back
     * to retryVerifyReceipt.
     */
    private final void verifyReceiptAttempt(GooglePurchase googlePurchase, ReceiptValidatorListener receiptValidatorListener) {
        Logger.log(this, "Verifying purchase: %s", googlePurchase);
        this.purchasesTelemetry.prepareRVMetric(googlePurchase.getId());
        addUnverifiedPurchase(googlePurchase);
        startTaskForPurchase(googlePurchase, new ValidateReceiptTask(this.server, this.serverAddress + SERVER_ADDRESS_SUFFIX, this.enabledServices, createVerificationBody(googlePurchase), googlePurchase, new SyncData(), receiptValidatorListener, this.dispatcher, new RetryVerifyReference(this)));
    }

    @NotNull
    public final Map<GooglePurchase, ValidateReceiptTask> getActiveTasks() {
        return this.activeTasks;
    }

    @NotNull
    public final Set<String> getEnabledServices$platform_release() {
        return this.enabledServices;
    }

    /**
     * Entries that mapFromString returns null for are skipped. A JSON parse failure is logged and
     * gives CollectionsKt.emptyList().
     */
    @NotNull
    public final synchronized List<GooglePurchase> getVerifiedPurchases() {
        ArrayList arrayList;
        try {
            arrayList = new ArrayList();
            JSONArray jSONArray = new JSONArray(this.sharedPrefs.getString(SHARED_PREFS_VERIFIED_KEY, "[]"));
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                PurchaseMapper purchaseMapper = PurchaseMapper.INSTANCE;
                String string = jSONArray.getString(i);
                GooglePurchase googlePurchaseMapFromString = purchaseMapper.mapFromString(string);
                if (googlePurchaseMapFromString != null) {
                    arrayList.add(googlePurchaseMapFromString);
                }
            }
        } catch (JSONException e) {
            Logger.warn((Object) this, (Throwable) e);
            return (List) CollectionsKt.emptyList();
        }
        return arrayList;
    }

    /**
     * Clears only the verified list; pending entries and running tasks are left as they are.
     */
    public final void removeAllPurchases() {
        saveVerifiedPurchases((List) CollectionsKt.emptyList());
    }

    public final void setCustomPlayerIdProvider(@Nullable CustomPlayerIdProvider customPlayerIdProvider) {
        if (customPlayerIdProvider == null) {
            customPlayerIdProvider = CustomPlayerIdProvider.EMPTY;
        }
        this.customPlayerIdProvider = customPlayerIdProvider;
    }

    public final void setEnabledServices(@NotNull Set<String> enabledServices) {
        this.enabledServices = enabledServices;
    }

    /**
     * If the purchase already has a task, returns without calling the listener at all. Otherwise
     * it wraps the listener so the bookkeeping runs before the caller hears the result. It then
     * resets the retry wait for this purchase and starts the first attempt.
     */
    public final void verifyReceipt(@NotNull final GooglePurchase googlePurchase, @NotNull final ReceiptValidatorListener receiptValidatorListener) {
        if (this.activeTasks.containsKey(googlePurchase)) {
            return;
        }
        // Each callback first copies RetryHelper's current count onto the purchase.
        // VerifierEventsSender later reports that count as the number of validation retries.
        ReceiptValidatorListener receiptValidatorListener2 = new ReceiptValidatorListener() {
            @Override
            public void onInvalidReceipt(@NotNull GooglePurchase purchase, int errorCode, @NotNull String message) {
                purchase.setValidationRetryCount(ReceiptVerifier.this.retryHelper.getCurrentRetryCount(ReceiptVerifier.this.getRetryReceiptValidationOperationName(purchase)));
                ReceiptVerifier.this.stopTasksForPurchase(purchase);
                ReceiptVerifier.this.purchasesTelemetry.sendRVErrorMetric(purchase.getId(), message);
                ReceiptVerifier.this.removeUnverifiedPurchase(purchase);
                receiptValidatorListener.onInvalidReceipt(purchase, errorCode, message);
            }

            @Override
            public void onValidReceipt(@NotNull GooglePurchase purchase) {
                purchase.setValidationRetryCount(ReceiptVerifier.this.retryHelper.getCurrentRetryCount(ReceiptVerifier.this.getRetryReceiptValidationOperationName(purchase)));
                // Stored as verified before the pending entry is removed, so at every point the
                // purchase is in at least one of the two lists.
                ReceiptVerifier.this.addVerifiedPurchase(purchase);
                ReceiptVerifier.this.stopTasksForPurchase(purchase);
                ReceiptVerifier.this.purchasesTelemetry.sendRVSuccessMetric(purchase.getId());
                ReceiptVerifier.this.removeUnverifiedPurchase(purchase);
                receiptValidatorListener.onValidReceipt(purchase);
            }

            @Override
            public void onException(@NotNull Exception error) {
                // Uses the purchase captured by verifyReceipt, not one passed in by the task. This
                // path does not remove the pending entry, so the purchase stays in the pending
                // list.
                googlePurchase.setValidationRetryCount(ReceiptVerifier.this.retryHelper.getCurrentRetryCount(ReceiptVerifier.this.getRetryReceiptValidationOperationName(googlePurchase)));
                ReceiptVerifier.this.stopTasksForPurchase(googlePurchase);
                receiptValidatorListener.onException(error);
            }
        };
        this.retryHelper.resetWaitTime(getRetryReceiptValidationOperationName(googlePurchase));
        verifyReceiptAttempt(googlePurchase, receiptValidatorListener2);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public interface ReceiptValidatorListener {
        void onException(@NotNull Exception error);

        void onInvalidReceipt(@NotNull GooglePurchase purchase, int error, @NotNull String message);

        void onValidReceipt(@NotNull GooglePurchase purchase);
    }
}
