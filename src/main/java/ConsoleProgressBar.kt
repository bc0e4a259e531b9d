/*
 * Renders a single-line ASCII progress display for a copy job on standard output, then replaces it
 * with a summary. Callers invoke update repeatedly with the running byte count, which throttles
 * redraws, and call finish once at the end. Both methods share startTime for computing speed. They
 * also share the length of the last printed line, which is used to blank out leftover characters
 * because each redraw starts with a carriage return rather than a newline.
 */
import kotlin.math.max

import r3.util.humanReadableSize

class ConsoleProgressBar(private val totalBytes: Long, private val totalFiles: Int) {

    private val startTime = System.currentTimeMillis()
    /**
     * Starting at zero means the first update always prints, since now minus zero exceeds 150 ms.
     */
    private var lastPrintTime: Long = 0
    private var lastLineLen = 0

    fun update(bytesCopied: Long, currentFile: String, force: Boolean = false) {
        val now = System.currentTimeMillis()

        // Update UI at most once every 150 ms unless forced
        if (!force && now - lastPrintTime < 150) return
        lastPrintTime = now

        // Clamped to at least 1 ms so the speed division never divides by zero.
        val elapsedMs = max(now - startTime, 1)
        val elapsedSec = elapsedMs / 1000.0
        val speed = bytesCopied / elapsedSec

        val pct = if (totalBytes > 0) ((bytesCopied.toDouble() / totalBytes) * 100).toInt().coerceIn(0, 100) else 100
        val barWidth = 25
        // Example: 512 of 1024 bytes gives 0.5 * 25 = 12 filled cells, so the loop below draws 12
        // '=' then '>' at index 12 then 12 spaces; a zero total shows a full bar and 100%.
        val filled = if (totalBytes > 0) ((bytesCopied.toDouble() / totalBytes) * barWidth).toInt().coerceIn(0, barWidth) else barWidth

        // Build the bar strictly with ASCII symbols
        val bar = StringBuilder()
        for (i in 0 until barWidth) {
            if (i < filled) bar.append("=")
            else if (i == filled && filled < barWidth) bar.append(">")
            else bar.append(" ")
        }

        // Calculate ETA
        val etaStr = if (speed > 1024 && totalBytes > bytesCopied) {
            // An ETA is computed only above 1024 bytes per second and while bytes remain;
            // otherwise '--:--' is shown.
            val remainingSec = ((totalBytes - bytesCopied) / speed).toLong()
            formatDuration(remainingSec)
        } else "--:--"

        // Formatting Strings
        val speedStr = "${speed.toLong().humanReadableSize()}/s"
        val copiedStr = bytesCopied.humanReadableSize()
        val totalStr = totalBytes.humanReadableSize()

        // Truncate filename if it exceeds 30 characters
        val displayFile = if (currentFile.length > 30) "..." + currentFile.takeLast(27) else currentFile

        // Build line using \r and String.format for alignment
        val line = String.format(
            "\r[%s] %3d%%  %s / %s  (%s, ETA: %s)  %s",
            bar.toString(), pct, copiedStr, totalStr, speedStr, etaStr, displayFile
        )

        // When the previous line was longer, these trailing spaces overwrite its leftover
        // characters.
        val padding = " ".repeat(max(lastLineLen - line.length, 0))
        print(line + padding)
        lastLineLen = line.length
    }

    fun finish() {
        val totalSec = max((System.currentTimeMillis() - startTime) / 1000.0, 0.001)
        val avgSpeed = (totalBytes / totalSec).toLong().humanReadableSize()

        // Clear the progress line
        val clearLine = "\r" + " ".repeat(max(lastLineLen, 80)) + "\r"
        print(clearLine)

        // Print clean summary
        println("Archive created successfully in ${formatDuration(totalSec.toLong())} (${avgSpeed}/s avg, $totalFiles files).")
    }


    /**
     * Example: 3725 s gives "1h 02m", dropping the seconds once hours appear, while 125 s gives
     * "02m 05s".
     */
    private fun formatDuration(seconds: Long): String {
        val mins = seconds / 60
        val secs = seconds % 60
        val hours = mins / 60

        return if (hours > 0) {
            String.format("%dh %02dm", hours, mins % 60)
        } else {
            String.format("%02dm %02ds", mins, secs)
        }
    }
}
