/*
 * Phase and notice sink that PttSession reads and updates while capturing.
 */
package com.telbedex

interface PttSessionState {
    var phase: Phase

    fun notice(message: String)

    fun clearNotice()

    fun recognized(text: String?)

    fun reset()
}
