// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.formatter.ValueFormatter

/** One named series of entries and how it is drawn. */
abstract class DataSet<T : Entry>(val values: MutableList<T>, var label: String) {
    var colors: MutableList<Int> = mutableListOf(DEFAULT_COLOR)
    var color: Int
        get() = colors[0]
        set(value) {
            colors = mutableListOf(value)
        }
    var valueFormatter: ValueFormatter = object : ValueFormatter() {}

    val entryCount: Int get() = values.size

    fun getEntryForIndex(index: Int): T = values[index]

    fun contains(e: T?): Boolean = values.contains(e)

    companion object {
        const val DEFAULT_COLOR = -0x743a01
    }
}

class BarDataSet(values: MutableList<BarEntry>, label: String) : DataSet<BarEntry>(values, label)

class LineDataSet(values: MutableList<Entry>, label: String) : DataSet<Entry>(values, label)

class PieDataSet(values: MutableList<PieEntry>, label: String) : DataSet<PieEntry>(values, label)
