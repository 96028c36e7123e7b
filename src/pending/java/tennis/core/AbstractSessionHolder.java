/*
 * Wraps a single state object chosen by the constructor; which methods are usable depends on that
 * object's type. The possible states include: a map from names to string lists; an ad request
 * builder; a listener-to-executor map; a TaskCompletionSource for a UI request result; a
 * RippleState for drawing; a service container used for logging and configuration; and a
 * com.facebook.t receiving cancel and error results. Each method casts state to the type it
 * expects, so calling a method on a holder built with another kind of state throws
 * ClassCastException. Builder methods return self() so chained calls keep the subclass type.
 */
package tennis.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.games.bridge.HelperFragment;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public abstract class AbstractSessionHolder implements ComponentHost, ValuesBuilder, FragmentRequest, ServiceScope {
    /**
     * Set once by a constructor and never replaced. Its runtime type decides which of the methods
     * below can run.
     */
    public final Object state;

    /**
     * Chooses the state by kind: 1 gives an ArrayList, 5 a Bundle, 6 a TaskCompletionSource, 7 a
     * PendingState, 11 a SessionSource built around this holder, and 14 an EntryBuilder. Any other
     * number, including 0 or a negative, gets an AdRequestData.
     */
    public AbstractSessionHolder(int kind) {
        switch (kind) {
            case 1:
                this.state = new ArrayList<>();
                return;
            case 5:
                this.state = new Bundle();
                return;
            case 6:
                this.state = new TaskCompletionSource<>();
                return;
            case 7:
                this.state = new PendingState();
                return;
            case 11:
                this.state = new SessionSource(this, 4);
                return;
            case 14:
                this.state = new EntryBuilder();
                return;
            default:
                {
                    AdRequestData data = new AdRequestData();
                    this.state = data;
                    // Ad request builders start with this fixed test device listed. F1 takes it
                    // out again when its bundle sets _emulatorLiveAds to true.
                    data.testDevices.add("B3EEABB8EE11C2BE770B684D95219ECB");
                    return;
                }
        }
    }

    public AbstractSessionHolder(ServiceRuntime runtime) {
        Checks.requireNonNull(runtime);
        this.state = runtime;
    }

    public AbstractSessionHolder(Host id) {
        // getClass() throws NullPointerException on a null host, so a null never becomes the
        // state.
        id.getClass();
        this.state = id;
    }

    public AbstractSessionHolder(View view) {
        // Holds the view weakly, so this holder does not keep the view alive once nothing else
        // refers to it.
        this.state = new WeakReference<>(view);
    }

    public AbstractSessionHolder(ServiceContainer container) {
        Checks.requireNonNull(container);
        this.state = container;
    }

    public AbstractSessionHolder(boolean u, ColorProducer squared) {
        this.state = new RippleState(u, squared);
    }

    /**
     * Builds the listener-to-executor map and registers each entry through addListener. A listener
     * listed twice keeps the executor of whichever entry is iterated last, because HashMap.put
     * replaces the earlier value.
     */
    public AbstractSessionHolder(Set<ListenerRegistration> value) {
        this.state = new HashMap();
        synchronized (this) {
            for (ListenerRegistration registration : value) {
                synchronized (this) {
                    addListener(registration.listener, registration.executor);
                }
            }
        }
    }

    /**
     * Joins a prefix and up to three values, skipping empty parts; the prefix is followed by ": "
     * and each later value is preceded by ", ". For example ("Fetch", 3, null, "x") gives "Fetch:
     * 3, x", and (null, 3, null, null) gives just "3".
     */
    public static String buildLogMessage(String s, Object obj, Object obj2, Object obj3) {
        String guard = s != null ? s : "";
        s = stringify(obj);
        String second = stringify(obj2);
        String third = stringify(obj3);
        StringBuilder stringBuilder = new StringBuilder();
        // Holds the separator for the next part. It stays empty until something has been written,
        // so the result never starts with a separator.
        String str = "";
        if (!TextUtils.isEmpty(guard)) {
            stringBuilder.append(guard);
            str = ": ";
        }
        if (!TextUtils.isEmpty(s)) {
            stringBuilder.append(str);
            stringBuilder.append(s);
            str = ", ";
        }
        if (!TextUtils.isEmpty(second)) {
            stringBuilder.append(str);
            stringBuilder.append(second);
            str = ", ";
        }
        if (!TextUtils.isEmpty(third)) {
            stringBuilder.append(str);
            stringBuilder.append(third);
        }
        return stringBuilder.toString();
    }

    /**
     * Turns a value into text for buildLogMessage. Null becomes the empty string, which makes the
     * caller leave that part out.
     */
    public static String stringify(Object object) {
        if (object == null) {
            return "";
        }
        if (object instanceof String) {
            return (String) object;
        }
        if (object instanceof Boolean) {
            return object == Boolean.TRUE ? "true" : "false";
        } else {
            if (object instanceof Throwable) {
                return ((Throwable) object).toString();
            }
            return object.toString();
        }
    }

    @Override
    public Monitor getMonitor() {
        throw null;
    }

    @Override
    public Defaults getDefaults() {
        throw null;
    }

    public abstract void reset();

    public abstract int readInt();

    public abstract int readIndex();

    public abstract long readLong();

    public abstract void showAd(AdInstance rewardedAd, AdCallback callback);

    /**
     * getClass() rejects a null source with NullPointerException before a CallbackAdapter wrapping
     * this holder is subscribed.
     */
    public void register(Subscribable source) {
        source.getClass();
        source.subscribe(new CallbackAdapter(this, 7));
    }

    public abstract long readTimestamp();

    public abstract boolean readBoolean();

    public abstract int readSize();

    /**
     * Draws with state as a RippleState. A NaN radius means none was given, so one is derived from
     * the draw size and whether the ripple is bounded; any other value is converted to pixels.
     */
    public void drawRipple(CanvasScope drawScope, float f, long color) {
        DrawState drawState = drawScope.drawState;
        RippleState ripple = (RippleState) this.state;
        boolean bounded = ripple.bounded;
        float f2 = Float.isNaN(f) ? RippleMath.radiusFor(drawScope, bounded, drawState.getSize()) : drawScope.toPx(f);
        float floatValue = ((Number) ((AnimatedValue) ripple.alpha).getValue()).floatValue();
        // Nothing is drawn while the animated alpha is zero or below, so a fully faded ripple
        // issues no draw call.
        if (floatValue > 0.0f) {
            long tinted = Colors.withAlpha(color, floatValue);
            DrawTarget target;
            if (bounded) {
                float width = SizeMath.widthOf(drawState.getSize());
                float height = SizeMath.heightOf(drawState.getSize());
                target = drawState.target;
                // The size is saved and the canvas state pushed before clipping to the draw area,
                // and both are restored after the circle, so the clip does not carry into later
                // drawing.
                long savedSize = target.currentSize();
                target.canvas().save();
                ((DrawTarget) ((TargetHolder) target.holder).target).canvas().clipRect(0.0f, 0.0f, width, height, 1);
                DrawOps.drawCircle(drawScope, tinted, f2, 0L, 124);
                target.canvas().restore();
                target.updateSize(savedSize);
                return;
            }
            DrawOps.drawCircle(drawScope, tinted, f2, 0L, 124);
        }
    }

    public abstract Task launch(Activity activity);

    public abstract void notifySuccess(com.facebook.internal.a call, Bundle params);

    public abstract void loadAd(AdInstance rewardedAd);

    public abstract AbstractSessionHolder self();

    @Override
    public Context getContext() {
        throw null;
    }

    @Override
    public Clock getClock() {
        throw null;
    }

    public abstract long getDuration();

    public abstract void writeEntry(int value, long beginIndex);

    public abstract int getMode();

    public abstract int getType();

    public abstract int getPosition();

    public abstract boolean isActive();

    @Override
    public Scheduler getScheduler() {
        throw null;
    }

    @Override
    public void process(HelperFragment fragment) {
        Activity activity = fragment.getActivity();
        // Both listeners are attached with the activity, so the Task API drops them when that
        // activity stops. Success goes to RequestSuccessHandler with the fragment; failure goes to
        // RequestFailureHandler with this holder.
        launch(activity).addOnSuccessListener(activity, new RequestSuccessHandler(fragment)).addOnFailureListener(activity, new RequestFailureHandler(this, 13));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9003 is handled. RESULT_OK (-1) and RESULT_CANCELED (0) both complete
        // with 1, 10001 completes with -3, and any other result code is logged and completes with
        // -2.
        if (requestCode == 9003) {
            if (resultCode != -1 && resultCode != 0) {
                if (resultCode == 10001) {
                    setResult2(-3);
                    return;
                }
                Log.d("SimpleUiRequest", "onActivityResult unknown resultCode: " + resultCode);
                setResult2(-2);
                return;
            }
            setResult2(1);
        }
    }

    public abstract void start();

    public abstract StateSnapshot getSnapshot();

    public abstract StatusReport getReport();

    public abstract void complete();

    public AbstractSessionHolder(Object state) {
        this.state = state;
    }

    /**
     * Does nothing when state is null; otherwise the cancellation goes to the state's onCancel.
     */
    public void notifyCancel(com.facebook.internal.a call) {
        com.facebook.t t = (com.facebook.t) this.state;
        if (t == null) {
            return;
        }
        t.onCancel();
    }

    public void notifyError(com.facebook.internal.a call, com.facebook.w error) {
        com.facebook.t t = (com.facebook.t) this.state;
        if (t == null) {
            return;
        }
        t.onError(error);
    }

    /**
     * Sets the custom target on the ad request and returns self() for chaining.
     */
    public AbstractSessionHolder setCustomTarget(String string) {
        ((AdRequestData) this.state).customTarget = string;
        return self();
    }

    /**
     * Completes the TaskCompletionSource held as state with i, then passes this holder to
     * HelperFragment.a. A second call fails, because a TaskCompletionSource accepts a result only
     * once.
     */
    public void setResult2(int i) {
        ((TaskCompletionSource) this.state).setResult(Integer.valueOf(i));
        HelperFragment.a(this);
    }

    /**
     * Shares the holder's lock with dispatchEvent; a duplicate listener replaces its earlier
     * executor.
     */
    public synchronized void addListener(Object listener, Executor executor) {
        ((HashMap) this.state).put(listener, executor);
    }

    // Hands the event to every registered listener on its own executor.
    public synchronized void dispatchEvent(ListenerEvent event) {
        // The lock is held for the whole loop, so a listener being added waits until the loop
        // ends. Each task is only submitted here; a direct executor would run the listener before
        // the loop moves on.
        for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) this.state).entrySet()) {
            Object key = entry.getKey();
            ((Executor) entry.getValue()).execute(new EventDispatchTask(3, event, key));
        }
    }

    /**
     * The log helpers differ only in severity and in which of log's slots they fill.
     * logDebugMessage and logDebug use 2, logVerbose uses 3, logInfo, logInfoPayload and
     * logWithPayload use 5, and logWarning and logErrorPayload use 6.
     */
    public void logDebugMessage(String str) {
        log(2, str, null, null, null);
    }

    /**
     * Appends to the list kept under the name, creating it on first use. Duplicates are kept, so
     * adding "a" twice gives [a, a].
     */
    public void addToList(String str, String str2) {
        str.getClass();
        str2.getClass();
        requireValue(str2);
        getOrCreateList(str).add(str2);
    }

    /**
     * Replaces whatever the name held with a one-element list. The existing list object is reused,
     * so anyone already holding a reference to it sees the change.
     */
    public void setValue(String name, String value) {
        value.getClass();
        requireValue(value);
        List values = getOrCreateList(name);
        values.clear();
        values.add(value);
    }

    @Override
    public boolean contains(String name) {
        name.getClass();
        return ((Map) this.state).containsKey(name);
    }

    @Override
    public void clear() {
        ((Map) this.state).clear();
    }

    public ServiceConfig getConfig() {
        ServiceConfig config = (ServiceConfig) ((ServiceContainer) this.state).configuration;
        Checks.requireNonNull(config);
        return config;
    }

    public Session getSession() {
        return SessionRegistry.DEFAULT.resolve((SessionSource) this.state);
    }

    public Settings getSettings() {
        ServiceContainer container = (ServiceContainer) this.state;
        ServiceContainer.checkInitialized((Settings) container.settings);
        return (Settings) container.settings;
    }

    /**
     * Returns null when the name was never set.
     */
    public String getFirstValue(String name) {
        List values = getValues(name);
        return values != null ? (String) ListUtil.first(values) : null;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show in this
     * holder. Returns null for a name that was never set.
     */
    @Override
    public List getValues(String name) {
        name.getClass();
        return (List) ((Map) this.state).get(name);
    }

    @Override
    public boolean isEmpty() {
        return ((Map) this.state).isEmpty();
    }

    @Override
    public void appendAll(String name, Iterable value) {
        name.getClass();
        value.getClass();
        List orCreateList = getOrCreateList(name);
        // Every value is checked before any is added, so a null element adds none of them. The
        // list under the name is created before this check, so the name then exists with an empty
        // list.
        for (String str : (Iterable<String>) value) {
            requireValue(str);
        }
        CollectionUtil.addAll(value, orCreateList);
    }

    @Override
    public Set entries() {
        // The entry set is wrapped read-only, so names cannot be added or removed through it, but
        // the lists it exposes remain the live ones.
        Set unmodifiableSet = Collections.unmodifiableSet(((Map) this.state).entrySet());
        unmodifiableSet.getClass();
        return unmodifiableSet;
    }

    @Override
    public Set names() {
        // Returns the map's live key set, so removing a name from it also removes that name's
        // values.
        return ((Map) this.state).keySet();
    }

    /**
     * A comma does not stop the value from being stored; it only triggers the warning. Null or
     * empty values skip the check.
     */
    public void putStringParam(String str, String value) {
        String str2 = ",";
        if (!TextUtils.isEmpty(value)) {
            if (value.contains(str2)) {
                int length = value.length();
                AdsLogger.warn(new StringBuilder((length + 108) + 0).append("Value ").append(value).append(" contains invalid character ',' (comma). The server will parse it as a list of comma-separated values.").toString());
            }
        }
        ((AdRequestData) this.state).customTargeting.putString(str, value);
    }

    /**
     * Joins the list with commas, so ["x", "y"] is stored as "x,y". An element that itself
     * contains a comma is warned about but still joined, and then looks the same as two separate
     * elements.
     */
    public void putStringList(String str, List list) {
        for (String str2 : (List<String>) list) {
            String str3 = ",";
            if (!TextUtils.isEmpty(str2)) {
                if (str2.contains(str3)) {
                    int length = str2.length();
                    AdsLogger.warn(new StringBuilder((length + 108) + 0).append("Value ").append(str2).append(" contains invalid character ',' (comma). The server will parse it as a list of comma-separated values.").toString());
                }
            }
        }
        ((AdRequestData) this.state).customTargeting.putString(str, TextUtils.join(",", list));
    }

    public void requireKey(String name) {
        name.getClass();
    }

    public void requireValue(String obj) {
        obj.getClass();
    }

    /**
     * Accepts a URL of 1 to 512 characters: 512 passes, 513 fails the argument check, and null or
     * empty fails earlier.
     */
    public void setContentUrl(String string) {
        Checks.checkNotNull(string, "Content URL must be non-null.");
        Checks.checkNotEmpty(string, "Content URL must be non-empty.");
        Checks.checkArgument(string.length() <= 512, "Content URL must not exceed %d in length.  Provided length was %d.", 512, Integer.valueOf(string.length()));
        ((AdRequestData) this.state).contentUrl = string;
    }

    /**
     * A null list only logs a warning and leaves the current URLs in place. Otherwise the list is
     * replaced, skipping null or empty entries with one warning each, so ["a", "", "b"] becomes
     * [a, b].
     */
    public void setNeighboringUrls(List list) {
        if (list == null) {
            AdsLogger.warn("neighboring content URLs list should not be null");
            return;
        }
        ArrayList arrayList = ((AdRequestData) this.state).neighboringContentUrls;
        arrayList.clear();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (TextUtils.isEmpty(str)) {
                AdsLogger.warn("neighboring content URL should not be null or empty");
            } else {
                arrayList.add(str);
            }
        }
    }

    /**
     * Stores the bundle as network extras under the AdMobAdapter class name, replacing any earlier
     * bundle under that key. The default test device is dropped when the bundle's _emulatorLiveAds
     * flag is true.
     */
    public AbstractSessionHolder F1(Bundle bundle) {
        AdRequestData data = (AdRequestData) this.state;
        data.networkExtras.putBundle(AdMobAdapter.class.getName(), bundle);
        if (AdMobAdapter.class.equals(AdMobAdapter.class) && bundle.getBoolean("_emulatorLiveAds")) {
            data.testDevices.remove("B3EEABB8EE11C2BE770B684D95219ECB");
        }
        return self();
    }

    @Override
    public boolean isCaseInsensitive() {
        return true;
    }

    // Returns true when the group has no child list, or when the anchor sits anywhere below it.
    public boolean containsAnchor(SourceGroup group, Object anchor) {
        ArrayList children = group.children;
        if (children == null) {
            return true;
        }
        int size = children.size();
        for (int i = 0; i < size; i++) {
            Object child = children.get(i);
            if (child instanceof Anchor) {
                if (!child.equals(anchor)) {
                    continue;
                }
            } else {
                // A child that is neither an Anchor nor a SourceGroup is reported and ends the
                // whole search with false, even if a later sibling would match.
                if (!(child instanceof SourceGroup)) {
                    Errors.unexpected(child, "Unexpected child source info ");
                    return false;
                }
                // A nested group whose child list is null counts as containing the anchor, so the
                // search stops with true there.
                if (!containsAnchor((SourceGroup) child, anchor)) {
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    public void visitGroup(SourceGroup group, Object anchor) {}

    public void logDebug(Object msg, String tag) {
        log(2, tag, msg, null, null);
    }

    public void logInfo(String str) {
        log(5, str, null, null, null);
    }

    public void logInfoPayload(String tag, Serializable payload) {
        log(5, tag, payload, null, null);
    }

    public void logWarning(String str) {
        log(6, str, null, null, null);
    }

    public void logVerbose(Object msg, String tag) {
        log(3, tag, msg, null, null);
    }

    public void logErrorPayload(String tag, Serializable payload) {
        log(6, tag, payload, null, null);
    }

    public void logWithPayload(String tag, Object msg, Serializable payload) {
        log(5, tag, msg, payload, null);
    }

    /**
     * Prints to Logcat under the configured tag whenever that level is loggable, in both branches.
     * When the container has a logger, severity 5 and above is also formatted into an upload line
     * and recorded, provided the container's uploader exists and is initialized.
     */
    public void log(int severity, String message, Object value, Object extra, Serializable payload) {
        ServiceContainer container = (ServiceContainer) this.state;
        LogUploader uploader = null;
        // A null container is handled like a container without a logger, so only the Logcat print
        // runs.
        AbstractSessionHolder logger = container != null ? (ServiceLogger) container.logger : null;
        if (logger != null) {
            String str = (String) LogConfig.TAG.value;
            if (Log.isLoggable(str, severity)) {
                Log.println(severity, str, buildLogMessage(message, value, extra, payload));
            }
            if (severity >= 5) {
                // Locks on the logger so that lines from several threads are built and recorded
                // one at a time.
                synchronized (logger) {
                    Checks.requireNonNull(message);
                    if (severity < 0) {
                        severity = 0;
                    }
                    if (severity >= 9) {
                        severity = 8;
                    }
                    // The third character of the upload line is one of two codes, chosen by
                    // whether the environment is enabled.
                    int flags = ((ServiceConfig) ((ServiceContainer) logger.state).environment).isEnabled() ? 67 : 99;
                    // Maps severity to a letter by position, for example 6 to 'E' and 5 to 'W'.
                    // The clamp keeps the index within the nine characters, 0 to 8.
                    char typeLetter = "01VDIWEA?".charAt(severity);
                    String prefix = LogHeader.PREFIX;
                    // Values pass through ServiceLogger.redact for the upload line, while the
                    // Logcat print above used them as given.
                    String format = buildLogMessage(message, ServiceLogger.redact(value), ServiceLogger.redact(extra), ServiceLogger.redact(payload));
                    // Line layout: "3", level letter, side flag, prefix, ":", message; capped at 1024 chars
                    StringBuilder entry = new StringBuilder(String.valueOf(prefix).length() + 4 + format.length());
                    entry.append("3");
                    entry.append(typeLetter);
                    entry.append((char) flags);
                    entry.append(prefix);
                    entry.append(":");
                    entry.append(format);
                    // A line longer than 1024 characters is cut to its first 1024, so an overlong
                    // message loses its tail instead of being dropped.
                    int i = 1024;
                    String string = entry.length() > i ? entry.substring(0, i) : entry.toString();
                    LogUploader candidate = (LogUploader) ((ServiceContainer) logger.state).uploader;
                    // An uploader that exists but is not yet initialized receives nothing, and the
                    // line is not kept for later.
                    if (candidate != null) {
                        if (candidate.initialized) {
                            uploader = candidate;
                        }
                    }
                    if (uploader != null) {
                        uploader.store.record(string);
                    }
                }
                return;
            }
        } else {
            String tag = (String) LogConfig.TAG.value;
            if (Log.isLoggable(tag, severity)) {
                Log.println(severity, tag, buildLogMessage(message, value, extra, payload));
            }
        }
    }

    /**
     * Runs the scheduler's active check before the worker-thread check.
     */
    public void flushPending() {
        Scheduler scheduler = ((ServiceRuntime) this.state).scheduler;
        ServiceRuntime.ensureActive(scheduler);
        scheduler.verifyWorkerThread();
    }

    /**
     * Creates and stores an empty list the first time a name is used, so later calls for that name
     * return the same list object. A null name fails in requireKey only when no list exists for it
     * yet.
     */
    public List getOrCreateList(String str) {
        Map map = (Map) this.state;
        List arrayList = (List) map.get(str);
        if (arrayList == null) {
            arrayList = new ArrayList();
            requireKey(str);
            map.put(str, arrayList);
        }
        return (List) arrayList;
    }
}
