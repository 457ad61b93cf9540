// Stand-in: the NVMe drive on the EXT port, over its bench image file. Format NVM (user data
// erase) zeroes the image, as the drive would erase its user data.
package drives.nvme

import Common.Result
import java.io.File
import java.io.RandomAccessFile

enum class FormatNvmeMode {
    UserDataErase
}

/**
 * What the drive's Identify Controller data says it supports.
 */
class NvmeControllerData(val hasFormatNvm: Boolean)

class NvmeDisk(private val __Image: File) {
    val controllerData = NvmeControllerData(hasFormatNvm = true)

    fun FormatNVM(mode: FormatNvmeMode): Result =
        try {
            RandomAccessFile(__Image, "rw").use { file ->
                val length = file.length()
                file.setLength(0)
                file.setLength(length)
            }
            Result.Ok()
        } catch (e: java.io.IOException) {
            Result.Error(e.toString())
        }
}
