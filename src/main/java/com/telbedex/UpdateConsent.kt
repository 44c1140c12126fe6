/*
 * Records whether the user confirmed or deferred an update; UpdateFlowPolicy allows a download
 * only for CONFIRMED.
 */
package com.telbedex

enum class UpdateConsent { CONFIRMED, DEFERRED }
