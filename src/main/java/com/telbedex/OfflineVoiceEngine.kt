/*
 * Runs offline Vosk speech recognition restricted to a grammar of given phrases, reading PCM audio
 * from a pluggable source. load builds one model per language on a single-thread executor and
 * installs it on the main thread only if that request is still current. startCapture opens a
 * source, builds a grammar-limited Recognizer and starts a capture thread that feeds audio and
 * posts recognized phrases to the main thread. stop ends a session on the executor and delivers
 * the final text, while cancel tears the session down on the calling thread. State is shared under
 * lock and volatile fields, and one session must end before another start or load succeeds.
 */
package com.telbedex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.StorageService

class OfflineVoiceEngine(
    context: Context,
    audioSourceFactory: PcmAudioSourceFactory? = null,
) : PttVoicePipeline {
    /**
     * The application context serves the storage sync, the permission check and the default source
     * factory.
     */
    private val app = context.applicationContext
    private val audioSourceFactory = audioSourceFactory ?: AudioRecordPcmAudioSourceFactory(app)
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs loads, stop cleanup and close's model release in submission order, so the
     * release in close runs after any queued load.
     */
    private val loader = Executors.newSingleThreadExecutor()
    private val lock = Any()

    @Volatile private var model: Model? = null
    @Volatile private var modelLanguage: String? = null
    @Volatile private var loadingLanguage: String? = null
    @Volatile private var recorder: PcmAudioSource? = null
    @Volatile private var captureThread: Thread? = null
    /**
     * Not volatile: every read and write of this field happens under lock.
     */
    private var recognizer: Recognizer? = null
    @Volatile private var capturing = false
    @Volatile private var continuousListener: ((String?) -> Unit)? = null
    /**
     * Together with lastContinuousAt, this suppresses the same phrase repeating within 1.2 s.
     */
    @Volatile private var lastContinuousText: String? = null
    @Volatile private var lastContinuousAt = 0L

    /**
     * True only for the exact string last loaded, so ready("de") needs load("de") even though that
     * loads the ru folder.
     */
    fun ready(language: String) = model != null && modelLanguage == language
    fun loading(): String? = loadingLanguage

    fun load(language: String, callback: (Result<Unit>) -> Unit) {
        if (ready(language)) return callback(Result.success(Unit))
        // A second request for a language already loading returns without invoking its callback;
        // only the first caller hears back.
        if (loadingLanguage == language) return
        synchronized(lock) {
            // The current model is closed just below, and an active recognizer was built from it.
            if (capturing) return callback(Result.failure(IllegalStateException("Распознавание занято")))
            // Marks this request current; a later load or close overwrites it, which makes this
            // one stale.
            loadingLanguage = language
            model?.close()
            model = null
            modelLanguage = null
        }
        loader.execute {
            try {
                // Any language other than "en", for example "de", maps to the ru asset folder.
                val folder = if (language == "en") "en" else "ru"
                val loaded = Model(
                    StorageService.sync(app, "models/$folder", "spike_models")
                )
                main.post {
                    // The handover runs under lock; a stale load closes its freshly built model
                    // and never calls back.
                    val accepted = synchronized(lock) {
                        if (loadingLanguage == language) {
                            model = loaded
                            modelLanguage = language
                            loadingLanguage = null
                            true
                        } else {
                            false
                        }
                    }
                    if (accepted) {
                        callback(Result.success(Unit))
                    } else {
                        loaded.close()
                    }
                }
            } catch (exception: Exception) {
                main.post {
                    // Clears the flag only if still current, but reports the failure either way.
                    if (loadingLanguage == language) loadingLanguage = null
                    callback(Result.failure(exception))
                }
            }
        }
    }

    override fun start(phrase: String): Boolean =
        startCapture(listOf(phrase), null)

    override fun start(phrase: String, onCaptureError: (String) -> Unit): Boolean =
        startCapture(listOf(phrase), null, onCaptureError)

    fun startContinuous(
        phrases: List<String>,
        onPhrase: (String?) -> Unit,
        onStarted: () -> Unit = {},
        onFinished: (String) -> Unit = {},
    ): Boolean =
        startCapture(phrases, onPhrase, onFinished).also { if (it) onStarted() }

    private fun startCapture(
        phrases: List<String>,
        onPhrase: ((String?) -> Unit)?,
        onCaptureError: (String) -> Unit = {},
    ): Boolean {
        synchronized(lock) {
            // Only one session at a time: it returns false instead of throwing.
            if (capturing || recorder != null || recognizer != null) return false
            if (
                audioSourceFactory.requiresMicrophonePermission &&
                ContextCompat.checkSelfPermission(
                    app,
                    Manifest.permission.RECORD_AUDIO,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Failures other than a busy engine throw, so callers must handle
                // SecurityException and IOException.
                throw SecurityException("Доступ к микрофону не предоставлен")
            }
            val activeModel = model ?: throw IOException("Модель ещё не загружена")
            // 6400 bytes is 3200 16-bit samples, which is 0.2 s at 16 kHz.
            val preferredBufferBytes = 6400
            val source = audioSourceFactory.create(
                sampleRate = SAMPLE_RATE,
                requestedBufferBytes = preferredBufferBytes,
            )
            if (!source.initialized) {
                source.release()
                throw IOException("Не удалось открыть микрофон")
            }
            // Restricts recognition to the cleaned phrases plus the unknown-word token.
            val grammar = JSONArray().apply {
                // Keeps letters, digits and spaces, so " Fire, now! " becomes "Fire now" and
                // "Fire!" and "Fire" collapse to one entry; an empty list leaves only "[unk]".
                phrases
                    .map { phrase -> phrase.trim().replace(Regex("[^\\p{L}\\p{N} ]"), "").trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .forEach { put(it) }
                put("[unk]")
            }.toString()
            val localRecognizer = try {
                Recognizer(activeModel, SAMPLE_RATE.toFloat(), grammar)
            } catch (exception: Exception) {
                source.release()
                throw IOException("Не удалось создать распознаватель", exception)
            }
            // Published before start so that a failed start can roll these back under the same
            // lock.
            recorder = source
            capturing = true
            continuousListener = onPhrase
            lastContinuousText = null
            lastContinuousAt = 0L
            try {
                source.start()
            } catch (exception: Exception) {
                capturing = false
                recorder = null
                continuousListener = null
                localRecognizer.close()
                source.release()
                throw IOException("Не удалось начать захват микрофона", exception)
            }
            val thread = Thread {
                val buffer = ShortArray(preferredBufferBytes / 2)
                var captureError: String? = null
                try {
                    while (capturing) {
                        val read = source.read(buffer)
                        // A negative read ends the loop, and it counts as an error only if
                        // capturing was not cleared first.
                        if (read < 0) {
                            if (capturing) {
                                captureError = "Источник аудио завершил поток"
                            }
                            break
                        }
                        // A true return marks an utterance as finished, so result then holds its
                        // text.
                        if (read > 0 && localRecognizer.acceptWaveForm(buffer, read)) {
                            val text = runCatching {
                                JSONObject(localRecognizer.result).optString("text")
                            }.getOrDefault("")
                            val listener = continuousListener
                            val now = SystemClock.elapsedRealtime()
                            // The same phrase is reported again only after 1.2 s.
                            if (
                                listener != null &&
                                text.isNotBlank() &&
                                (text != lastContinuousText || now - lastContinuousAt > 1200L)
                            ) {
                                // Example: "go" at 1000 ms is reported, again at 2000 ms
                                // suppressed since 1000 ≤ 1200, and again at 2300 ms reported.
                                lastContinuousText = text
                                lastContinuousAt = now
                                // Rechecks capturing on the main thread so phrases posted just
                                // before stop or cancel are dropped.
                                main.post { if (capturing) listener(text) }
                            }
                        }
                    }
                } catch (exception: Exception) {
                    if (capturing) {
                        captureError = exception.message?.takeIf(String::isNotBlank)
                            ?: "Ошибка чтения аудио"
                    }
                }
                captureError?.let { message ->
                    synchronized(lock) {
                        // Clears state only if this thread's source is still active, then reuses
                        // stop for cleanup and passes the message to onCaptureError, discarding
                        // the final text.
                        if (recorder === source) {
                            capturing = false
                            continuousListener = null
                        }
                    }
                    stop { _ -> onCaptureError(message) }
                }
            }.apply { name = "SpikeOfflineASR" }
            // Assigned under lock before the thread starts, so stop and cancel always find the
            // thread and recognizer.
            captureThread = thread
            recognizer = localRecognizer
            thread.start()
        }
        return true
    }

    override fun stop(callback: (String?) -> Unit) {
        val activeRecorder: PcmAudioSource?
        val activeThread: Thread?
        val activeRecognizer: Recognizer?
        synchronized(lock) {
            if (!capturing && recorder == null && recognizer == null) {
                // With no session, the callback runs at once with null on the calling thread.
                return callback(null)
            }
            capturing = false
            activeRecorder = recorder
            activeThread = captureThread
            activeRecognizer = recognizer
            continuousListener = null
            // capturing is already false, so a read failure after this stop is not reported as an
            // error.
            runCatching { activeRecorder?.stop() }
        }
        loader.execute {
            // Waits up to 1.5 s for the loop to exit before taking the final result and closing
            // the recognizer.
            runCatching { activeThread?.join(1500) }
            val final = runCatching {
                activeRecognizer?.finalResult
                    ?.let { JSONObject(it).optString("text").takeIf(String::isNotBlank) }
            }.getOrNull()
            runCatching { activeRecognizer?.close() }
            runCatching { activeRecorder?.release() }
            synchronized(lock) {
                // Clears only fields that still belong to this session.
                if (recorder === activeRecorder) {
                    recorder = null
                    if (captureThread === activeThread) captureThread = null
                    if (this.recognizer === activeRecognizer) this.recognizer = null
                    lastContinuousText = null
                }
            }
            // The final text is always delivered on the main thread.
            main.post { callback(final) }
        }
    }

    override fun cancel() {
        val activeRecorder: PcmAudioSource?
        val activeThread: Thread?
        val activeRecognizer: Recognizer?
        synchronized(lock) {
            // A session that stop() has already taken over is released by stop alone.
            if (!capturing && recorder != null) return
            capturing = false
            continuousListener = null
            activeRecorder = recorder
            activeThread = captureThread
            activeRecognizer = recognizer
            runCatching { activeRecorder?.stop() }
        }
        // Skips the join when called from the capture thread, which would otherwise wait on
        // itself.
        if (activeThread !== Thread.currentThread()) {
            // Waits at most 1 s before closing the recognizer and releasing the source.
            runCatching { activeThread?.join(1000) }
        }
        runCatching { activeRecognizer?.close() }
        runCatching { activeRecorder?.release() }
        synchronized(lock) {
            if (recorder === activeRecorder) {
                recorder = null
                if (recognizer === activeRecognizer) recognizer = null
                if (captureThread === activeThread) captureThread = null
                lastContinuousText = null
            }
        }
    }

    fun close() {
        cancel()
        // A load still in progress now counts as stale and closes its own model. Queued behind
        // it, the model held until now is closed.
        loadingLanguage = null
        // Queued behind any running load so the model it installs is also closed.
        loader.execute {
            model?.close()
            model = null
        }
        // Queued work still runs, but later load or stop calls can no longer queue tasks.
        loader.shutdown()
    }

    companion object {
        /**
         * The same 16 kHz rate is given to the audio source and the recognizer.
         */
        private const val SAMPLE_RATE = 16_000
    }
}
