// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.animation

object Easing {
    fun interface EasingFunction {
        fun getInterpolation(input: Float): Float
    }

    @JvmField
    val EaseInOutQuad = EasingFunction { input ->
        if (input < 0.5f) 2f * input * input else -1f + (4f - 2f * input) * input
    }
}
