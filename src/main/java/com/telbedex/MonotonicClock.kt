/*
 * Single-method time source, implemented by ElapsedRealtimeClock with milliseconds since boot.
 */
package com.telbedex

interface MonotonicClock { fun now(): Long }
