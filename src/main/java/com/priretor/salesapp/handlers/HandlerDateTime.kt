package com.priretor.salesapp.handlers

import com.priretor.salesapp.enums.DayOfWeek
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Handle date time formatting
 */
class HandlerDateTime {
    /**
     * Convert the [dateString] from [currentFormat] pattern to [resultFormat] pattern.
     */
    fun convertDateFormat(dateString: String, currentFormat: String, resultFormat: String): String {
        val sdf = SimpleDateFormat(currentFormat, Locale.getDefault())
        val resultFormatSDF = SimpleDateFormat(resultFormat, Locale.getDefault())
        // If the text does not match currentFormat, parse throws ParseException rather than
        // returning null.
        val date = sdf.parse(dateString)!!
        return resultFormatSDF.format(date)
    }

    /**
     * Convert [dateTime] in 'yyyy-MM-dd HH:mm:ss' format to 'dd/MM/yyyy' and 'hh:mmaa' format.
     * The result is returned as Pair(dd/MM/yyyy, hh:mmaa).
     */
    @Throws(ParseException::class)
    fun extractDateTime(dateTime: String): Pair<String, String> {
        val mySQLSDF = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val dateFormatSDF = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        // Example: 13:05:00 formats as 01:05PM. The AM/PM marker follows the default locale.
        val timeFormatSDF = SimpleDateFormat("hh:mmaa", Locale.getDefault())
        val date = mySQLSDF.parse(dateTime)!!
        val dateFormat = dateFormatSDF.format(date)
        val timeFormat = timeFormatSDF.format(date)
        return Pair(dateFormat, timeFormat)
    }

    /**
     * Convert [date] to 'yyyy-MM-dd' format.
     */
    fun extractDate(date: Date): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
    }

    /**
     * Truncate [date] to date without the hour.
     */
    fun truncateHour(date: Date): Date {
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * The local date of the day whose UTC midnight is [utcMillis], as the date pickers give it.
     */
    fun fromUtcDay(utcMillis: Long): Date {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMillis }
        return Calendar.getInstance().apply { clear(); set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH)) }.time
    }

    /**
     * Return the name of the day of the week as in 'Sunday', etc.
     */
    fun getDayOfWeek(calendar: Calendar): String {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Monday is 2, which picks MONDAY
        // and returns "Monday".
        val dayName = DayOfWeek.values()[calendar.get(Calendar.DAY_OF_WEEK) - 1].name
        return dayName.lowercase(Locale.ROOT)
            .replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
}
