package com.telbedex

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app: runs MainActivity in Robolectric (the Android host here), performs the actions
 * of -Dlaunch.actions, then prints the screen's texts, the notice and any started intent, and
 * writes the screen to target/screen.png. -Dlaunch.qualifiers gives the device (a turned one, for
 * example); portrait is the default. Actions, separated by ';':
 *   tap TEXT | hold | release | say PHRASE | type LABEL=VALUE | grant | refuse | mic
 *   scan TEXT | wait MILLIS | restart | print
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpikeLauncher {
    @Test
    fun run() {
        System.getProperty("launch.qualifiers").orEmpty().takeIf(String::isNotBlank)?.let(RuntimeEnvironment::setQualifiers)
        val host = SpikeHost()
        val actions = System.getenv("LAUNCH_ACTIONS").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        if ("mic" in actions) host.grant(android.Manifest.permission.RECORD_AUDIO)
        host.start()
        for (action in actions) {
            val word = action.substringBefore(' ')
            val rest = action.substringAfter(' ', "")
            println("> $action")
            when (word) {
                "tap" -> host.tap(rest)
                "hold" -> host.hold()
                "release" -> host.release()
                "say" -> host.say(rest)
                "type" -> host.type(rest.substringBefore('='), rest.substringAfter('='))
                "grant" -> host.answer(true)
                "refuse" -> host.answer(false)
                "mic" -> Unit
                "scan" -> host.scan(rest)
                "wait" -> host.settle(rest.toLong(), realTime = true)
                "restart" -> host.restart()
                "print" -> print(host)
                else -> error("Unknown action: $action")
            }
        }
        print(host)
        val png = File(System.getProperty("launch.png", "target/screen.png"))
        host.screenshot(png)
        println("screen: ${png.absolutePath}")
    }

    private fun print(host: SpikeHost) {
        println("screen: " + host.texts().joinToString(" | "))
        println("notice: " + (host.state.notice ?: "-"))
        host.startedIntent()?.let { println("started: ${it.action} ${it.data} ${it.type} flags=0x${Integer.toHexString(it.flags)}") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(SpikeLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
