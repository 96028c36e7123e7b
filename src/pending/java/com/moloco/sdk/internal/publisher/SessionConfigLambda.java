/*
 * One suspend-lambda class holds sixteen small bodies, and id selects which one runs. A caller's
 * invoke first goes through create, which makes a copy carrying the same id with the argument
 * stored in result, and then runs invokeSuspend on that copy with UnitValue. Every body hands its
 * outcome to ResultChecks.ensureSuccess before it reads result. Most bodies answer a yes-or-no
 * test on the argument, such as whether an error is present or a state is idle. The others reset a
 * companion renderer, fire a marker hook, or log a config-fetch error.
 */
package com.moloco.sdk.internal.publisher;

import android.util.Log;

import com.moloco.sdk.internal.ErrorContext;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RenderErrorA;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.errors.RenderErrorB;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.renderer.errors.TemplateRenderError;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.VastActivity;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdState;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdStateIdle;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdStateReady;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdStateWithCompanion;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdStateWithCompanionAlt;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastRenderState;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionRenderer;

import tennis.ads.AttributeKeys;
import tennis.ads.BiCallable;
import tennis.ads.FlowState;
import tennis.ads.FlowStateIdle;
import tennis.ads.HttpExchange;
import tennis.ads.MarkerHooks;
import tennis.ads.ResultChecks;
import tennis.ads.ServiceState;
import tennis.ads.StartMode;
import tennis.ads.SuspendBlock;
import tennis.ads.UnitValue;
import tennis.ads.ValuePair;
import tennis.ads.VastActivityCompanion;
import tennis.ads.ki0;
import tennis.ads.z12;

public final class SessionConfigLambda extends SuspendBlock implements BiCallable {
    /**
     * Bound by create; each id's body casts it to that body's own expected type, so an argument of
     * the wrong type fails with ClassCastException.
     */
    public Object result;
    /**
     * Fixed at construction and carried into every copy made by create; it selects the branch in
     * both invoke and invokeSuspend.
     */
    public final int id;

    public SessionConfigLambda(int arity, ki0 continuation, int id) {
        super(arity, continuation);
        this.id = id;
    }

    @Override
    public final ki0 create(Object value, ki0 continuation) {
        // Ids 0..14 map to themselves, anything else to the last variant.
        int lambdaId = id >= 0 && id <= 14 ? id : 15;
        // Copies are always built with arity 2. An out-of-range id such as 20 becomes 15, and 15
        // still reaches the default branches, so the copy behaves like the original.
        SessionConfigLambda lambda = new SessionConfigLambda(2, continuation, lambdaId);
        lambda.result = value;
        return lambda;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.id;
        UnitValue unit = UnitValue.VALUE;
        // The cases differ only in the cast applied to obj, so a wrong argument type fails here,
        // before any body runs; obj2 must be the continuation.
        switch (i) {
            case 0:
                return ((SessionConfigLambda) create((ErrorContext) obj, (ki0) obj2)).invokeSuspend(unit);
            case 1:
                return ((SessionConfigLambda) create((RenderErrorA) obj, (ki0) obj2)).invokeSuspend(unit);
            case 2:
                return ((SessionConfigLambda) create((RenderErrorA) obj, (ki0) obj2)).invokeSuspend(unit);
            case 3:
                return ((SessionConfigLambda) create((RenderErrorB) obj, (ki0) obj2)).invokeSuspend(unit);
            case 4:
                return ((SessionConfigLambda) create((ValuePair) obj, (ki0) obj2)).invokeSuspend(unit);
            case 5:
                return ((SessionConfigLambda) create((ValuePair) obj, (ki0) obj2)).invokeSuspend(unit);
            case 6:
                return ((SessionConfigLambda) create((TemplateRenderError) obj, (ki0) obj2)).invokeSuspend(unit);
            case 7:
                return ((SessionConfigLambda) create((ValuePair) obj, (ki0) obj2)).invokeSuspend(unit);
            case 8:
                return ((SessionConfigLambda) create((VastAdState) obj, (ki0) obj2)).invokeSuspend(unit);
            case 9:
                return ((SessionConfigLambda) create((VastRenderState) obj, (ki0) obj2)).invokeSuspend(unit);
            case 10:
                return ((SessionConfigLambda) create((RenderErrorA) obj, (ki0) obj2)).invokeSuspend(unit);
            case 11:
                ((SessionConfigLambda) create((HttpExchange) obj, (ki0) obj2)).invokeSuspend(unit);
                // The body's value is discarded and null is returned, which matches what the id 11
                // body itself returns.
                return null;
            case 12:
                return ((SessionConfigLambda) create((FlowState) obj, (ki0) obj2)).invokeSuspend(unit);
            case 13:
                return ((SessionConfigLambda) create((ServiceState) obj, (ki0) obj2)).invokeSuspend(unit);
            case 14:
                ((SessionConfigLambda) create((String) obj, (ki0) obj2)).invokeSuspend(unit);
                // UnitValue is returned whatever the body yields, and it is also what the id 14
                // body returns.
                return unit;
            default:
                return ((SessionConfigLambda) create((StartMode) obj, (ki0) obj2)).invokeSuspend(unit);
        }
    }

