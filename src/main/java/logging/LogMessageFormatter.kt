package logging

object LogMessageFormatter {
    /** A console message with where it came from. */
    @JvmStatic
    fun format(message: String, line: Int, source: String): String = "$message (line $line of $source)"
}
