/*
 * Formatting helpers and the shared SecureRandom.
 */
package r3.util

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** For example 1536 gives "1.5 KB" and 999 gives "999 B". */
fun Long.humanReadableSize(): String {
    if (this < 1024) return "$this B"
    var value = this.toDouble()
    var unit = 0
    val units = "KMGTPE"
    while (value >= 1024 && unit < units.length) {
        value /= 1024
        unit++
    }
    return String.format(Locale.ROOT, "%.1f %sB", value, units[unit - 1])
}

fun Long.dateTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(this))

/** The shared SecureRandom. */
object srnd : SecureRandom() {
    fun getByteArray(n: Int) = ByteArray(n).also { nextBytes(it) }
}
