/*
 * Supplies monotonic milliseconds since boot from SystemClock.elapsedRealtime, including time
 * spent asleep.
 */
package com.telbedex

import android.os.SystemClock

object ElapsedRealtimeClock : MonotonicClock { override fun now(): Long = SystemClock.elapsedRealtime() }
