/*
 * Holds one guide programme and derives its display title, whether it is airing and how far it has
 * run. isCurrent and progress read clock times of day in GMT+7 and ignore the calendar date,
 * treating a stop at or before the start as falling the next day.
 */
package com.example.hstivi

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

data class EpgProgram(
    val title: String,
    val startTime: Date,
    val stopTime: Date,
    val description: String? = null,
    val channelId: String
) {
    /**
     * "News: Evening bulletin" when a description exists, is not blank and differs from the title;
     * otherwise the title alone.
     */
    val fullTitle: String
        get() = if (!description.isNullOrBlank() && description != title) {
            "$title: $description"
        } else {
            title
        }

    val isCurrent: Boolean
        get() {
            val timeZone = TimeZone.getTimeZone("GMT+7")
            val now = Calendar.getInstance(timeZone)
            val start = Calendar.getInstance(timeZone)
            start.time = startTime
            val stop = Calendar.getInstance(timeZone)
            stop.time = stopTime
            
            val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
            val startMin = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE)
            var stopMin = stop.get(Calendar.HOUR_OF_DAY) * 60 + stop.get(Calendar.MINUTE)
            
            // Example 23:30–01:00 at 00:15: stop 60 becomes 1500, now 15 becomes 1455, which lies
            // in 1410..1500, so true.
            if (stopMin <= startMin) stopMin += 24 * 60
            
            var nowMinAdjusted = nowMin
            // Only programmes crossing midnight shift now ahead; at exactly the stop minute the
            // result is false.
            if (nowMin < startMin && stopMin > 24 * 60) {
                nowMinAdjusted += 24 * 60
            }
            
            return nowMinAdjusted >= startMin && nowMinAdjusted < stopMin
        }

    /**
     * Percent elapsed, by seconds of the day, with the same midnight handling, except that the time
     * moves a day ahead only when that puts it before the stop. 20:00–21:00 at 20:15 gives 25.
     */
    val progress: Int
        get() {
            val timeZone = TimeZone.getTimeZone("GMT+7")
            val now = Calendar.getInstance(timeZone)
            val start = Calendar.getInstance(timeZone)
            start.time = startTime
            val stop = Calendar.getInstance(timeZone)
            stop.time = stopTime
            
            val nowSec = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND)
            val startSec = start.get(Calendar.HOUR_OF_DAY) * 3600 + start.get(Calendar.MINUTE) * 60 + start.get(Calendar.SECOND)
            var stopSec = stop.get(Calendar.HOUR_OF_DAY) * 3600 + stop.get(Calendar.MINUTE) * 60 + stop.get(Calendar.SECOND)
            
            if (stopSec <= startSec) stopSec += 24 * 3600
            
            var nowSecAdjusted = nowSec
            // 23:00–01:00 at 00:30: stop 3600 becomes 90000, now 1800 becomes 88200, giving 5400
            // of 7200 seconds, 75; before the start, the negative elapsed clamps to 0.
            if (nowSec < startSec && nowSec + 24 * 3600 < stopSec) {
                nowSecAdjusted += 24 * 3600
            }
            
            val totalDuration = stopSec - startSec
            if (totalDuration <= 0) return 0
            
            val elapsed = nowSecAdjusted - startSec
            return ((elapsed.toFloat() / totalDuration) * 100f).toInt().coerceIn(0, 100)
        }
}
