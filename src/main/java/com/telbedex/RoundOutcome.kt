/*
 * The two possible results of a round, as stored in RoundResult.
 */
package com.telbedex

enum class RoundOutcome {
    WIN,
    LOSS
}
