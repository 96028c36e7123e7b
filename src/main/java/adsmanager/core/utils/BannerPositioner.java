/*
 * Turns banner placement choices into concrete positions and span sizes without keeping any state.
 * getBannerPosition resolves a BannerAutoPosition, reading the display rotation only for the
 * TOP_BOTTOM and LEFT_RIGHT pairs. isSide marks LEFT and RIGHT, and adaptiveSpan combines that
 * with a BannerSpanFamily to pick between a small and a large span.
 */
package adsmanager.core.utils;

import adsmanager.core.api.BannerAutoPosition;
import adsmanager.core.api.BannerPosition;
import adsmanager.core.api.BannerSpanFamily;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import kotlin.NoWhenBranchMatchedException;


/**
 * Banner geometry helpers, static so that Kotlin callers reach them as BannerPositioner.isSide(..).
 */
public final class BannerPositioner {

        public static boolean isCorner(@NotNull
                                              BannerPosition $this$isCorner) {

            return $this$isCorner == BannerPosition.TOP_RIGHT || $this$isCorner == BannerPosition.TOP_LEFT;
        }

        /**
         * A null family gives the smaller value. With small 50 and large 90, TOP_BOTTOM yields 50
         * for every position, while LEFT_RIGHT yields 90 on LEFT or RIGHT and 50 elsewhere.
         */
        public static int adaptiveSpan(int small, int large, @NotNull
                                              BannerPosition position, @Nullable
                                              BannerSpanFamily family) {
            int min = Math.min(small, large);
            if (family == null) {
                return min;
            }
            switch (family) {
                case TOP_BOTTOM:
                    // Off the side edges small is returned as passed, so small 90 with large 50
                    // gives 90 for TOP but 50 for LEFT.
                    return !isSide(position) ? small : min;
                case LEFT_RIGHT:
                    return !isSide(position) ? min : large;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        public static boolean isSide(@NotNull
                                             BannerPosition $this$isSide) {

            return $this$isSide == BannerPosition.LEFT || $this$isSide == BannerPosition.RIGHT;
        }

        @NotNull
        public static BannerPosition getBannerPosition(@NotNull
                                                              Activity activity, @NotNull
                                                              BannerAutoPosition position) {
            switch (position) {
                case TOP:
                    return BannerPosition.TOP;
                case BOTTOM:
                    return BannerPosition.BOTTOM;
                case LEFT:
                    return BannerPosition.LEFT;
                case RIGHT:
                    return BannerPosition.RIGHT;
                case TOP_RIGHT:
                    return BannerPosition.TOP_RIGHT;
                case TOP_LEFT:
                    return BannerPosition.TOP_LEFT;
                // Each auto pair goes to its first edge only in the one rotation tested below; the
                // other three rotations give the second edge.
                case TOP_BOTTOM:
                    // 2 is Surface.ROTATION_180
                    return activity.getWindowManager().getDefaultDisplay().getRotation() == 2
                            ? BannerPosition.TOP : BannerPosition.BOTTOM;
                case LEFT_RIGHT:
                    // 3 is Surface.ROTATION_270
                    return activity.getWindowManager().getDefaultDisplay().getRotation() == 3
                            ? BannerPosition.LEFT : BannerPosition.RIGHT;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }
