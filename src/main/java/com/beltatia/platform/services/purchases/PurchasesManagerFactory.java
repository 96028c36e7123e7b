/*
 * Builds a ready IStore for the store type chosen in a PurchasesStoreSettings, reached through the
 * single INSTANCE and the static createStoreManager. For GOOGLE it wires many purchase helpers
 * around one BillingClient and passes them to GoogleStore. Those helpers share one preferences
 * file, one Gson, one PurchasesAnalytics, one RetryHelper and one PurchasedProductsManager. For
 * FLEXION it builds only analytics and a products manager and passes them to FlexionStore. Each
 * call builds a fresh set of objects, so two calls give two independent stores that still open the
 * same preference files.
 */
package com.beltatia.platform.services.purchases;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PendingPurchasesParams;
import com.eldatec.libs.core.DeviceInfoRetriever;
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever;
import com.beltatia.platform.services.purchases.analytics.PurchasesAnalytics;
import com.beltatia.platform.services.purchases.flexion.FlexionChannelRetriever;
import com.beltatia.platform.services.purchases.flexion.FlexionProductsManager;
import com.beltatia.platform.services.purchases.flexion.FlexionStore;
import com.beltatia.platform.services.purchases.google.GoogleStore;
import com.beltatia.platform.services.purchases.google.InternalGooglePurchasesListener;
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger;
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener;
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager;
import com.beltatia.platform.services.purchases.google.PurchasesHandler;
import com.beltatia.platform.services.purchases.google.RetryHelper;
import com.beltatia.platform.services.purchases.google.UnfinishedTransactionsManager;
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumer;
import com.beltatia.platform.services.purchases.google.consumer.PurchaseConsumerServer;
import com.beltatia.platform.services.purchases.google.products.ProductDetailsManager;
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier;
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier;
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer;
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender;
import com.beltatia.platform.services.purchases.telemetry.PurchasesTelemetry;

import java.util.Objects;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.Dispatchers;
import com.google.gson.Gson;

public final class PurchasesManagerFactory {
    @NotNull
    public static final PurchasesManagerFactory INSTANCE = new PurchasesManagerFactory();

    /**
     * Both store paths open this same preferences file and pass it to PurchasesAnalytics, and on
     * the Google path it also backs the payload, telemetry and unfinished-transaction helpers.
     */
    @NotNull
    private static final String SHARED_PREFS_KEY = "com.topfreegames.billing";

    /**
     * Opened only for ReceiptVerifier, which keeps its data apart from the shared file above.
     */
    @NotNull
    private static final String RECEIPTS_VERIFIER_SHARED_PREFS_KEY = "gbrvpp";

    /**
     * Private, so INSTANCE is the only instance.
     */
    private PurchasesManagerFactory() {
    }

