/*
 * Immutable bundle of mask settings (colour, intensity, drop-off, Porter-Duff mode, animation
 * duration and start delay), each defaulting to a companion constant, so callers can override
 * single fields by name or through copy.
 */
package com.priretor.salesapp.utilities

import android.graphics.PorterDuff

data class MaskSpecs(
    val maskColor: Int = DEFAULT_MASK_COLOR,
    val intensity: Float = DEFAULT_INTENSITY,
    val dropOff: Float = DEFAULT_DROP_OFF,
    val maskMode: PorterDuff.Mode = DEFAULT_MASK_MODE,
    val animationDuration: Long = DEFAULT_ANIMATION_DURATION,
    val startDelayed: Long = DEFAULT_START_DELAYED
) {
    companion object {
        const val DEFAULT_MASK_COLOR = -2236963
        const val DEFAULT_INTENSITY = 0.0f
        const val DEFAULT_DROP_OFF = 0.3f
        val DEFAULT_MASK_MODE = PorterDuff.Mode.SRC_IN
        const val DEFAULT_ANIMATION_DURATION = 1200L
        const val DEFAULT_START_DELAYED = 0L
    }
}
