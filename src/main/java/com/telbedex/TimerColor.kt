/*
 * Lists three timer colors; TimerLogic.color maps remaining seconds onto them.
 */
package com.telbedex

enum class TimerColor {
    GREEN,
    YELLOW,
    RED
}
