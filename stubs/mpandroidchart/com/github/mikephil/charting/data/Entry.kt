// Stand-in for MPAndroidChart (com.github.PhilJay), which no registry here serves: only the members this app
// calls, written from those calls. It holds what it is given and renders nothing.
package com.github.mikephil.charting.data

/** A value [y] at position [x]; equal only to itself. */
open class Entry(var x: Float, var y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)

/** A slice: its [value] is kept as y. */
class PieEntry(value: Float, val label: String) : Entry(0f, value) {
    val value: Float get() = y
}
