/*
 * Converts the given Gregorian calendar's year, month and day to Jalali values once, in the
 * constructor. Later changes to the calendar leave an instance unchanged.
 */
package unnamed

import java.util.Calendar
import java.util.GregorianCalendar

/** The calendar's date in the Persian (Jalali) calendar; months count from 1. */
class JalaliDate(calendar: GregorianCalendar) {
    private val year: Int
    private val month: Int
    private val day: Int

    init {
        val gy = calendar.get(Calendar.YEAR)
        val gm = calendar.get(Calendar.MONTH) + 1
        val gy2 = if (gm > 2) gy + 1 else gy
        // Days since the epoch of the conversion, in whole 33-year, 4-year and 1-year cycles.
        var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
            calendar.get(Calendar.DAY_OF_MONTH) + DAYS_BEFORE_MONTH[gm - 1]
        var jy = -1595 + 33 * (days / 12053)
        days %= 12053
        jy += 4 * (days / 1461)
        days %= 1461
        // Within a 4-year cycle the first year spans day indexes 0 to 365, so the later years are
        // counted from index 1.
        if (days > 365) {
            jy += (days - 1) / 365
            days = (days - 1) % 365
        }
        year = jy
        // The first six months take 31 days and the rest 30. Day index 185 gives 6/31 and index
        // 186 gives 7/1.
        if (days < 186) {
            month = 1 + days / 31
            day = 1 + days % 31
        } else {
            month = 7 + (days - 186) / 30
            day = 1 + (days - 186) % 30
        }
    }

    fun getYear() = year
    fun getMonth() = month
    fun getDay() = day

    private companion object {
        val DAYS_BEFORE_MONTH = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    }
}
