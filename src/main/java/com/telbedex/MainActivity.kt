/*
 * Hosts the Compose UI around a TimerViewModel and connects it to an offline voice engine for
 * push-to-talk, continuous voice listening and a network relay audio source, plus an in-app update
 * check and install flow. UI callbacks from SpikeApp call this activity's methods, which check the
 * microphone permission and model readiness, then drive PttSession or OfflineVoiceEngine and
 * report back through the view model. Relay work and update work each run on their own
 * single-thread executor, and results come back through runOnUiThread so Compose state is only
 * written on the main thread. A generation counter lets stale relay callbacks recognise themselves
 * and do nothing. onStart opens the foreground window in which voice and relay may run, and onStop
 * shuts both down.
 */
package com.telbedex

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import java.util.concurrent.Executors
import java.util.concurrent.ThreadLocalRandom

class MainActivity : ComponentActivity() {
    /**
     * Built in onCreate on the alarm stream at volume 75, and released and set to null in
     * onDestroy.
     */
    var tone: ToneGenerator? = null
    /**
     * Assigned inside setContent, so it stays null until the first composition; every method that
     * needs it returns early while it is null.
     */
    private var timerVm: TimerViewModel? = null
    /**
     * Rebuilt by remember only when the view model or the voice engine instance changes.
     */
    var pttSession: PttSession? = null
    var vibrator: Vibrator? = null
        private set
    lateinit var voiceEngine: OfflineVoiceEngine
        private set
    /**
     * Set by stopVoiceMode and cleared by onVoiceToggle; while it is true, startVoiceListening
     * refuses to start.
     */
    var voiceStoppedByUser = false
        private set
    /**
     * Compose state, so the LaunchedEffect keyed on it restarts when it flips; it is true only
     * between onStart and onStop.
     */
    var foregroundActive by mutableStateOf(false)
        private set
    /**
     * The same instance is handed to OfflineVoiceEngine in onCreate, so the relayMode and pairing
     * values set here are on that engine's factory.
     */
    private lateinit var relayFactory: RelayPcmAudioSourceFactory
    /**
     * A single thread, so startContinuous, cancel and close calls on the engine run one at a time,
     * in the order they were submitted.
     */
    private val relayExecutor = Executors.newSingleThreadExecutor()
    /**
     * Retries are posted here, so the retry runnables run on the main thread.
     */
    private val relayHandler = Handler(Looper.getMainLooper())
    private var relayConfig: RelayPairing? = null
    var relayEnabled = false
        private set
    /**
     * Incremented by startRelay and stopRelay; each attempt captures the current value, and
     * callbacks carrying an older value return without acting.
     */
    private var relayGeneration = 0
    /**
     * Reset to 0 when a relay starts and when a connection succeeds; scheduleRelayRetry uses it to
     * pick the backoff delay.
     */
    private var relayRetryAttempt = 0
    /**
     * The one pending retry; it is removed before a new one is posted and when the relay stops.
     */
    private var relayRetryRunnable: Runnable? = null
    private var relayStatus by mutableStateOf("Отключено")

