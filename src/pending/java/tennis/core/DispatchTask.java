/*
 * Defers one of many unrelated actions behind a single Runnable. The constructor stores a type
 * code with a target and a payload. run() switches on the code, casts both objects to the types
 * that case expects, and performs the action on whatever thread runs the task. The caller must
 * pair each code with matching object types; a mismatch only surfaces as a ClassCastException when
 * run() executes. Codes outside 0 to 28 all take the default notification path.
 */
package tennis.core;

import adsmanager.core.WildlifeAdsManager;
import adsmanager.core.debug.LoadMonitorPanel;
import adsmanager.core.mediation.CurrentActivityTracker;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioTrack;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.applovin.impl.mediation.MediationServiceImpl;
import com.applovin.impl.mediation.ads.MaxFullscreenAdImpl;
import com.applovin.mediation.MaxAd;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationManager;
import com.beltatia.platform.services.purchases.PurchaseErrorResult;
import com.beltatia.platform.services.purchases.google.GoogleStore;
import com.beltatia.platform.services.purchases.google.InternalGooglePurchasesListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(); what target and payload must be depends entirely on this value.
     */
    public final int taskType;
    public final Object target;
    public final Object payload;

    public DispatchTask(int taskType, Object target, Object payload) {
        this.taskType = taskType;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Each case ends in break or an exception, so no case falls through into the next.
        switch (this.taskType) {
            case 0:
                // The payload must be a String; both values are only cast and passed to the static
                // helper.
                CrashlyticsCore.d((CrashlyticsCore)this.target, (String)this.payload);
                break;
            case 1:
                // Cases 1 to 3 forward to the relay's sink, which must be a ResultChannel. Case 1
                // sends an error, case 2 unwraps a ResultBox and sends its value, and case 3 sends
                // the ResultValue itself.
                ResultRelay relay = (ResultRelay)this.target;
                ResultError error = (ResultError)this.payload;
                ResultChannel errorChannel = (ResultChannel)relay.getSink();
                errorChannel.sendError(error);
                break;
            case 2: {
                ResultRelay valueRelay = (ResultRelay)this.target;
                ResultBox result = (ResultBox)this.payload;
                ResultSink sink = valueRelay.getSink();
                Object obj = result.value;

                ResultChannel valueChannel = (ResultChannel)sink;
                valueChannel.send(obj);
                break;
            }
            case 3:
                ResultRelay resultRelay = (ResultRelay)this.target;
                ResultValue resultValue = (ResultValue)this.payload;
                ResultChannel resultChannel = (ResultChannel)resultRelay.getSink();
                resultChannel.send(resultValue);
                break;
            case 4:
                ResultSink sinkTarget = (ResultSink)this.target;
                Object value = this.payload;
                // Calling getClass() forces a NullPointerException on a null payload before
                // anything is sent.
                value.getClass();

                ResultChannel valueSink = (ResultChannel)sinkTarget;
                valueSink.send(value);
                break;
            case 5: {
                ResultSink errorSink = (ResultSink)this.target;
                String message = ((Exception)this.payload).getMessage();
                // A null exception message stays null and is passed to the t constructor as is.
                String messageText = message != null ? message.toString() : null;

                com.facebook.gamingservices.t errorValue = new com.facebook.gamingservices.t(messageText);
                ResultChannel messageChannel = (ResultChannel)errorSink;
                messageChannel.send(errorValue);
                break;
            }
            case 6:
                Application application = (Application)this.target;
                CurrentActivityTracker currentActivityTracker = (CurrentActivityTracker)this.payload;
                CurrentActivityTracker.registerLifecycleCallbacks(application, currentActivityTracker);
                break;
            case 7:
                // Priority and the optional StrictMode policy are applied to the current thread
                // before the wrapped runnable starts. They remain in force on that thread after it
                // returns.
                PriorityThreadConfig config = (PriorityThreadConfig)this.target;
                Runnable runnable = (Runnable)this.payload;
                android.os.Process.setThreadPriority(config.priority);
                StrictMode.ThreadPolicy threadPolicy = config.threadPolicy;
                // With no policy configured, the thread keeps whatever StrictMode policy it
                // already had.
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                break;
            case 8:
                AudioTrack audioTrack = (AudioTrack)this.target;
                ReleaseSignal iSonicRemover = (ReleaseSignal)this.payload;

                // The break inside try still runs the finally block, so the release signal opens
                // and the pending count drops even when flush or release throws.
                try {
                    audioTrack.flush();
                    audioTrack.release();
                    break;
                } finally {
                    iSonicRemover.open();
                    synchronized(AudioOutput.releaseLock) {
                        // The count is shared across tasks under releaseLock. Whichever task
                        // brings it to zero shuts down the shared executor and clears the field.
                        if (--AudioOutput.pendingReleaseCount == 0) {
                            AudioOutput.releaseExecutor.shutdown();
                            AudioOutput.releaseExecutor = null;
                        }
                    }
                }
            case 9:
                Callable callable = (Callable)this.target;
                PendingCall task = (PendingCall)this.payload;
                // The future field is cast to TaskFuture and then used through its BaseTaskFuture
                // type.
                BaseTaskFuture future = (TaskFuture)task.future;

                try {
                    // Errors that are not Exceptions escape call() uncaught and leave the future
                    // neither completed nor failed.
                    future.complete(callable.call());
                    break;
                } catch (Exception e) {
                    future.fail(e);
                    break;
                }
            case 10:
                Map.Entry entry = (Map.Entry)this.target;
                EventData event = (EventData)this.payload;

                // Only the entry's key is used as the subscriber; the entry's value is ignored.
                EventSubscriber subscriber = (EventSubscriber)entry.getKey();
                subscriber.onEvent(event);
                break;
            case 11:
                PlayerCore exoPlayerImplInternal = (PlayerCore)this.target;
                PlaybackUpdate params = (PlaybackUpdate)this.payload;

                // State from this update is applied only once the outstanding acknowledgement
                // count reaches zero. For example, 3 pending and an update carrying 2 leaves 1 and
                // applies nothing; a later update carrying 1 reaches 0 and applies its state.
                int newPendingPrepareCount = exoPlayerImplInternal.pendingOperationAcks - params.operationAcks;
                exoPlayerImplInternal.pendingOperationAcks = newPendingPrepareCount;

                // Discontinuity and play-when-ready reasons are recorded even while
                // acknowledgements are outstanding, so the update that reaches zero can report
                // them.
                if (params.positionDiscontinuity) {
                    exoPlayerImplInternal.pendingDiscontinuityReason = params.discontinuityReason;
                    exoPlayerImplInternal.pendingDiscontinuity = true;
                }

                if (params.hasPlayWhenReadyChangeReason) {
                    exoPlayerImplInternal.pendingPlayWhenReadyChangeReason = params.playWhenReadyChangeReason;
                }

                if (newPendingPrepareCount == 0) {
                    MediaTimeline newTimeline = ((PlaybackState)params.playbackState).timeline;
                    // Going from a non-empty timeline to an empty one resets the masking index to
                    // -1 and the masking position to 0.
                    if (!exoPlayerImplInternal.playbackState.timeline.isEmpty() && newTimeline.isEmpty()) {
                        exoPlayerImplInternal.maskingWindowIndex = -1;
                        exoPlayerImplInternal.maskingPositionMs = 0L;
                    }

                    if (!newTimeline.isEmpty()) {
                        // The new timeline must be a CompositeTimeline with one child per source
                        // holder. checkState enforces the matching count before each holder gets
                        // its child by index.
                        List list = Arrays.asList(((CompositeTimeline)newTimeline).timelines);

                        StateChecks.checkState(list.size() == exoPlayerImplInternal.sourceHolders.size());
                        for (int i = 0; i < list.size(); i++) {
                            SourceHolder mediaSourceHolder = (SourceHolder) exoPlayerImplInternal.sourceHolders.get(i);
                            mediaSourceHolder.timeline = (MediaTimeline) list.get(i);
                        }
                    }

                    boolean positionDiscontinuity = false;
                    // Stays at this value unless a position discontinuity is detected below.
                    long positionDiscontinuityPositionUs = -9223372036854775807L;
                    if (exoPlayerImplInternal.pendingDiscontinuity) {
                        // A discontinuity is reported only if one was pending and either the
                        // period changed or the requested position differs from the current
                        // position.
                        if (!((PlaybackState)params.playbackState).periodId.equals(exoPlayerImplInternal.playbackState.periodId) || ((PlaybackState)params.playbackState).requestedPositionUs != exoPlayerImplInternal.playbackState.positionUs) {
                            positionDiscontinuity = true;
                        }

                        if (positionDiscontinuity) {
                            // For a non-ad period in a non-empty timeline, the requested position
                            // is shifted by the period's offset in its window. For example,
                            // 2,000,000 µs in a period starting 500,000 µs into the window gives
                            // 2,500,000. Ad periods and empty timelines use the requested position
                            // unchanged.
                            if (!newTimeline.isEmpty() && !((PlaybackState)params.playbackState).periodId.isAdGroup()) {
                                PlaybackState updatedInfo = (PlaybackState)params.playbackState;
                                MediaPeriodKey id = updatedInfo.periodId;
                                long positionUs = updatedInfo.requestedPositionUs;
                                Object uid = id.periodUid;

                                PeriodInfo periodHolder = exoPlayerImplInternal.period;
                                newTimeline.getPeriodByUid(uid, periodHolder);
                                long start = periodHolder.positionInWindowUs;
                                positionDiscontinuityPositionUs = positionUs + start;
                            } else {
                                positionDiscontinuityPositionUs = ((PlaybackState)params.playbackState).requestedPositionUs;
                            }
                        }
                    }

                    // Only the pending flag is cleared here; the stored discontinuity and
                    // play-when-ready reasons keep their values.
                    exoPlayerImplInternal.pendingDiscontinuity = false;
                    PlaybackState updatedPlaybackInfo = (PlaybackState)params.playbackState;
                    exoPlayerImplInternal.updateState(
                            updatedPlaybackInfo,
                            1,
                            exoPlayerImplInternal.pendingPlayWhenReadyChangeReason,
                            false,
                            positionDiscontinuity,
                            exoPlayerImplInternal.pendingDiscontinuityReason,
                            positionDiscontinuityPositionUs,
                            -1,
                            false
                    );
                }
                break;
            case 12:
                ((IntentHandler)this.target).handle((Intent)this.payload);
                break;
            case 13:
                FirebaseMessaging messaging = (FirebaseMessaging)this.target;
                TaskCompletionSource completionSource = (TaskCompletionSource)this.payload;

                try {
                    // The completion source receives either the call's result or the exception it
                    // threw, never both.
                    completionSource.setResult(messaging.a());
                } catch (Exception e) {
                    completionSource.setException(e);
                }
                break;
            case 14:
                GoogleStore store = (GoogleStore)this.target;
                StoreCallback callback = (StoreCallback)this.payload;

                // Cases 14, 18 and 19 only cast and forward target and payload to static helpers
                // of the store and listener classes.
                GoogleStore.updateProductsList(store, callback);
                break;
            case 15:
                BillingCallbackHandler handler = (BillingCallbackHandler)this.target;
                BillingOutcome billingResult = (BillingOutcome)this.payload;

                // The billing result is delivered with NoValue.INSTANCE as the second argument.
                handler.deliver(billingResult, NoValue.INSTANCE);
                break;
            case 16:
                ValueSource valueSource = (ValueSource)this.target;
                TaskCompletionSource task2 = (TaskCompletionSource)this.payload;

                try {
                    task2.setResult(valueSource.load());
                } catch (Exception e) {
                    task2.setException(e);
                }
                break;
            case 17:
                RequestNotifier notifier = (RequestNotifier)this.target;
                PendingRequest networkReadableRequest = (PendingRequest)this.payload;
                // If RequestNotifier is recorded as crashing, notification is skipped entirely.
                // Otherwise any throwable from notifying is handed to CrashShield instead of
                // propagating.
                if (CrashShield.crashingClasses.contains(RequestNotifier.class)) {
                    break;
                }
                try {
                    CopyOnWriteArraySet listeners = notifier.listeners;
                    // Listeners are copied into a new list first, so the set notified is fixed for
                    // this call.
                    notifier.notifyListeners(new ArrayList(listeners), networkReadableRequest);
                } catch (Throwable thrown) {
                    CrashShield.handleThrowable(RequestNotifier.class, thrown);
                }
                break;
            case 18:
                InternalGooglePurchasesListener purchasesListener = (InternalGooglePurchasesListener)this.target;
                List purchases = (List)this.payload;

                InternalGooglePurchasesListener.forwardProductsUpdateFinished(purchasesListener, purchases);
                break;
            case 19:
                InternalGooglePurchasesListener purchasesListener2 = (InternalGooglePurchasesListener)this.target;
                PurchaseErrorResult error2 = (PurchaseErrorResult)this.payload;

                InternalGooglePurchasesListener.forwardPurchaseError(purchasesListener2, error2);
                break;
            case 20:
                JobService schedulerService = (JobInfoSchedulerService)this.target;
                JobParameters params2 = (JobParameters)this.payload;

                int serviceConstant = JobInfoSchedulerService.a;
                // Passing false tells the scheduler the job is finished and should not be
                // rescheduled.
                schedulerService.jobFinished(params2, false);
                break;
            case 21:
                Activity activity = (Activity)this.target;
                WildlifeAdsManager adsManager = (WildlifeAdsManager)this.payload;

                LoadMonitorPanel.show(activity, adsManager);
                break;
            case 22:
                EventStore db = (EventStore)this.target;
                // Case 22 removes upload data linked to the given blob keys in two phases. The
                // cursor loop deletes link rows, attributes, close-session history and events
                // while collecting blob and session ids; the collected blob and session rows are
                // deleted afterwards.
                ArrayList blobIds = (ArrayList)this.payload;

                EventDatabase database = db.database;
                int logLevel = LogConfig.level;
                LinkedList<Long> linkedList = new LinkedList<>();
                HashSet<Long> hashSet = new HashSet<>();
                Cursor blobCursor = null;

                try {
                    // One "?" per blob id is joined with commas, so three ids give
                    // "upload_blobs_key_ref IN (?,?,?)" and the ids stay bound arguments.
                    ArrayList placeholders = new ArrayList();
                    for (int i = 0; i < blobIds.size(); i++) {
                        placeholders.add("?");
                    }

                    String[] columns = {"_id", "events_key_ref", "upload_blobs_key_ref"};
                    String join = TextUtils.join(",", placeholders);
                    String selection = "upload_blobs_key_ref" + " IN (" + join + ")";
                    // The payload list must hold Strings; any other element type makes toArray
                    // throw ArrayStoreException, which the outer catch absorbs.
                    String[] selectionArgs = (String[])blobIds.toArray(new String[0]);
                    blobCursor = database.query("upload_blob_events", columns, selection, selectionArgs, null, null);

                    int columnIndexBlobKey = blobCursor.getColumnIndexOrThrow("upload_blobs_key_ref");
                    int columnIndexEventId = blobCursor.getColumnIndexOrThrow("_id");
                    int columnIndexEventsKey = blobCursor.getColumnIndexOrThrow("events_key_ref");
                    int cursorLogLevel = LogConfig.level;

                    while (blobCursor.moveToNext()) {
                        long blobKey = blobCursor.getLong(columnIndexBlobKey);
                        long eventId = blobCursor.getLong(columnIndexEventId);
                        long eventKey = blobCursor.getLong(columnIndexEventsKey);

                        String where = "_id" + " = ?";
                        String[] whereArgs = {Long.toString(eventId)};
                        database.delete("upload_blob_events", where, whereArgs);

                        // The set drops duplicate blob keys, since several events can point at one
                        // blob.
                        hashSet.add(blobKey);

                        where = "events_key_ref" + " = ?";
                        whereArgs = new String[]{Long.toString(eventKey)};
                        // Attributes are removed by event key before the event row itself is
                        // deleted at the end of this iteration.
                        database.delete("attributes", where, whereArgs);

                        Cursor eventCursor = null;
                        // A failure in this lookup is caught below, so the event row is still
                        // deleted afterwards.
                        try {
                            String[] projection = {"session_key_ref"};
                            String whereCursor = "_id" + " = ? AND " + "event_name" + " = ?";
                            // Only a session's close event matches, so history is deleted and the
                            // session queued only for sessions that ended this way.
                            String[] whereArgsCursor = {Long.toString(eventKey), "com.localytics.android:close"};
                            HandlerThread handlerThread = SessionWorker.handlerThread;
                            eventCursor = database.query("events", projection, whereCursor, whereArgsCursor, null, null);

                            if (eventCursor.moveToFirst()) {
                                long sessionKeyRef = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("session_key_ref"));
                                String whereEventHistory = "session_key_ref" + " = ?";
                                String[] whereArgsEventHistory = {Long.toString(sessionKeyRef)};
                                database.delete("event_history", whereEventHistory, whereArgsEventHistory);

                                sessionKeyRef = eventCursor.getLong(eventCursor.getColumnIndexOrThrow("session_key_ref"));
                                // Session ids go into a list rather than a set, so a session
                                // reached twice is deleted twice; the second delete matches no
                                // row.
                                linkedList.add(Long.valueOf(sessionKeyRef));
                            }
                        } catch (Exception e) {
                            int queryLogLevel = LogConfig.level;
                        } finally {
                            if (eventCursor != null) {
                                eventCursor.close();
                            }
                        }

                        String whereEvents = "_id" + " = ?";
                        String[] whereArgsEvents = {Long.toString(eventKey)};
                        database.delete("events", whereEvents, whereArgsEvents);
                    }
                } catch (Exception e) {
                    // A failure here ends the loop early, but the ids gathered so far are still
                    // deleted in the second phase.
                    int errorLogLevel = LogConfig.level;
                    e.printStackTrace();
                } finally {
                    if (blobCursor != null) {
                        blobCursor.close();
                    }
                }

                try {
                    // Runs even after a first-phase failure, using whichever blob and session ids
                    // were collected.
                    for (Long blobId : hashSet) {
                        String[] deleteWhereArgs = new String[1];
                        String where = "_id" + " = ?";
                        deleteWhereArgs[0] = Long.toString(blobId);
                        database.delete("upload_blobs", where, deleteWhereArgs);
                    }

                    for (Long sessionId : linkedList) {
                        String[] deleteWhereArgs = new String[1];
                        String where = "_id" + " = ?";
                        deleteWhereArgs[0] = Long.toString(sessionId);
                        database.delete("sessions", where, deleteWhereArgs);
                    }
                } catch (Exception e) {
                    int deleteLogLevel = LogConfig.level;
                    e.printStackTrace();
                }

                int doneLogLevel = LogConfig.level;
                break;
            case 23:
                // Cases 23 to 26 only cast and forward target and payload to static helpers of the
                // mediation classes.
                MaxFullscreenAdImpl.p((MaxFullscreenAdImpl)this.target, (Long)this.payload);
                break;
            case 24:
                MaxFullscreenAdImpl.b.d((MaxFullscreenAdImpl.b)this.target, (MaxAd)this.payload);
                break;
            case 25:
                MaxFullscreenAdImpl.b.e((MaxFullscreenAdImpl.b)this.target, (com.applovin.impl.g3)this.payload);
                break;
            case 26:
                MediationServiceImpl.b.a((MediationServiceImpl.b)this.target, (MaxAd)this.payload);
                break;
            case 27:
                View viewTarget = (View)this.target;
                TextInputWatcher listener = (TextInputWatcher)this.payload;
                if (CrashShield.crashingClasses.contains(TextInputWatcher.class)) {
                    break;
                }
                try {
                    // Only EditText views are watched; other views are ignored without error.
                    if (viewTarget instanceof EditText) {
                        listener.watch(viewTarget);
                    }
                } catch (Throwable thrown) {
                    CrashShield.handleThrowable(TextInputWatcher.class, thrown);
                }
                break;
            case 28:
                LinkErrorStore manager = (LinkErrorStore)this.target;
                LinkErrorListener onLinkErrorStoredListener = (LinkErrorListener)this.payload;

                // The stored error is read when the task runs, not when it was created.
                onLinkErrorStoredListener.onErrorStored(manager.getStoredError());
                break;
            // Any type code without its own case, including negative ones, is treated as a
            // notification request.
            default:
                NotificationManager notificationManager = (NotificationManager)this.target;
                NotificationInfo info = (NotificationInfo)this.payload;

                NotificationManager.notifyStatic(notificationManager, info);
                break;
        }
    }
}
