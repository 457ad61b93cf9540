package common

import com.google.common.base.Stopwatch
import common.extensions.decimalDigits
import java.text.NumberFormat
import java.util.concurrent.TimeUnit

fun Stopwatch.ElapsedMS(): Long = elapsed(TimeUnit.MILLISECONDS)

fun Sleep(ms: Long) = Thread.sleep(ms)

fun FormatNumber(value: Number): String = NumberFormat.getInstance().format(value)

fun decimalDigits(value: Double, digits: Int): String = value.decimalDigits(digits)

class CommandResult(val text: String)

/**
 * Runs the command and waits for it; text is what it printed. A command that can't start gives
 * no text.
 */
fun RunSystemCommandBlocking(vararg command: String): CommandResult =
    try {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().readText()
        process.waitFor()
        CommandResult(text)
    } catch (e: java.io.IOException) {
        CommandResult("")
    }
