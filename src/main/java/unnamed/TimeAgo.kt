/*
 * Formats the gap between two epoch-millisecond times as a Persian phrase from whole minutes
 * truncated toward zero, so 90 minutes gives 1 hour and 47 hours gives 1 day; a moment in the
 * future counts as under a minute.
 */
package unnamed

/** How long ago a moment was, in Persian words: minutes, hours or days. */
class TimeAgo(private val time: Long, private val now: Long = System.currentTimeMillis()) {
    fun format(): String {
        val minutes = (now - time) / 60_000
        return when {
            minutes < 1 -> "لحظاتی پیش"
            minutes < 60 -> "$minutes دقیقه پیش"
            minutes < 24 * 60 -> "${minutes / 60} ساعت پیش"
            else -> "${minutes / (24 * 60)} روز پیش"
        }
    }
}
