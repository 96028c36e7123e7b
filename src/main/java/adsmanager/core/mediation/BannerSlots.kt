/*
 * Geometry of banner slots shared by BannerController: the system bar types that inset a banner,
 * a hosted slot's size and orientation, and its edge margin.
 */
package adsmanager.core.mediation

import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import kotlin.math.roundToInt

/** The bar types that inset the top edge. */
internal val TOP_BAR_TYPES: Int = WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.captionBar()

/** Every system bar type whose visibility shapes the banner's insets. */
internal val SYSTEM_BAR_TYPES: List<Int> = listOf(
    WindowInsetsCompat.Type.statusBars(),
    WindowInsetsCompat.Type.navigationBars(),
    WindowInsetsCompat.Type.captionBar(),
)

/**
 * A slot's (width, height) in px: its laid-out size, else the fixed size of its layout params;
 * null while either side is unknown.
 */
internal fun slotSizePx(slot: View): Pair<Int, Int>? {
    val width = slot.width.takeIf { it > 0 } ?: slot.layoutParams?.width?.takeIf { it > 0 } ?: return null
    val height = slot.height.takeIf { it > 0 } ?: slot.layoutParams?.height?.takeIf { it > 0 } ?: return null
    return width to height
}

/** A slot taller than it is wide, along which a banner runs rotated. */
internal fun isRotatedSlot(slot: View): Boolean = slotSizePx(slot)?.let { it.second > it.first } == true

/**
 * A hosted banner's margin at each slot edge: the configured points at [density] plus the
 * configured pixels, at most half the slot's shorter side.
 */
internal fun hostedEdgeMarginPx(
    edgeMarginPoints: Double,
    edgeMarginPixels: Double,
    density: Float,
    slotWidthPx: Int,
    slotHeightPx: Int,
): Int = (edgeMarginPoints * density + edgeMarginPixels).roundToInt().coerceIn(0, minOf(slotWidthPx, slotHeightPx) / 2)

internal fun ViewGroup.MarginLayoutParams.setUniformMargin(px: Int) = setMargins(px, px, px, px)
