/*
 * Three activation modes, PTT, BUTTON and VOICE, with no behaviour of their own.
 */
package com.telbedex

enum class ActivationMode { PTT, BUTTON, VOICE }
