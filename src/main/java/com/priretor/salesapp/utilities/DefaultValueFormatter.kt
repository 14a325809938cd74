/*
 * Formats chart values and axis labels with exactly two decimals, rounding half up, so 3f shows as
 * 3.00 and 2.345f as 2.35.
 */
package com.priretor.salesapp.utilities

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.math.BigDecimal
import java.math.RoundingMode

class DefaultValueFormatter : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        // Going through the float's string form rounds the digits it prints rather than its exact
        // binary value.
        return BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toString()
    }

    override fun getFormattedValue(value: Float): String {
        return BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toString()
    }
}
