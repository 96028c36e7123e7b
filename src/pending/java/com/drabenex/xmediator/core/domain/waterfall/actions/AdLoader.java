/*
 * Loads an ad from one mediation instance for a request, given the application and an activity
 * held through a WeakReference. The trailing Continuation marks this as a Kotlin suspend function:
 * it resumes with Either an AdapterLoadError or a Loadable. The Object return holds either that
 * value or the coroutine suspension marker.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions;

import android.app.Activity;
import android.app.Application;

import com.drabenex.xmediator.core.domain.core.Either;
import com.drabenex.xmediator.core.domain.mediation.MediationInstance;
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable;
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError;
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdRequestData;

import java.lang.ref.WeakReference;

import kotlin.coroutines.Continuation;

public interface AdLoader {
    Object loadAd(MediationInstance mediation, AdRequestData data, Application application, WeakReference<Activity> activity, Continuation<? super Either<? extends AdapterLoadError, ? extends Loadable>> continuation);
}
