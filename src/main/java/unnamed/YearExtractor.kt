package unnamed

import java.util.regex.Pattern

object YearExtractor {

    /** The six-digit code in an SMS text, or "" when it has none. */
    fun extract(sms: String): String = Regex("(?<!\\d)\\d{6}(?!\\d)").find(sms)?.value ?: ""

    fun String.findYear() : String? {
        // The empty alternative leaves the match unanchored: "a12345" yields "1234".
        val pattern = "(|^)\\d{4}"
        var matcher = Pattern.compile(pattern).matcher(this)
        return if (matcher.find()) matcher.group(0)
        else null
    }

}
