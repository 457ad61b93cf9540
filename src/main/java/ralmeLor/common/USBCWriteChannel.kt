/*
 * Exposes a raw device as a WritableByteChannel that writes only whole 512-byte sectors through
 * SCSI. The sector position starts at zero and advances with each successful batch.
 */
package ralmeLor.common

import DalmeTix.SCSI.Native
import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel
import kotlin.math.min

private const val MAX_BLOCKS = 128

class USBCWriteChannel(
  private val __DeviceName: String):
  WritableByteChannel
{
  private var __Position: Long = 0
  // -1 marks a device whose path did not exist at construction; isOpen and close use the same
  // marker.
  private var __OpenDeviceID: Int = OpenDeviceAssigningId()

  private fun OpenDeviceAssigningId() =
    when {
      File(__DeviceName).exists() -> Native.OpenDevice(__DeviceName, true, true)
      else -> -1
    }

  fun WriteSectors(buffer: ByteBuffer?, LBA: Long, LBCount: Int): Int =
    Native.ScsiWrite(__OpenDeviceID, false, buffer, LBA, LBCount, 512, 20000)

  override fun write(src: ByteBuffer?): Int {
    val start = src!!.position()
    while (true) {
      // A tail shorter than a sector is left in src, as a channel may write fewer bytes than remain.
      if (src.remaining() < 512)
        break
      val sliced = src.slice()
      // Each call writes at most 128 sectors. For example, 70000 remaining bytes hold 136 full
      // sectors, so they go out as 128 and then 8, and 368 bytes stay in src.
      val blocks = min(MAX_BLOCKS, sliced.limit() / 512)
      val isOk = WriteSectors(sliced, __Position, blocks)
      // A nonzero native status returns -1, and src keeps the position after the last batch that
      // succeeded.
      if (isOk != 0)
        return -1
      __Position += blocks
      src.position(src.position() + blocks * 512)
    }

    return src.position() - start
  }

  override fun isOpen(): Boolean = __OpenDeviceID != -1

  override fun close() {
    Native.CloseDevice(__OpenDeviceID)
    __OpenDeviceID = -1
  }
}
