/*
 * Grouping uses the default locale's symbols, because the DecimalFormat is built from the pattern
 * alone.
 */
package unnamed

import java.text.DecimalFormat

/** Amounts with thousands separators: 1500000 gives "1,500,000". */
object PriceFormatter {
    @JvmStatic
    fun format(value: Long): String = DecimalFormat("#,###").format(value)
}
