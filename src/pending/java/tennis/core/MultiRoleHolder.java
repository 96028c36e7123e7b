/*
 * Bundles many unrelated callbacks and helpers into one class whose two untyped slots, primary and
 * secondary, hold whatever objects the current role needs, with kind recording which constructor
 * set them up. Each method casts those slots to the types its role expects, so it only works on an
 * instance built for that role; on any other instance it fails with ClassCastException or
 * NullPointerException. Roles include Play Games sign-in and server access, ad mediation and HTML
 * ad callbacks, Crashlytics settings caching, analytics service dispatch, reflective object
 * factories, cue lookup by time, Firebase installation persistence, Play services availability
 * caching and layout bounds checks. Only onAdLoadFailed and toString branch on kind, so picking
 * the right instance is otherwise up to the caller.
 */
package tennis.core;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiRoleHolder implements TypeProvider, SuccessContinuation, CueSource, ConnectionFailureListener, PageLoadListener, GamesSignInClient, AdLoadFailureListener {

    // Selects the role this instance plays.
    final public int kind;
    /**
     * First role object, whose type depends on kind: the version-to-status SparseIntArray for kind
     * 17, the lazily built File for kind 10, the type-keyed Map for kind 3, the listener for kind
     * 22.
     */
    public Object primary;
    /**
     * Second role object, for example the FirebaseApp for kind 10, the AtomicBoolean latch for
     * kind 18, the BoundsCheck for kind 15 and the Service for kind 25.
     */
    public Object secondary;

    public MultiRoleHolder(int i, Object t1, Object t2) {
        this.kind = i;
        this.primary = t1;
        this.secondary = t2;
    }

    /**
     * Static cache for isAnalyticsServiceEnabled, shared by every instance; it is null until the
     * first lookup and then holds that answer for all later calls.
     */
    public static Boolean analyticsServiceEnabled;

    @Override
    public Task isAuthenticated() {
        // Reads the pending authentication source from primary's pendingAuth reference at call
        // time, then passes it with the delegate to SignInManager.checkAuthenticated.
        return SignInManager.checkAuthenticated(((SignInManager) primary).delegate, (TaskCompletionSource) ((SignInManager) primary).pendingAuth.get());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Fails the ResultSink in primary while holding the ConnectionState lock from secondary,
        // so the failure is ordered against other code that synchronizes on that lock.
        synchronized (((ConnectionState) secondary).lock) {
            ((ResultSink) primary).fail(new RuntimeException("Connection failed."));
            return;
        }
    }

    @Override
    public void onPageLoaded(String s, int i, String s1, boolean b) {
        // Builds a message with messageType htmlLoaded and the id from the map in secondary, then
        // sends it on the bridge channel; the callback's own arguments are not read.
        HashMap map = MapUtils.mapOf("messageType", "htmlLoaded");
        map.put("id", (String) ((Map) secondary).get("id"));
        ((HtmlAdBridge) primary).channel.send(map);
    }

    @Override
    public Task signIn() {
        // Wraps the SignInManager from primary in an ActionTask tagged 29 and hands it to
        // startSignIn.
        return SignInManager.startSignIn(new ActionTask((SignInManager) primary, 29));
    }

    @Override
    public Task requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        // Sends an AccessRequest with code 4 through the AccessClient in secondary, without the
        // argument checks that the scoped overload below performs.
        AccessRequest originalTask = new AccessRequest(4, serverClientId, forceRefreshToken);
        return ((AccessClient) secondary).request(originalTask);
    }

    @Override
    public Task requestServerSideAccess(String serverClientId, boolean forceRefreshToken, List additionalScopes) {
        // Checks run in order: a null id throws here, then an empty id, then a null or
        // null-containing scope list; the last two are reported through Errors and the method
        // returns null.
        Objects.requireNonNull(serverClientId, "serverClientId must not be null.");
        if (serverClientId.isEmpty()) {
            Errors.illegalArgument("serverClientId must not be empty.");
            return null;
        }

        if (additionalScopes == null || additionalScopes.contains(null)) {
            Errors.illegalArgument("AuthScope array cannot contain null elements.");
            return null;
        }

        // Wraps an AccessRequest with code 2 in a ScopedRequest and submits it through the
        // SignInManager in primary, then chains an AccessContinuation that receives the original
        // request and the scopes.
        SignInManager delegate = (SignInManager) primary;
        AccessRequest originalTask = new AccessRequest(2, serverClientId, forceRefreshToken);
        ScopedRequest newTask = new ScopedRequest(originalTask, additionalScopes);

        return delegate.submit(newTask).continueWithTask(new AccessContinuation(delegate, originalTask, additionalScopes, 17));
    }

    @Override
    public Task then(Object o) throws InterruptedException, ExecutionException, JSONException {
        SettingsController controller = (SettingsController) secondary;
        // get() blocks the calling thread until SettingsFetchTask finishes and rethrows its
        // failure as ExecutionException, so this continuation can throw instead of returning.
        JSONObject settingsJson = (JSONObject) ((ExecutorService) ((CrashlyticsWorkers) primary).c.b)
                .submit(new SettingsFetchTask(this, 3)).get();
        // A null JSON skips caching and publishing entirely, which leaves the current settings and
        // the pending settings task untouched.
        if (settingsJson != null) {
            SettingsData settings = ((SettingsParser) controller.parser).parse(settingsJson);
            SettingsCache cache = (SettingsCache) controller.cacheFile;
            long expiresAt = settings.expiresAtMillis;
            if (Log.isLoggable("FirebaseCrashlytics", 2)) {
                Log.v("FirebaseCrashlytics", "Writing settings to cache file...", null);
            }
            FileWriter writer = null;
            try {
                // expires_at is added before writing, so both the cache file and the log below
                // carry it. A failure while adding or writing is only logged, and the settings are
                // still published afterwards.
                settingsJson.put("expires_at", expiresAt);
                writer = new FileWriter(cache.file);
                writer.write(settingsJson.toString());
                writer.flush();
            } catch (Exception e) {
                Log.e("FirebaseCrashlytics", "Failed to cache settings", e);
            } finally {
                // Runs even after a failed write so the writer is closed; writer is still null if
                // the FileWriter constructor itself failed.
                IoUtils.closeQuietly(writer, "Failed to close settings writer.");
            }
            SettingsController.logSettings("Loaded settings: ", settingsJson);
            // The instance id taken from the controller's instanceIdSource is saved under
            // existing_instance_identifier, and apply() writes it asynchronously.
            String instanceId = (String) ((com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.creative.mraid.b) controller.instanceIdSource).g;
            SharedPreferences.Editor editor = ((Context) controller.context)
                    .getSharedPreferences("com.google.firebase.crashlytics", 0).edit();
            editor.putString("existing_instance_identifier", instanceId);
            editor.apply();
            ((AtomicReference) controller.settings).set(settings);
            ((TaskCompletionSource) ((AtomicReference) controller.settingsTask).get()).trySetResult(settings);
        }
        // By this point the settings reference was set before the pending task was completed, so
        // code woken by that task already sees the new settings; the returned task carries null.
        return Tasks.forResult(null);
    }

    // Runs the callback on the configured executor when there is one.
    @Override
    public Object wrap(ResultCallback callback) {
        Executor executor = (Executor) secondary;
        // With no executor the callback is returned unchanged and runs on whichever thread invokes
        // it.
        if (executor == null) {
            return callback;
        }
        return new ExecutorCallback(executor, callback);
    }

    @Override
    public void onAdLoadFailed(AdErrorInfo adError) {
        // Kind 22, built by the mediation constructor, keeps the adapter itself in secondary;
        // every other kind expects secondary to be a MediationCallbackAdapter and reads its
        // adapter field. Both branches log and then notify the same listener.
        switch (kind) {
            case 22:
                int errorCode = adError.code;

                try {
                    // listener calls may fail remotely
                    if (false) {
                        throw (RemoteException) null;
                    }
                    String canonicalName = ((MediationAdapter) secondary).getClass().getCanonicalName();
                    String errorMessage = adError.message;
                    String errorDomain = adError.domain;
                    // Presizes the builder, since 41, 17 and 16 are the lengths of the three
                    // literal fragments appended below. For a 20-character class name, code 3, a
                    // 10-character message and a 6-character domain: 20+41+1+17+10+16+6 = 111. A
                    // null part counts as the four characters of "null".
                    int capacity = String.valueOf(canonicalName).length() + 41 + String.valueOf(errorCode).length() + 17
                            + String.valueOf(errorMessage).length() + 16 + String.valueOf(errorDomain).length();
                    // After logging, the listener is told three times in order: with an error
                    // parcel, with code and message, then with the code alone. A RemoteException
                    // stops the remaining calls and is logged as a warning.
                    AdLog.debug(new StringBuilder(capacity).append(canonicalName)
                            .append("failed to load mediation ad: ErrorCode = ").append(errorCode)
                            .append(". ErrorMessage = ").append(errorMessage).append(". ErrorDomain = ").append(errorDomain).toString());
                    ((MediationListener) this.primary).onAdFailedToLoadWithError(adError.toErrorParcel());
                    ((MediationListener) this.primary).onAdFailedToLoadWithMessage(errorCode, errorMessage);
                    ((MediationListener) this.primary).onAdFailedToLoad(errorCode);
                } catch (RemoteException remoteException) {
                    AdLog.warn("", remoteException);
                }

                return;

            default:
                int defaultErrorCode = adError.code;

                try {
                    // listener calls may fail remotely
                    if (false) {
                        throw (RemoteException) null;
                    }
                    // Produces the same report as kind 22, but the adapter whose class name is
                    // logged is reached through the MediationCallbackAdapter in secondary.
                    String canonicalName = ((MediationCallbackAdapter) secondary).adapter.getClass().getCanonicalName();
                    String errorMessage = adError.message;
                    String errorDomain = adError.domain;
                    int capacity = String.valueOf(canonicalName).length() + 41 + String.valueOf(defaultErrorCode).length() + 17
                            + String.valueOf(errorMessage).length() + 16 + String.valueOf(errorDomain).length();
                    AdLog.debug(new StringBuilder(capacity).append(canonicalName)
                            .append("failed to load mediation ad: ErrorCode = ").append(defaultErrorCode)
                            .append(". ErrorMessage = ").append(errorMessage).append(". ErrorDomain = ").append(errorDomain).toString());
                    ((MediationListener) this.primary).onAdFailedToLoadWithError(adError.toErrorParcel());
                    ((MediationListener) this.primary).onAdFailedToLoadWithMessage(defaultErrorCode, errorMessage);
                    ((MediationListener) this.primary).onAdFailedToLoad(defaultErrorCode);
                } catch (RemoteException remoteException) {
                    AdLog.warn("", remoteException);
                }

                return;

        }
    }

    // Returns the first child matching the preferred flags, else the last one matching the acceptable flags.
    public View findMatchingView(int fromIndex, int toIndex, int preferredFlags, int acceptableFlags) {
        BoundsCheck helper = (BoundsCheck) secondary;
        int boundsStart = ((BoundsCallback) this.primary).getParentStart();
        int boundsEnd = ((BoundsCallback) this.primary).getParentEnd();
        // Walks from fromIndex toward toIndex without visiting toIndex. The step is -1 when
        // toIndex is smaller, so (4, -1) visits 4, 3, 2, 1, 0, and equal indexes visit nothing and
        // return null.
        int step = toIndex > fromIndex ? 1 : -1;
        View acceptableCandidate = null;
        while (fromIndex != toIndex) {
            View candidate = ((BoundsCallback) this.primary).getChildAt(fromIndex);
            int candidateStart = ((BoundsCallback) this.primary).getChildStart(candidate);
            int candidateEnd = ((BoundsCallback) this.primary).getChildEnd(candidate);
            // The BoundsCheck in secondary is refilled with parent and child bounds for each child
            // before matches() reads them.
            helper.boundsStart = boundsStart;
            helper.boundsEnd = boundsEnd;
            helper.childStart = candidateStart;
            helper.childEnd = candidateEnd;
            // A zero flag set skips that test. A preferred match returns at once, while each
            // acceptable match overwrites the previous one, so the last one in walking order wins.
            if (preferredFlags != 0) {
                helper.flags = preferredFlags;
                if (helper.matches()) {
                    return candidate;
                }
            }
            if (acceptableFlags != 0) {
                helper.flags = acceptableFlags;
                if (helper.matches()) {
                    acceptableCandidate = candidate;
                }
            }
            fromIndex += step;
        }
        return acceptableCandidate;
    }

    public void handleServiceStart(int startId, Intent intent) {
        // Releases the dispatch wake lock if it is held, under its lock; a SecurityException is
        // swallowed so the start still proceeds.
        try {
            synchronized (DispatchWakeLock.lock) {
                WakeLockHandle wakeLock = DispatchWakeLock.wakeLock;
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        } catch (SecurityException e) {
        }
        // Resolves the logger from the runtime of the Service in secondary and checks it is
        // initialized before any logging.
        AnalyticsLogger logger = (AnalyticsLogger) AnalyticsRuntime.getInstance((Service) secondary).logger;
        AnalyticsRuntime.checkInitialized(logger);
        // A null intent is logged as a warning and nothing else runs.
        if (intent == null) {
            logger.logWarning("AnalyticsService started with null intent");
            return;
        }
        String action = intent.getAction();
        logger.log(2, "Local AnalyticsService called. startId, action", startId, action, null);
        // Only the dispatch action does work. It wraps a DispatchCallback carrying startId in a
        // CallbackRunnable, makes sure the dispatcher is initialized and submits a DispatchTask to
        // its worker executor; any other action is only logged.
        if ("com.google.android.gms.analytics.ANALYTICS_DISPATCH".equals(action)) {
            DispatchCallback callback = new DispatchCallback(this, startId, logger, 5);
            AnalyticsDispatcher dispatcher = (AnalyticsDispatcher) AnalyticsRuntime.getInstance((Service) secondary).dispatcher;
            AnalyticsRuntime.checkInitialized(dispatcher);
            CallbackRunnable runnable = new CallbackRunnable(26, this, callback);
            dispatcher.ensureInitialized();
            WorkerHolder worker = dispatcher.getWorker();
            DispatchTask task = new DispatchTask(dispatcher, false, runnable, 19);
            ((WorkerExecutor) worker.executor).submit(task);
        }
    }

    /**
     * Builds an ObjectFactory for the type, trying in order a no-arg constructor, a collection or
     * map factory, then an AllocatingFactory. When the map in primary already has the exact type
     * or the raw type as a key, ErrorSignals.signal() is called and null is returned.
     */
    public ObjectFactory createAdapter(TypeToken type) {
        Type type2 = type.getType();
        Class rawType = type.getRawType();
        if (((Map) primary).get(type2) == null && ((Map) primary).get(rawType) == null) {
            ObjectFactory adapter = null;
            try {
                // A null parameter-type array asks for the no-argument constructor.
                // NoSuchMethodException only means there is none, and the search falls through to
                // the container checks.
                Constructor declaredConstructor = rawType.getDeclaredConstructor((Class[]) null);
                if (!declaredConstructor.isAccessible()) {
                    ((ReflectionAccess) secondary).makeAccessible(declaredConstructor);
                }
                adapter = new ConstructorFactory(declaredConstructor, 4);
            } catch (NoSuchMethodException e) {
            }
            if (adapter != null) {
                return adapter;
            }
            // Order matters because the interfaces overlap: SortedSet is tested before Set, and
            // ConcurrentNavigableMap before ConcurrentMap and SortedMap. A plain Map gets
            // LinkedMapFactory when it is parameterized with a non-String first type argument,
            // otherwise StringKeyMapFactory; Map<Integer,X> gets the first, Map<String,X> or a raw
            // Map the second.
            ObjectFactory collectionFactory = Collection.class.isAssignableFrom(rawType)
                    ? (SortedSet.class.isAssignableFrom(rawType) ? new SortedSetFactory(11) : EnumSet.class.isAssignableFrom(rawType) ? new EnumSetFactory(type2, 5) : Set.class.isAssignableFrom(rawType) ? new SetFactory(11) : Queue.class.isAssignableFrom(rawType) ? new QueueFactory(11) : new ListFactory(11))
                    : Map.class.isAssignableFrom(rawType)
                            ? (ConcurrentNavigableMap.class.isAssignableFrom(rawType) ? new ConcurrentNavigableMapFactory(11) : ConcurrentMap.class.isAssignableFrom(rawType) ? new ConcurrentMapFactory(11) : SortedMap.class.isAssignableFrom(rawType) ? new SortedMapFactory(11) : ((type2 instanceof ParameterizedType) && !String.class.isAssignableFrom(TypeToken.get(((ParameterizedType) type2).getActualTypeArguments()[0]).getRawType()) ? new LinkedMapFactory(11) : new StringKeyMapFactory(11)))
                            : null;
            if (collectionFactory != null) {
                return collectionFactory;
            }
            // Used when the type has neither a no-arg constructor nor a known container interface;
            // the factory receives both the raw class and the full type.
            return new AllocatingFactory(rawType, type2);
        }
        ErrorSignals.signal();
        return null;
    }

    public ContainerExtractor newExtractorInstance(Object... objArr) {
        Constructor constructor;
        // The AtomicBoolean in secondary is both the lock and a latch. After a
        // ClassNotFoundException it is set true and later calls return null without loading, while
        // other loader errors propagate wrapped and leave it false. The constructor is loaded
        // again on every call; only the missing-class outcome is remembered.
        synchronized (this.secondary) {
            if (!((AtomicBoolean) secondary).get()) {
                try {
                    constructor = ((ConstructorLoader) primary).loadConstructor();
                } catch (ClassNotFoundException e) {
                    ((AtomicBoolean) secondary).set(true);
                    constructor = null;
                } catch (Exception e) {
                    throw new RuntimeException("Error instantiating extension", e);
                }
            } else {
                constructor = null;
            }
        }
        if (constructor == null) {
            return null;
        }

        // Instantiation errors are logged and give null, unlike the loader errors above, which
        // propagate.
        try {
            return (ContainerExtractor) constructor.newInstance(objArr);
        } catch (Exception e2) {
            Logs.error("Unexpected error creating extractor", e2);
            return null;
        }
    }

    public static boolean isAnalyticsServiceEnabled(Context context) {
        Guard.checkNotNull(context);
        // The check and the store are not synchronized, so concurrent first calls may each query
        // PackageManager; they compute the same value from the same manifest.
        Boolean cached = analyticsServiceEnabled;
        if (cached != null) {
            return cached;
        }
        boolean enabled = false;
        try {
            // Looks up this package's analytics service component. NameNotFoundException leaves
            // enabled false, as does an entry whose enabled flag is off.
            ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(new ComponentName(context, "com.google.android.gms.analytics.AnalyticsService"), 0);
            if (serviceInfo != null && serviceInfo.enabled) {
                enabled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        analyticsServiceEnabled = enabled;
        return enabled;
    }

    public void add2(TrackedItem item) {
        // getClass() throws on a null item before anything else. Only items whose isTracked() is
        // true reach the sorted set in secondary, and the rest go to Errors.illegalState.
        item.getClass();
        if (item.isTracked()) {
            ((SortedItemSet) secondary).add(item);
            return;
        }
        Errors.illegalState("Check failed.");
    }

    @Override
    public Type getType() {
        return (Type) primary;
    }

    @Override
    public List getCues(long timeUs) {
        // The index MediaUtil.binarySearchFloor gives for timeUs in the time list in secondary
        // selects the cue list at the same position in primary, so the two lists must stay
        // aligned; -1 yields the empty list.
        int index = MediaUtil.binarySearchFloor((ArrayList) secondary, timeUs, false);
        return index == -1 ? Collections.EMPTY_LIST : (List) ((ArrayList) primary).get(index);
    }

    @Override
    public long getEventTime(int i) {
        ArrayList eventTimes = (ArrayList) secondary;
        // The index must lie in [0, size), and both bounds are checked before the Long is unboxed.
        Checks.checkArgument(i >= 0);
        Checks.checkArgument(i < eventTimes.size());
        return ((Long) eventTimes.get(i)).longValue();
    }

    @Override
    public int getEventTimeCount() {
        return ((ArrayList) secondary).size();
    }

    @Override
    public int getNextEventTimeIndex(long timeUs) {
        ArrayList eventTimes = (ArrayList) secondary;
        Long boxedTime = timeUs;
        int sdkInt = MediaUtil.sdkInt;
        // Collections.binarySearch needs ascending times and returns -(insertionPoint)-1 on a
        // miss; XOR with -1 recovers the insertion point. For times [10, 20, 30] and timeUs 15,
        // the search gives -2 and ~(-2) = 1, the first later time.
        int binarySearch = Collections.binarySearch(eventTimes, boxedTime);
        int index;
        if (binarySearch < 0) {
            index = binarySearch ^ -1;
        } else {
            // Skip over entries equal to the searched time.
            int size = eventTimes.size();
            // binarySearch may land on any of several equal entries, but scanning forward from it
            // still ends past the last one; [10, 20, 20, 30] with timeUs 20 ends at index 3.
            index = binarySearch + 1;
            while (index < size && ((Comparable) eventTimes.get(index)).compareTo(boxedTime) == 0) {
                index++;
            }
        }
        // An index equal to size means no time lies after timeUs, which is reported as -1.
        if (index < eventTimes.size()) {
            return index;
        }
        return -1;
    }

    public boolean isViewVisible(View view) {
        BoundsCheck check = (BoundsCheck) secondary;
        int boundsStart = ((BoundsCallback) primary).getParentStart();
        int boundsEnd = ((BoundsCallback) primary).getParentEnd();
        int viewStart = ((BoundsCallback) primary).getChildStart(view);
        int viewEnd = ((BoundsCallback) primary).getChildEnd(view);
        check.boundsStart = boundsStart;
        check.boundsEnd = boundsEnd;
        check.childStart = viewStart;
        check.childEnd = viewEnd;
        // Same setup as one step of findMatchingView, but with the fixed flag set 24579 instead of
        // caller-supplied flags.
        check.flags = 24579;
        return check.matches();
    }

    public File getPersistedInstallationFile() {
        // Double-checked lazy initialization: the path is built once from the app's files
        // directory and persistence key, such as PersistedInstallation.<key>.json, and kept in
        // primary. The inner check stops a second waiting caller from rebuilding it.
        if (((File) primary) == null) {
            synchronized (this) {
                if (((File) primary) == null) {
                    File filesDir = ((FirebaseApp) this.secondary).getApplicationContext().getFilesDir();
                    primary = new File(filesDir, "PersistedInstallation." + ((FirebaseApp) this.secondary).getPersistenceKey() + ".json");
                }
            }
        }
        return ((File) primary);
    }

    public boolean remove2(TrackedItem item) {
        // Has the same null and isTracked preconditions as add2, and returns the sorted set's own
        // removal result.
        item.getClass();
        if (item.isTracked()) {
            return ((SortedItemSet) secondary).remove(item);
        }
        Errors.illegalState("Check failed.");
        return false;
    }

    public InstallationEntry readPersistedInstallation() {
        // Reads the whole file into memory in 16 KB chunks and parses it. A missing, unreadable or
        // malformed file becomes an empty JSON object, so every field takes its default: null
        // strings and zero numbers.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        JSONObject json;
        try (FileInputStream fis = new FileInputStream(getPersistedInstallationFile())) {
            byte[] buf = new byte[16384];
            for (int read = fis.read(buf, 0, 16384); read >= 0; read = fis.read(buf, 0, 16384)) {
                stream.write(buf, 0, read);
            }
            json = new JSONObject(stream.toString());
        } catch (IOException | JSONException e) {
            json = new JSONObject();
        }
        String fid = json.optString("Fid", (String) null);
        int status = json.optInt("Status", 0);
        String authToken = json.optString("AuthToken", (String) null);
        String refreshToken = json.optString("RefreshToken", (String) null);
        long tokenCreationEpochInSecs = json.optLong("TokenCreationEpochInSecs", 0);
        long expiresInSecs = json.optLong("ExpiresInSecs", 0);
        String fisError = json.optString("FisError", (String) null);
        // The stored Status integer indexes the array from ConcatHelper.values(5), so a value
        // outside that array's range throws ArrayIndexOutOfBoundsException.
        int regStatus = ConcatHelper.values(5)[status];
        if (regStatus == 0) {
            NullFailures.raise("Null registrationStatus");
            return null;
        }

        StringBuilder missingStr = new StringBuilder();
        if (regStatus == 0) {
            missingStr.append(" registrationStatus");
        }
        if (missingStr.length() == 0)
            return new InstallationEntry(fid, regStatus, authToken, refreshToken, expiresInSecs, tokenCreationEpochInSecs, fisError);
        Errors.illegalState("Missing required properties:" + ((Object) missingStr));
        return null;
    }

    public void writePersistedInstallation(InstallationEntry entry) {
        // Writes the full JSON to a fresh temp file in the files directory and only then renames
        // it over the persisted file, so the target is never replaced by a partial write.
        JSONObject json = new JSONObject();
        try {
            json.put("Fid", entry.fid);
            // Stores the integer from ConcatHelper.ordinal, which readPersistedInstallation turns
            // back through ConcatHelper.values(5).
            json.put("Status", ConcatHelper.ordinal(entry.registrationStatus));
            json.put("AuthToken", entry.authToken);
            json.put("RefreshToken", entry.refreshToken);
            json.put("TokenCreationEpochInSecs", entry.tokenCreationEpochInSecs);
            json.put("ExpiresInSecs", entry.expiresInSecs);
            json.put("FisError", entry.fisError);
            File tempFile = File.createTempFile("PersistedInstallation", "tmp", ((FirebaseApp) secondary).getApplicationContext().getFilesDir());
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(json.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                // The temp file is deleted before the write error is rethrown to the outer
                // handler.
                tempFile.delete();
                throw e;
            }
            // A failed rename throws. That exception, like any JSON or I/O error, is caught below
            // and ignored, so the caller gets no signal.
            if (!tempFile.renameTo(getPersistedInstallationFile())) {
                throw new IOException("unable to rename the tmpfile to PersistedInstallation");
            }
        } catch (JSONException | IOException e) {
        }
    }

    @Override
    public String toString() {
        // Kind 3 prints the map in primary, kind 5 prints the sorted set in secondary, and every
        // other kind uses Object.toString.
        switch (kind) {
            case 3:
                return ((Map) primary).toString();
            case 5:
                String obj = ((SortedItemSet) secondary).toString();
                obj.getClass();
                return obj;
            default:
                return super.toString();
        }

    }

    /**
     * Goes through the four-argument constructor, which yields kind 1 with creativeType in primary
     * and impressionOwner in secondary. An impressionOwner of DEFINED_BY_JAVASCRIPT goes to
     * Errors.illegalArgument and gives null.
     */
    public static MultiRoleHolder create(final ImpressionKind impressionOwner, final CreativeKind creativeType) {
        if (impressionOwner != ImpressionKind.DEFINED_BY_JAVASCRIPT) {
            return new MultiRoleHolder(impressionOwner, false, creativeType, 1);
        }
        Errors.illegalArgument("ImpressionType/CreativeType can only be defined as DEFINED_BY_JAVASCRIPT if Impression Owner is JavaScript");
        return null;
    }

    public int getGooglePlayServicesErrorCode(Context context, ApiClient behavior) {
        Guard.checkNotNull(context);
        Guard.checkNotNull(behavior);
        // A behavior that does not require Play services reports 0 without touching the cache.
        if (!behavior.requiresGooglePlayServices()) {
            return 0;
        }
        int minApkVersion = behavior.getMinApkVersion();
        int status;
        // The cache in primary maps a minimum APK version to its status, and get(key, -1) uses -1
        // to mean not cached.
        synchronized (((SparseIntArray) primary)) {
            status = ((SparseIntArray) primary).get(minApkVersion, -1);
        }
        if (status != -1) {
            return status;
        }
        synchronized (((SparseIntArray) primary)) {
            int result = 0;
            int i = 0;
            // A newer cached version known to be available means this one is too.
            while (true) {
                // Finding a larger cached version with status 0 leaves result at 0; scanning all
                // entries without one sets -1, which triggers a real availability query. With
                // cache {200: 0} and minApkVersion 100, the answer is 0 without a query.
                if (i >= ((SparseIntArray) primary).size()) {
                    result = -1;
                    break;
                }
                int existingApiVersion = ((SparseIntArray) primary).keyAt(i);
                if (existingApiVersion > minApkVersion && ((SparseIntArray) primary).get(existingApiVersion) == 0) {
                    break;
                }
                i++;
            }
            if (result == -1) {
                // The queried or inferred result is cached under minApkVersion before returning.
                // The lock is released between the first lookup and this block, so two callers may
                // both compute it.
                result = ((GoogleApiAvailabilityLight) secondary).isGooglePlayServicesAvailable(context, minApkVersion);
            }
            ((SparseIntArray) primary).put(minApkVersion, result);
            return result;
        }
    }

    public MultiRoleHolder(int kind) {
        this.kind = kind;
        // Kind 16 pairs an ActionTask with a ListenerHub built on it. Every other kind gets a lazy
        // default in primary and an empty SortedItemSet in secondary, which add2, remove2 and
        // toString use.
        switch (kind) {
            case 16: {
                ActionTask task = new ActionTask(21);
                primary = task;
                secondary = new ListenerHub(task);
                return;
            }
            default: {
                primary = Lazies.lazy(LazyMode.NONE, DefaultInitializers.DEFAULT);
                ItemComparator comparator = new ItemComparator(3);
                secondary = new SortedItemSet(comparator);
                return;
            }
        }
    }

    public MultiRoleHolder(int kind, boolean flag) {
        this.kind = kind;
    }

    /**
     * Kind 29: keeps the ScopedRequest in secondary and registers a HubListener for this holder
     * with the hub; only after that registration is primary set to a new empty HashSet.
     */
    public MultiRoleHolder(ListenerHub p0, ScopedRequest p1) {
        this(29, null, p1);
        secondary = p1;
        p0.addListener(new HubListener(this, 0));
        primary = new HashSet();
    }

    /**
     * Kind 22 for onAdLoadFailed: the listener to notify goes to primary and the adapter whose
     * class is logged goes to secondary. The MediationCallbackAdapter argument is not stored.
     */
    public MultiRoleHolder(MediationCallbackAdapter p0, MediationListener p1, MediationAdapter p2) {
        this(22, p1, p2);

    }

    public MultiRoleHolder(ConstructorLoader p0) {
        // Kind 18 for newExtractorInstance; the latch starts false, so the first call tries to
        // load the constructor.
        this(18, p0, new AtomicBoolean(false));
    }

    public MultiRoleHolder(GoogleApiAvailability p0) {
        // Kind 17: an empty version cache plus the availability checker that
        // getGooglePlayServicesErrorCode queries on a miss.
        this(17, new SparseIntArray(), p0);
        Guard.checkNotNull(p0);
    }

    public MultiRoleHolder(Context p0) {
        this(19, (Object) null, (Object) null);
        Guard.checkNotNull(p0);
        // Both slots hold the application context rather than the context passed in, and it must
        // not be null.
        Context applicationContext = p0.getApplicationContext();
        Guard.checkNotNullWithMessage(applicationContext, "Application context can't be null");
        primary = applicationContext;
        secondary = applicationContext;
    }

    public MultiRoleHolder(ExecutorService p0) {
        this(11, p0, new TaskTracker(0));
    }

    public MultiRoleHolder(FirebaseApp p0) {
        // Kind 10: primary starts null and is filled by getPersistedInstallationFile; the
        // FirebaseApp supplies the files directory and the persistence key.
        this(10, (Object) null, p0);
    }

    public MultiRoleHolder(BoundsCallback layoutManager) {
        // Kind 15: the bounds source and a BoundsCheck whose flags start at 0, used by
        // findMatchingView and isViewVisible.
        this(15, layoutManager, new BoundsCheck());
        primary = layoutManager;
        secondary = new BoundsCheck();
        ((BoundsCheck) secondary).flags = 0;
    }

    public MultiRoleHolder(ArrayList<Integer> colorsList, ArrayList<Float> positionsList) {
        this(7, new int[colorsList.size()], new float[colorsList.size()]);
        // Copies colors and positions pairwise. positionsList needs at least as many elements as
        // colorsList, or get throws IndexOutOfBoundsException, and a null element fails on
        // unboxing.
        for (int i = 0; i < colorsList.size(); i++) {
            ((int[]) primary)[i] = colorsList.get(i);
            ((float[]) secondary)[i] = positionsList.get(i);
        }
    }

    public MultiRoleHolder(int color1, int color2) {
        // Two colors placed at positions 0 and 1.
        this(7, new int[]{color1, color2}, new float[]{0f, 1f});
    }

    public MultiRoleHolder(int color1, int color2, int color3) {
        // Three colors spaced evenly at 0, 0.5 and 1.
        this(7, new int[]{color1, color2, color3}, new float[]{0f, 0.5f, 1f});
    }

    public MultiRoleHolder(Map map) {
        // Kind 3: the map that createAdapter checks goes in primary, and
        // ReflectionAccess.INSTANCE, which opens non-public constructors, goes in secondary.
        this(3, map, ReflectionAccess.INSTANCE);
    }

    public MultiRoleHolder(Object p0, boolean p1, Object p2, int p3) {
        // p3 becomes the kind, p2 goes to primary and p0 to secondary; the boolean is ignored.
        this(p3, p2, p0);
    }

    public MultiRoleHolder(Service service) {
        // Kind 25: a ServiceState in primary and the Service that handleServiceStart resolves its
        // runtime from in secondary.
        this(25, new ServiceState(2), service);
    }


}
