package com.telbedex

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.client.android.Intents
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.Shadows.shadowOf

/**
 * The host's part around the real MainActivity in Robolectric: builds and resumes it, performs a
 * user's actions (taps, holds, typing, speech into the microphone, permission answers, a scanned
 * QR text, time passing) and reads back the screen, the notice and started intents.
 */
class SpikeHost {
    private val roots = mutableListOf<ViewRootForTest>()
    private val microphone = ConcurrentLinkedQueue<Short>()
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    val state: TimerUiState get() = vm.state.value

    val vm: TimerViewModel get() = ViewModelProvider(activity)[TimerViewModel::class.java]

    fun start(): SpikeHost {
        // An earlier run in this process may still capture audio; its engine is closed first.
        previous?.controller?.let { runCatching { it.get().voiceEngine.close() } }
        previous = this
        ShadowChoreographer.setPaused(true)
        // One DataStore serves the whole process; a new start begins with nothing stored. The
        // main looper keeps running meanwhile, as an earlier write may still be finishing there.
        val clear = CoroutineScope(Dispatchers.IO).launch { RuntimeEnvironment.getApplication().dataStore.edit { it.clear() } }
        until(10_000) { clear.isCompleted }
        check(clear.isCompleted) { "The DataStore did not answer" }
        // Robolectric empties the main looper between runs in one process, which can leave
        // Compose's UI dispatchers marked as having a task or frame posted; unmark them.
        listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread).forEach { context ->
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { name ->
                AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
            }
        }
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Speech by the recognizer's rule: one UTF-16 unit per sample; nothing queued reads as no audio.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                var n = 0
                while (n < size) {
                    data[offset + n] = microphone.poll() ?: break
                    n++
                }
                if (n == 0) Thread.sleep(5)
                return n
            }
        })
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return awaitModel()
    }

    /** Lets the voice model finish loading, as a user waits for the app to get ready. */
    private fun awaitModel() = until(10_000) { activity.voiceEngine.loading() == null }.settle(500)

    /** Destroys the activity and starts a new one in the same process, as a restart of the app. */
    fun restart(): SpikeHost {
        controller!!.pause().stop().destroy()
        roots.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return awaitModel()
    }

    /** Waits in real time, up to timeoutMillis, until the condition holds. */
    fun until(timeoutMillis: Long = 15_000, condition: () -> Boolean): SpikeHost {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!condition() && System.currentTimeMillis() < deadline) settle(100, realTime = true)
        return this
    }

    /** Lets time pass on the main looper while the app's threads run; realTime keeps pace with the clock. */
    fun settle(millis: Long = 400, realTime: Boolean = false): SpikeHost {
        val until = SystemClock.uptimeMillis() + millis
        val step = if (millis > 3000 && !realTime) 100L else 20L
        val started = System.currentTimeMillis() - SystemClock.uptimeMillis()
        while (SystemClock.uptimeMillis() < until) {
            if (realTime) Thread.sleep((started + SystemClock.uptimeMillis() - System.currentTimeMillis()).coerceAtLeast(0))
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step))
            Thread.sleep(3)
        }
        // Two more frames, so the screen shows the last change, and a moment for the app's
        // threads to hand their results back to the main thread.
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    private fun attached() = roots.filter { it.view.isAttachedToWindow }

    private fun rootNodes(root: ViewRootForTest) =
        generateSequence(listOf(root.semanticsOwner.unmergedRootSemanticsNode)) { level ->
            level.flatMap { it.children }.takeIf { it.isNotEmpty() }
        }.flatten().toList()

    private fun nodes(): List<SemanticsNode> = attached().flatMap(::rootNodes)

    private fun label(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { node ->
        label(node) + listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
            node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { "($it)" },
        )
    }

    private fun find(text: String): SemanticsNode = nodes().lastOrNull { node ->
        label(node).any { it == text || it == "[$text]" }
    } ?: error("Nothing on screen reads \"$text\"; the screen shows ${texts()}")

    /** Taps a text: its clickable ancestor's click, or else a touch at its centre. */
    fun tap(text: String): SpikeHost {
        val node = find(text)
        val clickable = generateSequence(node) { it.parent }
            .firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }
        if (clickable != null) clickable.config[SemanticsActions.OnClick].action?.invoke()
        else { touch(node, MotionEvent.ACTION_DOWN); settle(50); touch(node, MotionEvent.ACTION_UP) }
        return settle()
    }

    /** The timer node held down, while a hold lasts. */
    private var pressed: SemanticsNode? = null

    private fun touch(node: SemanticsNode, action: Int) {
        val center = node.boundsInRoot.center
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, center.x, center.y, 0)
        attached().first { root -> rootNodes(root).any { it.id == node.id } }.view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Holds the timer (its countdown digits) down, as for push-to-talk. */
    fun hold(): SpikeHost {
        val node = find("${state.seconds}")
        pressed = node
        touch(node, MotionEvent.ACTION_DOWN)
        return settle(300)
    }

    fun release(): SpikeHost {
        touch(pressed ?: find("${state.seconds}"), MotionEvent.ACTION_UP)
        pressed = null
        return settle(1500)
    }

    /** Speaks a phrase; outside a PTT hold it ends with the 0.1 s of silence that closes an utterance. */
    fun say(phrase: String): SpikeHost {
        phrase.forEach { microphone.add(it.code.toShort()) }
        if (pressed == null) repeat(1600) { microphone.add(0) }
        until(3000) { microphone.isEmpty() }
        return if (pressed != null) this else settle(600)
    }

    fun type(label: String, value: String): SpikeHost {
        val field = generateSequence(find(label)) { it.parent }
            .first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        return settle()
    }

    /** Answers the app's last request: a runtime permission or the install-sources settings screen. */
    fun answer(granted: Boolean): SpikeHost {
        val shadow = shadowOf(activity)
        val started = shadow.peekNextStartedActivityForResult()
        if (started != null && started.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            shadowOf(activity.packageManager).setCanRequestPackageInstalls(granted)
            shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            return settle(1500)
        }
        val request = shadow.lastRequestedPermission ?: error("The app asked for no permission")
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        return settle()
    }

    fun grant(vararg permissions: String): SpikeHost {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        return this
    }

    /** Hands the QR scanner's screen its scanned text. */
    fun scan(text: String): SpikeHost {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult ?: error("No scanner was opened")
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        return settle()
    }

    fun startedIntent(): Intent? = shadowOf(activity).peekNextStartedActivity()

    private companion object {
        var previous: SpikeHost? = null
    }

    /** Draws every window of the app, dialogs over the activity, into a PNG. */
    fun screenshot(file: File) {
        val main = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(main.width.coerceAtLeast(1), main.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        main.draw(canvas)
        attached().map { it.view.rootView }.distinct().filter { it !== main }.forEach { dialog ->
            canvas.save()
            canvas.translate((main.width - dialog.width) / 2f, (main.height - dialog.height) / 2f)
            dialog.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
