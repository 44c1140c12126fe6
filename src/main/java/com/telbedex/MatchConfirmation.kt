/*
 * Three confirmation kinds: NONE, NEW_MATCH and RESET_MATCH.
 */
package com.telbedex

enum class MatchConfirmation { NONE, NEW_MATCH, RESET_MATCH }
