/*
 * Seven weekday names, Sunday first, matching Calendar.DAY_OF_WEEK minus one.
 */
package com.priretor.salesapp.enums

enum class DayOfWeek {
    SUNDAY,
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY
}
