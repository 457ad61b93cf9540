// Stand-in: the unit's disk controllers and the disks on their ports, over the bench image files
// (see Bench). A port is powered through the GPIO, holds a disk while <PORT>.img exists, and moves
// sectors to and from that file at a bounded rate (bench.rate MB/s), as a drive would. USB1 and
// USB2 identify their disk through the unit's USBChannel (index 0 and 1).
package sim

import Common.Block
import Common.Buffers.CopyBuffer
import Common.Buffers.CopyBufferManager
import Common.Enums.DiskResult
import Common.Helper
import DalmeTix.Enums.ATADeviceLocation
import DalmeTix.Enums.ATAIdentifyStatus
import DalmeTix.USB.USBChannel
import DalmeTix.USB.USBController
import drives.nvme.NvmeDisk
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.locks.LockSupport
import ralmeLor.common.DeviceInfo
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.common.IPort
import ralmeLor.common.NameId
import ralmeLor.common.PortType

class SimulatedControllers(gpio: IGpio) : IControllersContainer {
    private val __UsbController = USBController { gpio.GetPower(Bench.Owner(it)) }

    override val ports: List<IPort> = NameId.PortId.portsWithoutEXTPata.map {
        val index = it.GPIOIndex - NameId.PortId.USB1.GPIOIndex
        SimulatedPort(it, gpio, if (it.type == PortType.USB) USBChannel(__UsbController, ByteArray(0), index.toByte()) else null)
    }

    // The EXT adapters are reached through the port that owns their GPIO index
    override fun GetPort(id: NameId.PortId): IPort? = ports.firstOrNull { it.id == Bench.Owner(id.GPIOIndex) }
}

class SimulatedPort(override val id: NameId.PortId, private val __Gpio: IGpio, private val __Channel: USBChannel?) : IPort {
    @Volatile
    override var device = DeviceInfo()
        private set

    @Volatile
    override var disk: Any? = null
        private set

    private var __Scratch: ByteBuffer? = null

    private val __Image: File
        get() = Bench.Image(id)

    private val IsReady: Boolean
        get() = __Gpio.GetPower(id) && __Image.isFile

    override fun SwitchPower(on: Boolean) = __Gpio.SetPower(id, on)

    override fun WaitReady(timeoutMs: Int): DiskResult {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (!IsReady) {
            val leftNs = deadline - System.nanoTime()
            if (leftNs <= 0 || Thread.currentThread().isInterrupted)
                return DiskResult.Timeout
            // Rounded up, so the wait never ends before its timeout, as a drive's would not
            Helper.ThreadSleep(minOf((leftNs + 999_999) / 1_000_000, WAIT_STEP_MS))
        }
        return DiskResult.Ok
    }

    override fun Reset() {
        device = DeviceInfo()
    }

    override fun IdentifyDevice(timeoutMs: Int): DiskResult {
        val image = __Image
        val usbDevice = __Channel?.let { channel ->
            channel.IdentifyDevice(ATADeviceLocation.dlMaster, timeoutMs)
                .takeIf { it.Status() == ATAIdentifyStatus.idsDiskDetected }?.let { channel.CreateDisk(it) }
        }
        if (!IsReady || __Channel != null && usbDevice == null) {
            device = DeviceInfo()
            disk = null
            return DiskResult.Error
        }
        val sectors = image.length() / Bench.SECTOR_SIZE
        device = DeviceInfo(name = usbDevice?.Model() ?: Bench.Model(id) ?: "", endLba = sectors - 1, sectorSize = Bench.SECTOR_SIZE.toLong())
        disk = usbDevice ?: if (id == NameId.PortId.EXT) NvmeDisk(image) else null
        return DiskResult.Ok
    }

    override fun ReadSectors(block: Block, buffer: CopyBuffer?): DiskResult =
        Transfer(block, buffer?.Buffer() ?: Scratch(block.Count() * Bench.SECTOR_SIZE), write = false)

    override fun WriteSectors(block: Block, buffer: CopyBuffer): DiskResult = Transfer(block, buffer.Buffer(), write = true)

    override fun AllocateBuffer(): CopyBuffer = CopyBufferManager.Instance().Allocate(BUFFER_SECTORS * Bench.SECTOR_SIZE)

    override fun FreeBuffer(buffer: CopyBuffer) = CopyBufferManager.Instance().Free(buffer)

    override fun SafePowerDown(force: Boolean) = SwitchPower(false)

    override fun PowerOnAndIdentify(): DiskResult {
        SwitchPower(true)
        if (WaitReady(POWER_ON_TIMEOUT_MS) != DiskResult.Ok) {
            Reset()
            return DiskResult.Timeout
        }
        return IdentifyDevice(POWER_ON_TIMEOUT_MS)
    }

    private fun Scratch(bytes: Long): ByteBuffer? {
        if (bytes > Int.MAX_VALUE) return null
        val scratch = __Scratch?.takeIf { it.capacity() >= bytes } ?: ByteBuffer.allocateDirect(bytes.toInt())
        __Scratch = scratch
        return scratch
    }

    /**
     * Moves the block between the image and the buffer (from position 0, which stays untouched),
     * then waits out the rest of the time the transfer takes at bench.rate.
     */
    private fun Transfer(block: Block, buffer: ByteBuffer?, write: Boolean): DiskResult {
        val bytes = block.Count() * Bench.SECTOR_SIZE
        if (!IsReady || buffer == null || block.LBA() < 0 || block.Count() < 1 || block.LastLBA() > device.endLba ||
            bytes > buffer.capacity())
            return DiskResult.Error
        val start = System.nanoTime()
        val data = buffer.duplicate()
        data.clear().limit(bytes.toInt())
        try {
            RandomAccessFile(__Image, if (write) "rw" else "r").channel.use { channel ->
                var position = block.LBA() * Bench.SECTOR_SIZE
                while (data.hasRemaining()) {
                    val moved = if (write) channel.write(data, position) else channel.read(data, position)
                    if (moved < 0) return DiskResult.Error
                    position += moved
                }
            }
        } catch (_: IOException) {
            return DiskResult.Error
        }
        // bytes / (rate * 10^6) s = bytes * 1000 / rate ns
        val end = start + bytes * 1000 / Bench.rateMBps.coerceAtLeast(1)
        while (true) {
            val left = end - System.nanoTime()
            if (left <= 0) break
            LockSupport.parkNanos(left)
        }
        return DiskResult.Ok
    }

    private companion object {
        const val WAIT_STEP_MS = 100L
        const val POWER_ON_TIMEOUT_MS = 5_000
        const val BUFFER_SECTORS = 4096
    }
}
