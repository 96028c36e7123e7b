/*
 * Composable content for a mute button. On each invoke it picks the icon from the muted flag and
 * reads the current volume. Inside keyed groups it builds or reuses three remembered values: a
 * volume handler, a semantics block keyed on "mute_button" and a click callback. It then passes
 * them to q.n together with the captured visibility, size, tint, shape and background. The scope
 * and changed-flags arguments are not read.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose;

import tennis.core.ClickCallback;
import tennis.core.ComposerConstants;
import tennis.core.EmptyMarker;
import tennis.core.IconContent;
import tennis.core.LayoutSpec;
import tennis.core.ModifierExtensions;
import tennis.core.ModifierRoot;
import tennis.core.ObservableValue;
import tennis.core.SemanticsModifiers;
import tennis.core.Thunk;
import tennis.core.TriFunction;
import tennis.core.UiComposer;
import tennis.core.UiModifier;
import tennis.core.UnaryFunction;
import tennis.core.UnitValue;

public final class l1 implements TriFunction {
    public final boolean a;
    public final IconContent b;
    public final IconContent c;
    public final ObservableValue d;
    public final UnaryFunction e;
    public final Thunk f;
    public final boolean g;
    public final long h;
    public final long i;
    public final long j;
    public final LayoutSpec k;
    public final long l;

    public l1(boolean muted, IconContent mutedIcon, IconContent unmutedIcon, ObservableValue volumeState,
            UnaryFunction onVolumeChange, Thunk onMuteClick, boolean visible, long sizeWidth, long sizeHeight,
            long tint, LayoutSpec shape, long background) {
        this.a = muted;
        this.b = mutedIcon;
        this.c = unmutedIcon;
        d = volumeState;
        e = onVolumeChange;
        this.f = onMuteClick;
        this.g = visible;
        this.h = sizeWidth;
        this.i = sizeHeight;
        this.j = tint;
        this.k = shape;
        this.l = background;
    }

    @Override
    public final Object invoke(Object scope, Object composerArg, Object changedFlags) {
        UiComposer composer = (UiComposer) composerArg;
        boolean muted = this.a;
        // Muted shows b and unmuted shows c; both are fixed at construction.
        IconContent icon = muted ? b : this.c;
        ObservableValue volumeState = d;
        // Read on every invoke, so the handler built below uses the value that is current at this
        // recomposition.
        com.moloco.sdk.xenoss.sdkdevkit.android.core.services.d volume = (com.moloco.sdk.xenoss.sdkdevkit.android.core.services.d) volumeState.getValue();
        composer.startGroup(-133161099);
        boolean stateChanged = composer.changed(volumeState);
        UnaryFunction onVolumeChange = e;
        // Bitwise or evaluates every changed call, so each key is recorded with the composer even
        // after an earlier one already reports a change.
        boolean volumeHandlerChanged = stateChanged | composer.changed(onVolumeChange) | composer.changedFlag(muted);
        Object volumeHandler = composer.rememberedValue();
        EmptyMarker empty = ComposerConstants.empty;
        // On the first pass the slot holds the empty marker, so a handler is always created then.
        // Later passes reuse it unless one of the keys changed.
        if (volumeHandlerChanged || volumeHandler == empty) {
            volumeHandler = new k1(onVolumeChange, muted, volumeState);
            composer.updateRememberedValue(volumeHandler);
        }
        Thunk onVolumeToggle = (Thunk) volumeHandler;
        // Each startGroup is closed with endGroup before the next group opens, which keeps the
        // three remembered slots in the same order on every pass.
        composer.endGroup(false);
        com.moloco.sdk.internal.publisher.e handler = new com.moloco.sdk.internal.publisher.e(4, volume, onVolumeToggle);
        UiModifier modifier = ModifierExtensions.withHandler(ModifierRoot.instance, handler);
        composer.startGroup(-133154015);
        // The key is a constant string, so after the first pass this block is always reused.
        boolean tagChanged = composer.changed("mute_button");
        Object semanticsBlock = composer.rememberedValue();
        if (tagChanged || semanticsBlock == empty) {
            semanticsBlock = new com.moloco.sdk.acm.http.d(21);
            composer.updateRememberedValue(semanticsBlock);
        }
        Thunk semanticsProperties = (Thunk) semanticsBlock;
        composer.endGroup(false);
        UiModifier taggedModifier = SemanticsModifiers.semantics(modifier, false, semanticsProperties);
        composer.startGroup(-133147685);
        Thunk onMuteClick = this.f;
        // Same or-chain as above: every key, including the null argument, is compared on each
        // pass.
        boolean clickChanged = composer.changed(onMuteClick) | composer.changedFlag(muted) | composer.changed(volumeState) | composer.changed(onVolumeChange) | composer.changed(null);
        Object clickHandler = composer.rememberedValue();
        if (clickChanged || clickHandler == empty) {
            clickHandler = new i0(onMuteClick, muted, onVolumeChange, volumeState);
            composer.updateRememberedValue(clickHandler);
        }
        ClickCallback onClick = (ClickCallback) clickHandler;
        composer.endGroup(false);
        // The long size, colour and background values captured at construction are passed through
        // unchanged.
        com.facebook.appevents.q.n(icon, onClick, taggedModifier, g, "mute/unmute", h, i, j, k, l, composer, 24576, 0);
        return UnitValue.instance;
    }
}
