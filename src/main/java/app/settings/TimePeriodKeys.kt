/*
 * Builds preference keys as the prefix, a colon and the period name, for example
 * "playedOnlineGames:DAY".
 */
package app.settings

fun keyForPeriod(period: TimePeriod, prefix: String): String =
    buildPeriodKey(period, prefix)

private fun buildPeriodKey(period: TimePeriod, prefix: String): String {
    val buffer = StringBuilder(prefix)
    buffer.append(':').append(period.name)
    return buffer.toString()
}
