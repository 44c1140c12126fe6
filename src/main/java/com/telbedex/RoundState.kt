/*
 * Round phases, declared from READY through the spike timer to COMPLETE.
 */
package com.telbedex

enum class RoundState {
    READY,
    ROUND_ACTIVE,
    SPIKE_TIMER,
    AWAITING_RESULT,
    COMPLETE
}
