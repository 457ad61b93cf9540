package ralmeLor.common

import Common.Block
import Common.Buffers.CopyBuffer
import Common.Enums.DiskResult

/**
 * What identification found on a port. endLba is the last sector's LBA.
 */
data class DeviceInfo(val name: String = "", val endLba: Long = -1, val sectorSize: Long = 512)

interface IPort {
    val id: NameId.PortId
    val device: DeviceInfo
    val disk: Any?

    fun SwitchPower(on: Boolean)
    fun WaitReady(timeoutMs: Int): DiskResult
    fun Reset()
    fun IdentifyDevice(timeoutMs: Int): DiskResult

    /**
     * Reads the block into buffer; with no buffer the data is read and dropped.
     */
    fun ReadSectors(block: Block, buffer: CopyBuffer? = null): DiskResult
    fun WriteSectors(block: Block, buffer: CopyBuffer): DiskResult
    fun AllocateBuffer(): CopyBuffer
    fun FreeBuffer(buffer: CopyBuffer)
    fun SafePowerDown(force: Boolean)
    fun PowerOnAndIdentify(): DiskResult
}
