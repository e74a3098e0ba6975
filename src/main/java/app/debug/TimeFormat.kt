/*
 * Formats a millisecond duration as zero-padded hours:minutes:seconds, with hours not wrapped at
 * 24, so 3723000 ms gives 01:02:03.
 */
package app.debug

import java.util.concurrent.TimeUnit

object TimeFormat {
    @JvmStatic
    fun formatDuration(ms: Long): String? {
        var s: String? = null
        try {
            s = String.format(
                "%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(ms),
                TimeUnit.MILLISECONDS.toMinutes(ms) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms)),
                TimeUnit.MILLISECONDS.toSeconds(ms) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
            )
        } catch (e: Exception) {
            // On a formatting failure the error is reported and null is returned.
            AppLog.reportError(e)
        }
        return s
    }
}
