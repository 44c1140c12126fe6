/*
 * Defines two team sides, ATTACK and DEFENSE, as an enum.
 */
package com.telbedex

enum class TeamSide {
    ATTACK,
    DEFENSE
}
