/*
 * Time ranges: all time, a single day, or the current month.
 */
package app.settings

enum class TimePeriod {
    ALL_TIME,
    DAY,
    CURR_MONTH
}