    /**
     * Kept apart from relayExecutor, so update network calls never queue behind audio work.
     */
    private val updateExecutor = Executors.newSingleThreadExecutor()
    /**
     * Kept across the trip to the install-sources settings screen so the result callback can
     * resume the download.
     */
    private var pendingUpdateArtifact: UpdateArtifact? = null
    private var updateStatus by mutableStateOf("Проверить обновления")
    /**
     * Guards both checkForUpdate and downloadAndInstall, so only one update job runs at a time.
     */
    private var updateBusy by mutableStateOf(false)
    private var updateAvailable by mutableStateOf<UpdateManifest?>(null)
    private var updateDialogMessage by mutableStateOf<String?>(null)
    private lateinit var installSettingsLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because activity result launchers must be registered before the
        // activity is started. On return, the download resumes if installs are now allowed;
        // otherwise the pending artifact is dropped.
        installSettingsLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            val artifact = pendingUpdateArtifact
            if (artifact != null && packageManager.canRequestPackageInstalls()) {
                downloadAndInstall(artifact)
            } else if (artifact != null) {
                pendingUpdateArtifact = null
                updateStatus = "Разрешение на установку не предоставлено"
            }
        }
        // Both system bars get the same dark colour.
        window.statusBarColor = Color.rgb(16, 20, 22)
        window.navigationBarColor = Color.rgb(16, 20, 22)
        window.decorView.systemUiVisibility = 0
        vibrator = getSystemService(Vibrator::class.java)
        tone = ToneGenerator(AudioManager.STREAM_ALARM, 75)
        // Must be created before voiceEngine, which takes it as a constructor argument.
        relayFactory = RelayPcmAudioSourceFactory(this)
        voiceEngine = OfflineVoiceEngine(this, relayFactory)

        setContent {
            val vm: TimerViewModel = viewModel()
            timerVm = vm
            pttSession = remember(vm, voiceEngine) { PttSession(vm, voiceEngine) }
            val uiState = vm.state.collectAsState()
            // Restarts the language sync whenever the selected language changes.
            LaunchedEffect(uiState.value.settings.language) {
                syncLanguage(this@MainActivity, vm, uiState)
            }
            LaunchedEffect(
                uiState.value.settings.activationMode,
                uiState.value.phase
            ) {
                watchActivationMode(this@MainActivity, uiState)
            }

            // Any change in these six keys, foregroundActive among them, cancels and restarts
            // watchVoiceState.
            LaunchedEffect(
                uiState.value.settings.activationMode,
                uiState.value.settings.language,
                uiState.value.voiceStatus,
                foregroundActive,
                uiState.value.voiceListening,
                uiState.value.phase,
            ) {
                watchVoiceState(this@MainActivity, uiState)
            }
            LaunchedEffect(uiState.value.settings.aliases) { watchAliases(this@MainActivity, uiState) }
            SpikeApp(
                state = uiState.value,
                vm = vm,
                onMicDown = ::beginListening,
                onMicUp    = ::releaseCapture,
                onCancel   = {
                    when {
                        // In VOICE mode, cancel only resets the view model and leaves continuous
                        // listening running. Otherwise the PTT session cancels, or the engine and
                        // view model are reset directly if no session exists yet.
                        uiState.value.settings.activationMode == ActivationMode.VOICE ->
                            vm.reset()
                        else -> {
                            val session = pttSession
                            if (session != null) session.cancel() else {
                                voiceEngine.cancel()
                                vm.reset()
                            }
                        }
                    }
                },
                onVoiceToggle = { onVoiceToggle(vm) },
                onStopPtt   = ::stopVoiceMode,
                onStartVoice = ::startVoiceListening,
                foregroundActive = foregroundActive,
                relayStatus = relayStatus,
                onRelayConnect = { host, port, code, fingerprint ->
                    startRelay(host, port, code, fingerprint)
                },
                onRelayStop = ::stopRelay,
                updateStatus = updateStatus,
                updateBusy = updateBusy,
                updateAvailable = updateAvailable,
                onUpdateCheck = ::checkForUpdate,
                onUpdateConsent = { consent ->
                    if (UpdateFlowPolicy.mayDownload(consent)) {
                        // Consent goes through requestInstallUpdate, which may first route through
                        // the install-permission screen; a refusal just clears the offer.
                        updateAvailable?.let(::requestInstallUpdate)
                    } else {
                        updateAvailable = null
                    }
                },
                onUpdateDecline = { updateAvailable = null },
                updateDialogMessage = updateDialogMessage,
                onUpdateMessageDismiss = { updateDialogMessage = null },
            )
            LaunchedEffect(uiState.value.phase) { watchPhase(this@MainActivity, uiState) }
        }
        // A silent check at startup: with showResult false, an up-to-date result or a failure only
        // changes the status text and opens no dialog.
        checkForUpdate(showResult = false)
    }

    internal fun checkForUpdate(showResult: Boolean) {
        // Returns at once if a check or download is already running.
        if (updateBusy) return
        updateBusy = true
        updateStatus = "Проверка обновлений…"
        updateExecutor.execute {
            try {
                val manifest = UpdateService.fetchManifest()
                val installed = packageManager.getPackageInfo(packageName, 0)
                // longVersionCode exists from API 28; older devices fall back to the deprecated
                // int versionCode.
                val code =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.longVersionCode else @Suppress("DEPRECATION") installed.versionCode.toLong()
                // A non-null result is treated as the update to offer; null means the installed
                // build is current.
                val candidate = UpdateFlowPolicy.newerManifest(code, manifest)
                // Compose state is written back on the UI thread, and updateBusy is cleared on
                // both the success and failure paths.
                runOnUiThread {
                    updateBusy = false
                    updateStatus = if (candidate != null)
                        "Доступна версия ${manifest.version}"
                    else
                        "Установлена версия ${installed.versionName}"
                    if (candidate != null) {
                        updateAvailable = candidate
                    } else if (showResult) {
                        updateDialogMessage =
                            "Установлена последняя версия ${installed.versionName}."
                    }
                }
            } catch (error: Exception) {
                runOnUiThread {
                    updateBusy = false
                    updateStatus = "Проверка обновлений не удалась"
                    if (showResult) {
                        updateDialogMessage =
                            "Не удалось проверить обновление: ${error.message?.take(180) ?: "ошибка сети"}"
                    }
                }
            }
        }
    }

    private fun requestInstallUpdate(manifest: UpdateManifest) {
        // The offer is cleared first so the consent dialog does not show again while permission or
        // download is in progress.
        updateAvailable = null
        pendingUpdateArtifact = manifest.android
        // Without the install-unknown-apps permission, the user is sent to that settings page; the
        // launcher registered in onCreate resumes the download when they return.
        if (!packageManager.canRequestPackageInstalls()) {
            updateStatus = "Разреши установку из этого источника"
            installSettingsLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
            return
        }
        downloadAndInstall(manifest.android)
    }

    private fun downloadAndInstall(artifact: UpdateArtifact) {
        if (updateBusy) return
        updateBusy = true
        updateStatus = "Загружаю и проверяю APK…"
        updateExecutor.execute {
            try {
                // Runs on the update thread; any exception from the download lands in the outer
                // catch and cancels the install.
                val apk = UpdateService.download(this, artifact)
                runOnUiThread {
                    updateBusy = false
                    pendingUpdateArtifact = null
                    try {
                        // The authority must match a FileProvider declared as the package name
                        // plus ".fileprovider", or getUriForFile throws and the inner catch
                        // reports it.
                        val uri = FileProvider.getUriForFile(
                            this,
                            "$packageName.fileprovider",
                            apk
                        )
                        // ACTION_VIEW with the APK MIME type hands the file to the system
                        // installer, and the read grant lets that installer open the content URI.
                        startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(
                                    uri,
                                    "application/vnd.android.package-archive"
                                )
                                .addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                )
                        )
                        updateStatus = "SHA-256 совпал; открыт системный установщик"
                    } catch (error: Exception) {
                        updateStatus = "Не удалось открыть системный установщик"
                        updateDialogMessage =
                            error.message?.take(180)
                                ?: "Проверь, что на устройстве доступен установщик пакетов."
                    }
                }
            } catch (error: Exception) {
                runOnUiThread {
                    updateBusy = false
                    pendingUpdateArtifact = null
                    updateStatus = "Загрузка обновления не удалась"
                    updateDialogMessage =
                        "Установка отменена: ${error.message?.take(180) ?: "ошибка загрузки"}"
                }
            }
        }
    }

    /**
     * Starts a push-to-talk capture only when the view model exists, the microphone is granted and
     * the model for the current language is ready; each failed check shows a notice and returns.
     */
    internal fun beginListening() {
        val vm = timerVm ?: return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            vm.notice("Разреши микрофон, чтобы использовать PTT")
            return
        }
        val language = vm.state.value.settings.language
        // A non-null loading() picks the "still loading, try again" notice instead of "not ready".
        if (!voiceEngine.ready(language)) {
            vm.notice(
                if (voiceEngine.loading() != null) "Загружается локальная модель… попробуй снова через пару секунд"
                else "Модель ещё не готова"
            )
            return
        }
        pttSession?.begin(vm.state.value.settings.phrase)
    }
    internal fun releaseCapture() { pttSession?.release() }
    internal fun startVoiceListening() {
        val vm = timerVm ?: return
        // Returns if listening is already on, the app is in the background, the user pressed STOP,
        // or the mode is not VOICE.
        if (vm.state.value.voiceListening || !foregroundActive || voiceStoppedByUser ||
            vm.state.value.settings.activationMode != ActivationMode.VOICE
        ) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            vm.notice("Разреши микрофон для голосового режима")
            return
        }
        val settings = vm.state.value.settings
        if (!voiceEngine.ready(settings.language)) {
            vm.notice("Офлайн-модель ещё загружается")
            return
        }
        // Every alias phrase list is merged into one list without duplicates; for example, lists
        // [go, start] and [stop, go] give [go, start, stop].
        val commands = settings.aliases.values
            .flatten()
            .distinct()
        // A throw from startContinuous counts as not started. onFinished later marks listening off
        // and shows the error text.
        val started = try {
            voiceEngine.startContinuous(
                commands,
                onPhrase = { it?.let(vm::onVoiceText) },
                onStarted = { vm.setVoiceListening(true) },
                onFinished = { error ->
                    vm.setVoiceListening(false)
                    vm.notice("Поток распознавания прерван: $error")
                },
            )
        } catch (error: Throwable) {
            vm.notice(
                "Не удалось включить микрофон: ${error.message ?: "ошибка"}",
            )
            false
        }
        // Set from the start result on both paths, so a failed start leaves listening false even
        // if onStarted did not run.
        vm.setVoiceListening(started)
        if (started) vm.clearNotice()
    }
    internal fun stopVoiceListening() {
        // Returns only when the mode is not VOICE and nothing is listening; a listening state in
        // another mode, such as one set by a relay, is still cancelled.
        if (timerVm?.state?.value?.settings?.activationMode != ActivationMode.VOICE &&
            timerVm?.state?.value?.voiceListening != true
        ) return
        voiceEngine.cancel()
        timerVm?.setVoiceListening(false)
    }
    private fun onVoiceToggle(vm: TimerViewModel) {
        // Choosing VOICE clears an earlier STOP, so startVoiceListening can run again.
        voiceStoppedByUser = false
        vm.updateSettings { it.copy(activationMode = ActivationMode.VOICE) }
    }
    internal fun stopVoiceMode() {
        // The flag is set before stopping so that any state-driven call to startVoiceListening
        // refuses to restart.
        voiceStoppedByUser = true
        stopVoiceListening()
        timerVm?.updateSettings { it.copy(activationMode = ActivationMode.PTT) }
    }

    private fun startRelay(host: String, port: Int, code: String, fingerprint: String) {
        // A relay starts only in the foreground, with the model ready and no relay already
        // enabled.
        if (!foregroundActive) return
        val vm = timerVm ?: return
        if (!voiceEngine.ready(vm.state.value.settings.language)) {
            relayStatus = "Сначала дождись офлайн-модели"
            return
        }
        if (relayEnabled) {
            relayStatus = "Релей уже запущен; нажми STOP перед новой парой"
            return
        }
        // Local listening and any PTT capture are stopped first, so the engine is free for the
        // relay stream.
        stopVoiceListening()
        pttSession?.cancel()
        val pairing = RelayPairing(host.trim(), port, code.trim(), fingerprint.trim())
        // The new generation makes callbacks from any earlier relay no-ops.
        relayGeneration += 1
        val generation = relayGeneration
        relayEnabled = true
        relayConfig = pairing
        relayRetryAttempt = 0
        // Set before connectRelayAttempt calls startContinuous.
        relayFactory.relayMode = true
        relayFactory.pairing = pairing
        relayStatus = "Подключение…"
        connectRelayAttempt(generation)
    }

    private fun connectRelayAttempt(generation: Int) {
        // Checked here on the UI thread and checked again on the executor, since stopRelay may run
        // while the task waits in the queue.
        if (!relayEnabled || generation != relayGeneration || !foregroundActive) return
        val vm = timerVm ?: return
        val pairing = relayConfig ?: return
        relayExecutor.execute {
            if (!relayEnabled || generation != relayGeneration) return@execute
            try {
                // Reads the current aliases on the relay thread, with the same merge as
                // startVoiceListening.
                val phrases = vm.state.value.settings.aliases.values
                    .flatten()
                    .distinct()
                val started = voiceEngine.startContinuous(
                    phrases,
                    onPhrase = { it?.let(vm::onVoiceText) },
                    onStarted = { vm.setVoiceListening(true) },
                    onFinished = { error ->
                        handleRelayFailure(generation, pairing, error)
                    },
                )
                runOnUiThread {
                    // Drops results from a relay that has since been stopped or replaced.
                    if (!relayEnabled || generation != relayGeneration) return@runOnUiThread
                    if (started) {
                        relayRetryAttempt = 0
                        relayStatus = RELAY_CONNECTED
                    } else {
                        // A false start is retried with a "busy" reason instead of being treated
                        // as fatal.
                        scheduleRelayRetry(generation, pairing, "Приём аудио занят")
                    }
                }
            } catch (error: Exception) {
                // The exception is turned into user text on the worker; only the failure handling
                // runs on the UI thread.
                val message = relayConnectError(error)
                runOnUiThread {
                    handleRelayFailure(generation, pairing, message)
                }
            }
        }
    }

    private fun handleRelayFailure(
        generation: Int,
        pairing: RelayPairing,
        error: String,
    ) {
        if (!relayEnabled || generation != relayGeneration) return
        // A case-insensitive match on rejected, expired or stopped ends the relay with no retry.
        val fatalAuth = error.contains("rejected", true) ||
            error.contains("expired", true) ||
            error.contains("stopped", true)
        if (fatalAuth) {
            endRelayRetry(
                generation,
                "Пара отклонена или остановлена. Создай новую пару на ПК",
            )
            return
        }
        // Pairings with protocol version 1 are never retried; the message says the pair is
        // single-use.
        if (pairing.protocolVersion == 1) {
            endRelayRetry(
                generation,
                "Связь прервана. Старый companion использует одноразовую пару — обнови его или создай новую",
            )
            return
        }
        scheduleRelayRetry(generation, pairing, error)
    }

    private fun scheduleRelayRetry(
        generation: Int,
        pairing: RelayPairing,
        reason: String,
    ) {
        if (!relayEnabled || generation != relayGeneration) return
        // Attempt 1 waits 1000 ms plus 0–249 ms of jitter, and attempt 3 waits 4000 ms plus 0–999
        // ms. From attempt 6 on, the exponent stays at 5, so 32000 ms is capped to 30000 ms plus
        // up to 7499 ms. nextLong excludes its upper bound.
        relayRetryAttempt += 1
        // Exponential backoff capped at 30 s, plus up to 25% random jitter.
        val exponent = (relayRetryAttempt - 1).coerceAtMost(5)
        val base = (1_000L shl exponent).coerceAtMost(30_000L)
        val delay = base +
            ThreadLocalRandom.current().nextLong(0, maxOf(1L, base / 4))
        // Rounds the delay up to whole seconds, so 1249 ms shows as 2.
        relayStatus = "Переподключение через ${((delay + 999) / 1_000).toInt()}с · $reason"
        // Any earlier pending retry is removed so only one retry is ever queued.
        relayRetryRunnable?.let(relayHandler::removeCallbacks)
        val retry = Runnable {
            // Conditions are checked again when the retry fires, because the relay may have
            // stopped or the app may have left the foreground during the wait.
            if (!relayEnabled || generation != relayGeneration || !foregroundActive) return@Runnable
            relayStatus = "Переподключение…"
            connectRelayAttempt(generation)
        }
        relayRetryRunnable = retry
        relayHandler.postDelayed(retry, delay)
    }

    private fun endRelayRetry(generation: Int, message: String) {
        // Acts only for the current generation. It disables the relay and clears the pairing at
        // once, but leaves the generation unchanged.
        if (generation != relayGeneration) return
        relayEnabled = false
        relayConfig = null
        relayFactory.pairing = null
        relayStatus = message
        // The cancel queues behind any attempt still on the relay thread. relayMode is cleared
        // only if no new relay has started in the meantime.
        relayExecutor.execute {
            voiceEngine.cancel()
            runOnUiThread {
                if (generation == relayGeneration && !relayEnabled) {
                    relayFactory.relayMode = false
                }
            }
        }
    }

    private fun relayConnectError(error: Throwable): String {
        // Walks the exception and its causes until a null cause, so a wrapped TLS or socket error
        // is still recognised.
        val chain = generateSequence(error) { it.cause }.toList()
        // The checks run in priority order: certificate or fingerprint problems first, then a
        // rejected code, timeout, refused connection and an old companion. The joined messages, or
        // a default text, are the fallback.
        if (chain.any { it is CertificateException || it.message?.contains("fingerprint", true) == true }) {
            return "TLS fingerprint не совпал — отсканируй QR с экрана своего ПК или сверь pin вручную"
        }
        val text = chain.joinToString(" ") { it.message.orEmpty() }
        if (text.contains("Pairing code rejected", true)) {
            return "Код неверен, истёк или уже использован — создай новую пару на ПК"
        }
        if (chain.any { it is SocketTimeoutException }) {
            return "Таймаут: проверь активную пару, одну Private Wi‑Fi сеть и Firewall Private-разрешение на ПК"
        }
        if (chain.any { it is ConnectException }) {
            return "ПК недоступен по этому IP:port — проверь адрес, активный listener и Private Firewall"
        }
        if (text.contains("Unrecognized pairing response")) {
            return "Версия companion устарела — обнови Windows companion"
        }
        return text.ifBlank { "подключение не удалось" }
    }

    internal fun stopRelay() {
        // Bumping the generation turns every in-flight attempt, retry and callback into a no-op
        // before the engine is cancelled.
        relayGeneration += 1
        val generation = relayGeneration
        relayEnabled = false
        relayConfig = null
        relayRetryRunnable?.let(relayHandler::removeCallbacks)
        relayRetryRunnable = null
        relayFactory.pairing = null
        relayStatus = "Отключено"
        relayExecutor.execute {
            voiceEngine.cancel()
            runOnUiThread {
                if (generation == relayGeneration && !relayEnabled) {
                    relayFactory.relayMode = false
                }
            }
        }
    }
    /**
     * Opens the foreground window that voice listening and relay connections check before they
     * start.
     */
    override fun onStart() {
        super.onStart()
        foregroundActive = true
    }
    override fun onStop() {
        // The flag is cleared first so that retries and starts triggered during teardown refuse,
        // then listening, the relay and PTT are stopped.
        foregroundActive = false
        stopVoiceListening()
        stopRelay()
        pttSession?.stopForBackground()
        super.onStop()
    }
    override fun onDestroy() {
        // close is queued behind any relay work still pending; shutdown lets queued tasks finish,
        // while shutdownNow stops update jobs and interrupts any running one.
        relayExecutor.execute {
            voiceEngine.close()
        }
        relayExecutor.shutdown()
        updateExecutor.shutdownNow()
        tone?.release(); tone = null
        super.onDestroy()
    }

    companion object {
        /** The relay status while audio streams; the top bar shows the relay as connected then. */
        const val RELAY_CONNECTED = "Подключено — звук передаётся"
    }
}
