package ralmeLor

import com.fazecast.jSerialComm.SerialPort
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * The serial port of the octopus test-load board.
 */
class ComPort private constructor(private val __Port: SerialPort) : AutoCloseable {
    val lock = Any()
    val inputStream: InputStream = __Port.inputStream
    val outputStream: OutputStream = __Port.outputStream

    override fun close() {
        __Port.closePort()
    }

    companion object {
        const val OCTOPUS_PORT_SETTING = "octopus.port"
        private const val BAUD_RATE = 115200

        /**
         * Opens the device named by the octopus.port setting (default /dev/ttyUSB0).
         */
        fun OctopusPort(): ComPort {
            val path = System.getProperty(OCTOPUS_PORT_SETTING, "/dev/ttyUSB0")
            val port = SerialPort.getCommPort(path)
            port.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
            port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING, 0, 0)
            if (!port.openPort()) throw IOException("Can't open the octopus port $path")
            // Replies left in the queue by an earlier holder of the port would answer the first commands.
            port.flushIOBuffers()
            return ComPort(port)
        }
    }
}
