// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.ChartData

/**
 * A plain view that keeps the chart's data and settings so they can be read back.
 */
abstract class Chart<T : ChartData<*>>(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var data: T? = null
        set(value) {
            field = value
            invalidate()
        }
    val description = Description()
    val legend = Legend()
    var marker: MarkerView? = null

    /** Duration of the last animation asked for, in milliseconds (x, y). */
    var animationDuration = Pair(0, 0)
        private set

    fun animateX(durationMillis: Int) {
        animationDuration = Pair(durationMillis, animationDuration.second)
    }

    fun animateY(durationMillis: Int, easing: Easing.EasingFunction? = null) {
        animationDuration = Pair(animationDuration.first, durationMillis)
    }

    fun animateXY(durationMillisX: Int, durationMillisY: Int) {
        animationDuration = Pair(durationMillisX, durationMillisY)
    }
}
