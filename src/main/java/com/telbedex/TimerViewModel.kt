/*
 * Runs a countdown timer and a round-by-round match tracker, and publishes both through one
 * StateFlow of TimerUiState. Voice text, speech recognition results and button presses all lead to
 * command methods. These check the match's round state, ask MatchLogic for the next MatchState and
 * commit it through updateMatch, which changes memory at once and then persists in the background.
 * Two collectors started in init feed stored settings and stored match data back in, and match
 * emissions are dropped while any write is still pending. One timerJob ticks the countdown against
 * a deadline on the elapsed-realtime clock, and each path that restarts or stops the timer cancels
 * that job first.
 */
package com.telbedex

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TimerViewModel(app: Application) : AndroidViewModel(app), PttSessionState {
    private val store = SettingsStore(app)
    private val mutable = MutableStateFlow(TimerUiState())
    val state: StateFlow<TimerUiState> = mutable.asStateFlow()
    // While local match writes are pending, stored match emissions are ignored so they don't overwrite newer state.
    private val matchWritesInFlight = AtomicInteger(0)
    /**
     * The single running countdown coroutine. Paths that stop the timer cancel it and set it to
     * null, so a later ?.cancel() does nothing.
     */
    private var timerJob: Job? = null
    /**
     * Clears the "didn't hear" notice 1.8 s after a failed recognition. start and reset cancel it
     * so it cannot wipe a newer notice.
     */
    private var flashJob: Job? = null
    /**
     * Zero-point of the countdown on the SystemClock.elapsedRealtime clock, as produced by
     * TimerLogic.deadline. It is zeroed by reset, startMatch, NEW_MATCH confirmation and a failed
     * recognition.
     */
    private var deadline = 0L

    /**
     * Setting phase also clears notice, so any message must be set after assigning phase, as
     * activateSpike does.
     */
    override var phase: Phase
        get() = state.value.phase
        set(value) { mutable.update { it.copy(phase = value, notice = null) } }

    override fun notice(message: String) { mutable.update { it.copy(notice = message) } }
    override fun clearNotice() { mutable.update { it.copy(notice = null) } }
    fun setVoiceStatus(status: String) { mutable.update { it.copy(voiceStatus = status) } }

    init {
        viewModelScope.launch {
            // duration always follows the saved value, but seconds does so only while IDLE, so a
            // settings change never jumps a countdown that is already on screen.
            store.settings.collect { saved -> mutable.update { it.copy(settings = saved, duration = saved.duration, seconds = if (it.phase == Phase.IDLE) saved.duration else it.seconds) } }
        }
        viewModelScope.launch {
            store.match.collect { saved ->
                if (matchWritesInFlight.get() == 0) mutable.update { it.copy(match = saved.state, matchEnabled = saved.enabled) }
            }
        }
    }

    /**
     * Writes in the background; the new settings reach state only when the settings collector
     * emits them.
     */
    fun updateSettings(change: (TimerSettings) -> TimerSettings) {
        viewModelScope.launch { store.update(change) }
    }

    // Saves the settings dialog's edited copy; the store carries a new phrase into untouched aliases.
    fun saveSettings(settings: TimerSettings) = updateSettings { settings }

    fun setVoiceListening(listening: Boolean) = mutable.update { it.copy(voiceListening = listening) }

    /**
     * The gates run in order. A pending confirmation accepts only "cancel". A round in
     * AWAITING_RESULT accepts only win, loss, cancel or reset; for example "spike" then only sets
     * a notice and returns. Text blocked by a pending confirmation is not stored in lastText.
     */
    fun onVoiceText(text: String) {
        val before = mutable.value
        val command = VoiceAliases.match(text, before.settings.aliases)
        if (before.matchConfirmation != MatchConfirmation.NONE) {
            if (command == "cancel") {
                confirmMatchAction(false)
                mutable.update { it.copy(lastText = text) }
            } else notice("Сначала подтверди или отмени ожидающее действие")
            return
        }
        val gated = before.match.roundState == RoundState.AWAITING_RESULT &&
            command !in setOf("win", "loss", "cancel", "reset")
        if (gated) {
            mutable.update { it.copy(lastText = text, notice = "Сначала запиши или отмени результат текущего раунда") }
            return
        }
        mutable.update { it.copy(lastText = text) }
        // This snapshot already includes lastText and is what the start_match branch reads.
        val current = mutable.value
        when {
            command == "attack" -> setMatchSide(TeamSide.ATTACK)
            command == "defense" -> setMatchSide(TeamSide.DEFENSE)
            // "set_round_7" parses to 7 and calls setStartingRound(7). "set_round_x" parses to
            // null and falls through the elvis to the notice.
            command != null && command.startsWith("set_round_") -> command.removePrefix("set_round_").toIntOrNull()?.let(::setStartingRound)
                ?: notice("Недопустимый номер раунда")
            command == "start_round" -> startRound()
            command == "pistol_round" -> startPistolRound()
            command == "spike" -> activateSpike()
            command == "cancel" -> cancelCurrentAction()
            command == "win" -> recordOutcome(RoundOutcome.WIN)
            command == "loss" -> recordOutcome(RoundOutcome.LOSS)
            command == "reset" -> mutable.update { it.copy(matchConfirmation = MatchConfirmation.RESET_MATCH, notice = "Очистить историю матча и раундов?") }
            command == "start_match" -> {
                // The match counts as used if any result exists, a round is under way, or
                // currentRound has moved past startingRound (for example starting 1, current 3). A
                // match that is off or unused starts at once; otherwise the user must confirm
                // first.
                val hasHistory = current.match.results.isNotEmpty() ||
                    current.match.roundState != RoundState.READY ||
                    current.match.currentRound != current.match.startingRound
                if (!current.matchEnabled || !hasHistory) {
                    startMatch(current.match.side, current.match.startingRound, current.match.overtimeEnabled, current.match.pistolRoundLabel)
                } else {
                    mutable.update {
                        it.copy(matchConfirmation = MatchConfirmation.NEW_MATCH, notice = "Начать новый матч? Текущие записи будут удалены")
                    }
                }
            }
            command == "overtime_on" -> setOvertime(true)
            command == "overtime_off" -> setOvertime(false)
            else -> notice("Команда не распознана или не настроена")
        }
    }

    fun setMatchSide(side: TeamSide) {
        val state = mutable.value
        if (state.match.roundState != RoundState.READY) {
            notice("Стороны можно менять только перед началом нового раунда")
            return
        }
        updateMatch(state.matchEnabled, state.match.copy(side = side))
        clearNotice()
    }

    fun setStartingRound(round: Int) {
        val state = mutable.value
        if (state.match.roundState != RoundState.READY || state.match.results.isNotEmpty()) {
            notice("Начальный раунд можно изменить только до начала матча")
            return
        }
        // Out-of-range input is clamped rather than refused: 0 becomes 1 and 30 becomes 24.
        // currentRound moves with startingRound.
        val clamped = round.coerceIn(1, 24)
        updateMatch(state.matchEnabled, state.match.copy(startingRound = clamped, currentRound = clamped))
        clearNotice()
    }

    fun setOvertime(enabled: Boolean) {
        val state = mutable.value
        if (state.match.roundState != RoundState.READY) {
            notice("Overtime можно изменить только до начала раунда")
            return
        }
        updateMatch(state.matchEnabled, state.match.copy(overtimeEnabled = enabled))
        clearNotice()
    }

    /**
     * The pending action is read before it is cleared, and clearing happens even when the user
     * declines. NEW_MATCH rebuilds the match from the current side, starting round, overtime and
     * pistol label.
     */
    fun confirmMatchAction(confirmed: Boolean) {
        val action = mutable.value.matchConfirmation
        mutable.update { it.copy(matchConfirmation = MatchConfirmation.NONE) }
        if (!confirmed) { clearNotice(); return }
        when (action) {
            MatchConfirmation.NEW_MATCH -> {
                val settings = mutable.value.match
                timerJob?.cancel()
                timerJob = null
                deadline = 0L
                mutable.update { it.copy(phase = Phase.IDLE, seconds = it.duration) }
                startMatch(settings.side, settings.startingRound, settings.overtimeEnabled, settings.pistolRoundLabel)
            }
            MatchConfirmation.RESET_MATCH -> {
                timerJob?.cancel()
                timerJob = null
                // matchEnabled is written false before reset() runs, so reset skips its own
                // cancelSpike branch.
                updateMatch(false, MatchLogic.reset(mutable.value.match))
                reset()
            }
            MatchConfirmation.NONE -> Unit
        }
    }

    fun requestNewMatch() = mutable.update {
        it.copy(matchConfirmation = MatchConfirmation.NEW_MATCH, notice = "Начать новый матч? Текущая история будет очищена")
    }

    fun requestMatchReset() = mutable.update {
        it.copy(matchConfirmation = MatchConfirmation.RESET_MATCH, notice = "Сбросить матч и всю его историю?")
    }

    /**
     * Stops any countdown, returns to IDLE with a full duration, and stores a fresh match with
     * matchEnabled true.
     */
    fun startMatch(side: TeamSide, startingRound: Int, overtime: Boolean, pistolLabel: Boolean = false) {
        timerJob?.cancel()
        timerJob = null
        deadline = 0L
        mutable.update { it.copy(phase = Phase.IDLE, seconds = it.duration) }
        updateMatch(true, MatchLogic.newMatch(side, startingRound, overtime, pistolLabel))
    }

    fun startPistolRound() {
        val state = mutable.value
        if (!state.matchEnabled) { notice("Сначала настрой и начни матч"); return }
        if (state.match.roundState != RoundState.READY) { notice("Сначала разреши текущий раунд"); return }
        // The pistol label is added only on the very first round of a fresh match that is not yet
        // labelled; otherwise the same instance is kept.
        val preparedMatch = if (
            state.match.results.isEmpty() &&
            state.match.currentRound == state.match.startingRound &&
            !state.match.pistolRoundLabel
        ) state.match.copy(pistolRoundLabel = true) else state.match
        // Reference inequality holds only when a labelled copy was made, so an unchanged match is
        // not written again.
        if (preparedMatch !== state.match) updateMatch(true, preparedMatch)
        startRound()
    }

    fun startRound() {
        val state = mutable.value
        if (!state.matchEnabled) { notice("Сначала настрой и начни матч"); return }
        val next = MatchLogic.startRound(state.match)
        // MatchLogic returns an equal state when the step is not allowed, so equality means
        // refusal. The same test is used in activateSpike and recordOutcome.
        if (next == state.match) {
            notice("Сначала запишите результат текущего раунда или завершите его")
            return
        }
        updateMatch(true, next)
        clearNotice()
    }

    /**
     * With a match active, the round must first move to the spike state. Without a match, this
     * just starts the countdown.
     */
    fun activateSpike() {
        val state = mutable.value
        if (state.matchEnabled) {
            val next = MatchLogic.startSpike(state.match)
            if (next == state.match) {
                if (state.phase == Phase.LISTENING || state.phase == Phase.RECOGNIZING) {
                    // A refused spike command during speech capture puts phase back to RUNNING if
                    // a spike countdown already exists, else to IDLE. The notice follows because
                    // the phase setter clears it.
                    phase = if (state.match.roundState == RoundState.SPIKE_TIMER) Phase.RUNNING else Phase.IDLE
                }
                notice("Сначала начните раунд и обработайте ожидающий результат")
                return
            }
            updateMatch(true, next)
        }
        start()
    }

    private fun cancelCurrentAction() {
        val state = mutable.value
        when (state.match.roundState) {
            RoundState.SPIKE_TIMER -> {
                timerJob?.cancel()
                timerJob = null
                mutable.update { it.copy(phase = Phase.IDLE, seconds = it.duration) }
                updateMatch(true, MatchLogic.cancelSpike(state.match))
            }
            RoundState.AWAITING_RESULT -> {
                // Undoes the end of the spike, going back to an active round without recording a
                // result.
                updateMatch(true, state.match.copy(roundState = RoundState.ROUND_ACTIVE))
                clearNotice()
            }
            else -> notice("Нет действия с раундом, которое можно отменить")
        }
    }

    fun finishSpikeManually() {
        val state = mutable.value
        // Acts only on a match spike countdown that is actually running; any other call is a
        // silent no-op.
        if (!state.matchEnabled || state.match.roundState != RoundState.SPIKE_TIMER || state.phase != Phase.RUNNING) return
        timerJob?.cancel()
        timerJob = null
        mutable.update {
            // seconds keeps the remaining value, so the display freezes where the spike was
            // stopped.
            it.copy(phase = Phase.IDLE, seconds = it.seconds, notice = "Раунд завершён: выберите победителя")
        }
        updateMatch(true, MatchLogic.spikeFinished(state.match))
    }

    fun recordOutcome(outcome: RoundOutcome) {
        val state = mutable.value
        val next = MatchLogic.record(state.match, outcome)
        if (next == state.match) { notice("Нет результата раунда, ожидающего подтверждения"); return }
        timerJob?.cancel()
        timerJob = null
        mutable.update {
            it.copy(phase = Phase.IDLE, seconds = it.duration, notice = null)
        }
        updateMatch(true, next)
    }

    /**
     * The in-memory state changes first. The counter is raised before the save launches, so the
     * match collector ignores the echo of this write. With two quick writes the counter reaches 2,
     * and stored emissions are skipped until both finish. The finally block lowers the counter
     * even when saving fails.
     */
    private fun updateMatch(enabled: Boolean, value: MatchState) {
        mutable.update { it.copy(match = value, matchEnabled = enabled) }
        matchWritesInFlight.incrementAndGet()
        viewModelScope.launch {
            try { store.saveMatch(SavedMatch(enabled, value)) }
            catch (_: Exception) { notice("Не удалось сохранить матч локально") }
            finally { matchWritesInFlight.decrementAndGet() }
        }
    }

    /**
     * A phrase mismatch during a spike countdown keeps the countdown going and returns to RUNNING.
     * Any other mismatch stops the timer and shows a short-lived notice. A match goes through
     * activateSpike.
     */
    override fun recognized(text: String?) {
        val state = mutable.value
        if (!TimerLogic.matches(text, state.settings.phrase)) {
            if (state.matchEnabled && state.match.roundState == RoundState.SPIKE_TIMER) {
                mutable.update { it.copy(phase = Phase.RUNNING, notice = "Команда не распознана; отсчёт продолжается") }
                return
            }
            timerJob?.cancel()
            timerJob = null
            deadline = 0L
            mutable.update { it.copy(phase = Phase.IDLE, seconds = it.duration, notice = "Не расслышал, попробуй ещё") }
            flashJob?.cancel(); flashJob = viewModelScope.launch { delay(1800); clearNotice() }
            return
        }
        activateSpike()
    }

    /**
     * Each tick recomputes remaining from the fixed deadline and the current clock, not from a
     * tick count, so slow 100 ms delays cannot make the countdown drift. The loop ends when
     * remaining reaches 0.
     */
    fun start() {
        timerJob?.cancel(); flashJob?.cancel()
        deadline = TimerLogic.deadline(SystemClock.elapsedRealtime(), state.value.duration)
        mutable.update { it.copy(phase = Phase.RUNNING, seconds = it.duration, notice = null) }
        timerJob = viewModelScope.launch {
            while (true) {
                val remaining = TimerLogic.remaining(deadline, SystemClock.elapsedRealtime())
                mutable.update { it.copy(seconds = remaining) }
                if (remaining == 0) break
                delay(100)
            }
            mutable.update { it.copy(phase = Phase.EXPLOSION) }
            // When a match spike runs out, the round moves to awaiting a result. Otherwise the
            // EXPLOSION phase stays for 2 s and is reset only if nothing has changed the phase
            // since.
            if (mutable.value.matchEnabled && mutable.value.match.roundState == RoundState.SPIKE_TIMER) {
                updateMatch(true, MatchLogic.spikeFinished(mutable.value.match))
                mutable.update { it.copy(notice = "Раунд завершён: выберите победителя") }
            } else { delay(2000); if (mutable.value.phase == Phase.EXPLOSION) reset() }
        }
    }

    /**
     * With a match active the button means spike; without one it starts the plain timer only from
     * IDLE.
     */
    fun startFromButton() {
        if (mutable.value.matchEnabled) { activateSpike(); return }
        if (mutable.value.phase == Phase.IDLE) start()
        else notice("Таймер уже запущен; для сброса используй отдельную кнопку ↺")
    }

    fun startContinuousButton() = startRound()

    /**
     * Stops both jobs, and if a match spike countdown was running, writes the match back without
     * the spike before returning to IDLE.
     */
    override fun reset() {
        timerJob?.cancel(); flashJob?.cancel(); deadline = 0L
        val current = mutable.value
        if (current.matchEnabled && current.match.roundState == RoundState.SPIKE_TIMER) {
            updateMatch(true, MatchLogic.cancelSpike(current.match))
        }
        mutable.update { it.copy(phase = Phase.IDLE, seconds = it.duration, notice = null) }
    }
}
