/*
 * Draws the match screen from TimerUiState and turns every button into one call on TimerViewModel;
 * the panel keeps no match data of its own except a draft pistol-label flag. The header, score and
 * results read state.match on each recomposition, so a change the view model makes shows on the
 * next frame. The pistol-label toggle stays local until Start match hands it over, together with
 * the side, starting round and overtime already held in the match.
 */
package com.telbedex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Match setup, round controls, the score and the results; refusals show as the view model's notices. */
@Composable
fun MatchPanel(state: TimerUiState, vm: TimerViewModel) {
    val match = state.match
    // Seeded once from the match and never re-read; toggling it changes only this draft, which
    // reaches the view model only through Start match, while the results below keep reading
    // match.pistolRoundLabel.
    var pistolLabel by remember { mutableStateOf(match.pistolRoundLabel) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text(
            if (state.matchEnabled) "Round ${match.currentRound} · ${match.roundState} · ${match.side}" else "No match",
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        )
        Text("${match.wins} : ${match.losses}", color = Yellow, fontSize = 40.sp, fontWeight = FontWeight.Black)
        // The spike countdown shows only while it runs or has exploded; in the other phases the
        // line is left out.
        if (state.phase == Phase.RUNNING || state.phase == Phase.EXPLOSION) {
            Text("Spike ${state.seconds}", color = Red, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chosen side shows in brackets and the others by their plain names; tapping any
            // of them sets the side in the view model.
            TeamSide.entries.forEach { side ->
                Action(if (match.side == side) "[$side]" else side.name) { vm.setMatchSide(side) }
            }
            // Sends the starting round minus one or plus one; this panel applies no bound of its
            // own.
            Action("Round -") { vm.setStartingRound(match.startingRound - 1) }
            Text("Start ${match.startingRound}", color = Color.White)
            Action("Round +") { vm.setStartingRound(match.startingRound + 1) }
        }
        Row {
            Action(if (match.overtimeEnabled) "Overtime on" else "Overtime off") { vm.setOvertime(!match.overtimeEnabled) }
            Action(if (pistolLabel) "Pistol label on" else "Pistol label off") { pistolLabel = !pistolLabel }
        }
        Row {
            if (state.matchEnabled) Action("New match") { vm.requestNewMatch() }
            else Action("Start match") { vm.startMatch(match.side, match.startingRound, match.overtimeEnabled, pistolLabel) }
            Action("Reset match") { vm.requestMatchReset() }
        }
        Row {
            Action("Start round") { vm.startContinuousButton() }
            Action("Pistol round") { vm.startPistolRound() }
            Action("Spike") { vm.activateSpike() }
            Action("Finish") { vm.finishSpikeManually() }
        }
        Row {
            Action("WIN") { vm.recordOutcome(RoundOutcome.WIN) }
            Action("LOSS") { vm.recordOutcome(RoundOutcome.LOSS) }
        }
        match.results.forEach {
            // A result is tagged as pistol when the match flag is on and its round equals the
            // starting round, so a start of 13 tags round 13 only; wins show green and every other
            // outcome red.
            val pistol = if (match.pistolRoundLabel && it.round == match.startingRound) " · pistol" else ""
            Text("Round ${it.round} · ${it.side} · ${it.outcome}$pistol", color = if (it.outcome == RoundOutcome.WIN) Green else Red)
        }
    }
}

@Composable
private fun Action(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label, color = Yellow, fontWeight = FontWeight.Bold) }
}
