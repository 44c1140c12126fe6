/*
 * Declares five named phases whose declaration order fixes their ordinals.
 */
package com.telbedex

enum class Phase { IDLE, LISTENING, RECOGNIZING, RUNNING, EXPLOSION }
