// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.data.BarData

open class BarChart(context: Context, attrs: AttributeSet?) : BarLineChartBase<BarData>(context, attrs)