    /**
     * outcome is the resumed value. It is checked first in every branch, so the stored argument is
     * never inspected if that check does not pass.
     */
    @Override
    public final Object invokeSuspend(Object outcome) {
        UnitValue unit = UnitValue.VALUE;
        switch (id) {
            case 0:
                ResultChecks.ensureSuccess(outcome);
                // Ids 0, 1, 2, 3, 6 and 10 return a boxed Boolean, true when an argument was
                // supplied and false when it is null.
                return (ErrorContext) result != null;
            case 1:
                ResultChecks.ensureSuccess(outcome);
                return (RenderErrorA) result != null;
            case 2:
                ResultChecks.ensureSuccess(outcome);
                return (RenderErrorA) result != null;
            case 3:
                ResultChecks.ensureSuccess(outcome);
                return (RenderErrorB) result != null;
            case 4: {
                ResultChecks.ensureSuccess(outcome);
                ValuePair pair = (ValuePair) result;
                // Unboxing left throws NullPointerException if it is null. The result is true when
                // the flag is set or an error is present: (false, null) gives false, while (false,
                // error) or (true, null) gives true.
                boolean flag = (Boolean) pair.left;
                RenderErrorB error = (RenderErrorB) pair.right;
                return flag || error != null;
            }
            case 5: {
                ResultChecks.ensureSuccess(outcome);
                ValuePair pair = (ValuePair) result;
                boolean flag = (Boolean) pair.left;
                RenderErrorA error = (RenderErrorA) pair.right;
                return flag || error != null;
            }
            case 6:
                ResultChecks.ensureSuccess(outcome);
                return (TemplateRenderError) result != null;
            case 7: {
                ResultChecks.ensureSuccess(outcome);
                ValuePair pair = (ValuePair) result;
                boolean flag = (Boolean) pair.left;
                TemplateRenderError error = (TemplateRenderError) pair.right;
                return flag || error != null;
            }
            case 8: {
                ResultChecks.ensureSuccess(outcome);
                VastAdState state = (VastAdState) result;
                VastActivityCompanion companion = VastActivity.companion;
                // True for any VastAdStateReady instance, or for a state equal to
                // VastAdStateIdle.INSTANCE under z12.e; every other state gives false.
                return state instanceof VastAdStateReady || z12.e(state, VastAdStateIdle.INSTANCE);
            }
            case 9: {
                ResultChecks.ensureSuccess(outcome);
                VastRenderState state = (VastRenderState) result;
                // Only the two companion-bearing state types supply a renderer. Any other state,
                // or a null companion, skips reset, and UnitValue is returned either way.
                CompanionRenderer renderer = null;
                if (state instanceof VastAdStateWithCompanion) {
                    renderer = ((VastAdStateWithCompanion) state).companion;
                } else if (state instanceof VastAdStateWithCompanionAlt) {
                    renderer = ((VastAdStateWithCompanionAlt) state).companion;
                }
                if (renderer != null) {
                    renderer.reset();
                }
                return unit;
            }
            case 10:
                ResultChecks.ensureSuccess(outcome);
                return (RenderErrorA) result != null;
            case 11:
                ResultChecks.ensureSuccess(outcome);
                // The marker hook fires only when the request behind this exchange's call has an
                // attribute under the MARKER key.
                if (((HttpExchange) result).call().request().getAttributes().lookup(AttributeKeys.MARKER) != null) {
                    MarkerHooks.onMarker();
                }
                return null;
            case 12:
                ResultChecks.ensureSuccess(outcome);
                // True for every FlowState except FlowStateIdle; a null result is not an instance
                // of it, so null also yields true.
                return !((FlowState) result instanceof FlowStateIdle);
            case 13:
                ResultChecks.ensureSuccess(outcome);
                // Compares by reference with the ShutDown constant, so any other state, including
                // null, gives false.
                return (ServiceState) result == ServiceState.ShutDown;
            case 14:
                ResultChecks.ensureSuccess(outcome);
                // The stored message is logged at error level under the tag SessionConfigFetcher;
                // a null message prints as "null".
                Log.e("SessionConfigFetcher", "Error failing to fetch the remote configs: " + (String) result);
                return unit;
            default:
                ResultChecks.ensureSuccess(outcome);
                // Reached for id 15 and for any id that create mapped to it; true for every mode
                // other than START, including null.
                return (StartMode) result != StartMode.START;
        }
    }
}
