/*
 * Drives the octopus board over a serial port with one-byte commands, each answered by a single
 * byte. Exec sends a command repeatedly through __ExecWithPortTimeout, which holds the port lock
 * and polls up to 500 ms for a reply. That reply is classed as Ok, Timeout or Overflow. Create
 * probes a new board with Clear and leaves it in pass-through, and close returns it to
 * pass-through before closing the port.
 */
package ralmeLor.octopus

import com.google.common.base.Stopwatch
import common.ElapsedMS
import common.Sleep
import coroutines.IOContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import ralmeLor.ComPort

class OctoBoard(
  private val __Port: ComPort,
  private val __TimeoutSeconds: Int
): AutoCloseable
{
  private val __Input: InputStream
    get() = __Port.inputStream

  private val __Output: OutputStream
    get() = __Port.outputStream

  // These single-byte buffers are reused by every call and are touched only inside the port lock.
  private val __OutputBuffer = ByteArray(1)
  private val __InputBuffer = ByteArray(1)

  // Pass-through is sent first, and the finally closes the port even when that command throws.
  override fun close() {
    try {
      HddPassThrough()
    } finally {
      __Port.close()
    }
  }

  private fun __ExecWithPortTimeout(command: OctoCommand): OctoResult =
    synchronized(__Port.lock) {
      __OutputBuffer[0] = command.bits
      __Output.write(__OutputBuffer)
      val watch = Stopwatch.createStarted()
      while (__Input.available() <= 0) {
        if (watch.ElapsedMS() > REPLY_TIMEOUT)
          break
        Sleep(1)
      }
      when {
        // The elapsed time is read again here, so a reply that arrives just as the wait ends still
        // counts as Timeout.
        watch.ElapsedMS() > REPLY_TIMEOUT -> OctoResult(command.bits, (-1).toByte(), OctoResultType.Timeout)
        else -> {
          val dataSize = __Input.available().toLong()
          when {
            // When more than one byte is waiting, all of it is discarded and the result is
            // reported as Overflow, so the next command starts with no leftover input.
            dataSize > 1 -> {
              __Input.skip(dataSize)
              OctoResult(command.bits, (-1).toByte(), OctoResultType.Overflow)
            }
            else -> {
              __Input.read(__InputBuffer)
              OctoResult(command.bits, __InputBuffer[0], OctoResultType.Ok)
            }
          }
        }
      }
    }

  // Runs Exec with its default repeats, then runs check with a limit of __TimeoutSeconds. Running
  // out of time returns null rather than throwing.
  fun <T> ExecWithWaitForTimeout(command: OctoCommand, check: suspend CoroutineScope.() -> T): T? =
    runBlocking(IOContext) {
      Exec(command)
      try {
        withTimeout(__TimeoutSeconds * 1000L, check)
      } catch (e: TimeoutCancellationException) {
        null
      }
    }

  fun Exec(command: OctoCommand, skipResponses: Int = DEFAULT_RESPONSES_TO_SKIP): OctoResult {
    var result: OctoResult? = null
    // The range is inclusive, so the command is sent skipResponses + 1 times and only the last
    // result is kept. With the default of 3, that is four sends.
    for (i in 0..skipResponses)
      result = __ExecWithPortTimeout(command)
    return result!!
  }

  fun Clear(): Boolean {
    // With zero skips there is a single send; the board counts as cleared only on an Ok reply of
    // 0xaa.
    val res = Exec(OctoCommand.clearState, 0)
    return res.IsOk && res.responseByte == CLEAR_STATE_RESPONSE
  }

  fun HddPassThrough() = Exec(OctoCommand.HddPassThrough, 0)

  companion object {
    private const val CLEAR_STATE_RESPONSE: Byte = 0xaa.toByte()
    private const val DEFAULT_RESPONSES_TO_SKIP = 3
    private const val REPLY_TIMEOUT = 500

    private fun TestOctopusAttached(board: OctoBoard): Boolean = board.Clear()

    // Probes with Clear; when the probe fails or throws, the port is closed before throwing, on
    // success the board is left in pass-through.
    fun Create(commandTimeout: Int): OctoBoard {
      val port = ComPort.OctopusPort()
      val board = OctoBoard(port, commandTimeout)
      val attached = try { TestOctopusAttached(board) } catch (e: Exception) { port.close(); throw e }
      when {
        attached -> board.HddPassThrough()
        else -> {
          port.close()
          throw IOException("Invalid octopus test command reply.")
        }
      }
      return board
    }
  }
}