    /**
     * Only GOOGLE and FLEXION produce a store; any other type throws NoWhenBranchMatchedException.
     */
    @NotNull
    public static final IStore createStoreManager(@NotNull PurchasesStoreSettings settings) {
        // This is GOOGLE unless setType$platform_release was called on the settings.
        PurchasesStoreType type = settings.getType$platform_release();

        //noinspection EnhancedSwitchMigration
        switch (type) {
            case GOOGLE:
                return INSTANCE.createGoogleManager(settings);

            case FLEXION:
                return INSTANCE.createFlexionManager(settings);

            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private IStore createGoogleManager(PurchasesStoreSettings settings) {
        PurchasesListener purchasesListener = settings.getPurchasesListener();

        Context context = settings.getContext();

        Gson gson = new Gson();

        // requireNonNull makes a null result fail here with NullPointerException rather than later
        // inside one of the helpers that receive it.
        SharedPreferences sharedPrefs = Objects.requireNonNull(context.getSharedPreferences(
                SHARED_PREFS_KEY,
                Context.MODE_PRIVATE
        ));

        LocalPayloadManager localPayloadManager = new LocalPayloadManager(
                sharedPrefs, settings.getPayloadBuilder$platform_release(), gson);

        PurchasesAnalytics purchasesAnalytics = new PurchasesAnalytics(sharedPrefs,
                settings.getAnalyticsManager(), gson);

        // A scheduled pool with one thread backs the RetryHelper. That same helper is passed to
        // ReceiptVerifier, PurchaseAcknowledger, PurchaseConsumer and GoogleStore, so they all
        // share that one pool.
        RetryHelper retryHelper = new RetryHelper(Objects.requireNonNull(Executors.newScheduledThreadPool(1)));

        PurchasesTelemetry telemetry = new PurchasesTelemetry(sharedPrefs, gson);

        // Creating the services required by the ReceiptVerifier
        ReceiptVerifierServer receiptsVerifierServer = new ReceiptVerifierServer();

        // The property is used only when it is a CustomPlayerIdProvider. If it is absent or of any
        // other type, null is passed to ReceiptVerifier.
        CustomPlayerIdProvider customPlayerIdProvider = settings.getProperty(PurchasesStoreSettings.CUSTOM_PLAYER_ID_PROVIDER) instanceof CustomPlayerIdProvider ?
                (CustomPlayerIdProvider) settings.getProperty(PurchasesStoreSettings.CUSTOM_PLAYER_ID_PROVIDER) : null;

        String deviceModel = DeviceInfoRetriever.getDeviceModel();

        // sharedPrefs2 is used only by the ReceiptVerifier
        SharedPreferences sharedPrefs2 = Objects.requireNonNull(context.getSharedPreferences(
                RECEIPTS_VERIFIER_SHARED_PREFS_KEY,
                Context.MODE_PRIVATE
        ));

        // Wraps the app listener with analytics and telemetry. PurchaseVerifier, PurchasesHandler,
        // PurchaseUpdatedListener and GoogleStore all receive this wrapper, not the raw listener.
        InternalGooglePurchasesListener internalPurchasesListener = new InternalGooglePurchasesListener(
                purchasesListener, purchasesAnalytics, telemetry);

        // Create the ReceiptVerifier
        UnfinishedTransactionsManager unfinishedTransactionsManager = new UnfinishedTransactionsManager(sharedPrefs);

        // deviceModel is checked here, so a null model fails construction with
        // NullPointerException. enabledServices is an empty set unless the settings replaced it,
        // and the advertising id is read once, at build time.
        ReceiptVerifier receiptVerifier = new ReceiptVerifier(Objects.requireNonNull(sharedPrefs2),
                receiptsVerifierServer, settings.getDeviceId(),
                Objects.requireNonNull(deviceModel), settings.getEnabledServices$platform_release(),
                AnalyticsInfoRetriever.getLegacyAdvertisingId(),
                customPlayerIdProvider, retryHelper, telemetry, localPayloadManager, null, 1024, null);

        // The consumer, verifier, handler, update listener and store all get this one instance, so
        // they share whatever state it holds.
        PurchasedProductsManager purchasedProductsManager = new PurchasedProductsManager();

        // Setting up all the purchase consumer requirements
        PurchaseAcknowledger purchaseAcknowledger = new PurchaseAcknowledger(retryHelper);
        PurchaseConsumerServer purchaseConsumerServer = new PurchaseConsumerServer();

        // The consumables set is empty when the settings have no Set under CONSUMABLES_KEY.
        // Dispatchers.getIO() is passed as the coroutine dispatcher.
        PurchaseConsumer purchaseConsumer = new PurchaseConsumer(
                CollectionsKt.toSet(settings.getConsumables()),
                purchasesAnalytics,
                purchaseConsumerServer,
                purchasedProductsManager,
                retryHelper, Dispatchers.getIO());

        // Setting up all the PurchaseVerifier requirements
        VerifierEventsSender verifierEventsSender = new VerifierEventsSender(purchasesAnalytics);

        PurchaseVerifier purchaseVerifier = new PurchaseVerifier(receiptVerifier,
                internalPurchasesListener, verifierEventsSender,
                purchasedProductsManager, purchaseAcknowledger);

        // Creating the PurchasesHandler
        PurchasesHandler purchasesHandler = new PurchasesHandler(purchasesAnalytics,
                internalPurchasesListener, purchaseVerifier,
                receiptVerifier, purchasedProductsManager, unfinishedTransactionsManager);

        // Creating the client
        PurchaseUpdatedListener purchaseUpdatedListener = new PurchaseUpdatedListener(
                purchasesAnalytics, internalPurchasesListener, purchasesHandler,
                purchasedProductsManager, localPayloadManager);

        // Lets the billing library report pending one-time product purchases instead of rejecting
        // them.
        PendingPurchasesParams pendingPurchaseParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        // purchaseUpdatedListener must exist before this build because it becomes the client's
        // purchase listener. Auto service reconnection is enabled on the client.
        BillingClient client = BillingClient.newBuilder(context)
                .enablePendingPurchases(pendingPurchaseParams)
                .enableAutoServiceReconnection()
                .setListener(purchaseUpdatedListener)
                .build();

        // The acknowledger was created before the client existed, so it has no client until this
        // call.
        purchaseAcknowledger.setBillingClient(client);
        ProductDetailsManager productsManager = new ProductDetailsManager();

        // The same ProductDetailsManager is also handed to GoogleStore, so analytics and the store
        // share one products source.
        purchasesAnalytics.setProductsRetriever(productsManager);

        // Products from the settings are converted with toSet, giving an empty set when
        // PRODUCTS_KEY holds no Set.
        return new GoogleStore(client, CollectionsKt.toSet(settings.getProducts()), purchasesAnalytics,
                internalPurchasesListener, purchaseUpdatedListener, purchasesHandler,
                receiptVerifier, purchasedProductsManager, retryHelper,
                productsManager, purchaseConsumer, unfinishedTransactionsManager,
                settings.getPayloadBuilder$platform_release(),
                telemetry, localPayloadManager);
    }

    /**
     * Opens the same shared preferences file as the Google path but builds no receipt verifier,
     * retry helper or billing client.
     */
    private IStore createFlexionManager(PurchasesStoreSettings settings) {
        PurchasesListener purchasesListener = settings.getPurchasesListener();

        Context context = settings.getContext();

        Gson gson = new Gson();

        SharedPreferences sharedPrefs = Objects.requireNonNull(context.getSharedPreferences(
                SHARED_PREFS_KEY,
                Context.MODE_PRIVATE
        ));

        PurchasesAnalytics purchasesAnalytics = new PurchasesAnalytics(sharedPrefs,
                settings.getAnalyticsManager(), gson);
        FlexionProductsManager flexionProductsManager = new FlexionProductsManager();

        purchasesAnalytics.setProductsRetriever(flexionProductsManager);

        // Products are passed straight from settings.getProducts() without conversion.
        return new FlexionStore(settings.getContext(), purchasesAnalytics, purchasesListener,
                flexionProductsManager, new FlexionChannelRetriever(),
                settings.getProducts());
    }
}
