/*
 * Looks for a disk on one fixed sysfs USB port path and builds a device record from it.
 * GetSdNameAndSize walks the sysfs tree from the port's interface directory through host, target
 * and SCSI device entries to the block directory, then reads the sd name and sector count.
 * IdentifyUsbUtilityDevice then runs sg_inq on that device for vendor and product text and reads
 * the port's serial file to form a label. Any missing step yields null.
 */
package ralmeLor.usb

import common.RunSystemCommandBlocking
import common.extensions.GetChildNames
import common.extensions.GetFirstChildName
import common.extensions.ReplaceInvalidDiskCharacters
import common.extensions.orZero
import java.io.File

object TypeCUtilityPortsController
{
    private const val HOST = "host"
    private const val TARGET = "target"
    private const val BLOCK = "block"
    private const val DEVICE = "sd"
    private const val SERIAL = "serial"

    // Field labels in the sg_inq output
    private const val INQ_VENDOR = "Vendor identification:"
    private const val INQ_PRODUCT = "Product identification:"

    // Text after the delimiter up to the end of its line, or "" if the delimiter is absent
    fun String.substringToEndOfLine( delimiter : String ) : String
    {
        // The "" default makes a missing delimiter return "". Otherwise the text is cut at the
        // platform line separator, or kept whole if none follows. For example, "Vendor
        // identification: X" followed by a newline gives " X", trimmed by the caller.
        return substringAfter( delimiter, "" ).run { if ( this == "" ) this else substringBefore(System.lineSeparator()) }
    }

    fun IdentifyUsbUtilityDevice() : UsbCUtilityDevice?
    {
        // Only this single port path is examined.
        val portPath = "/sys/bus/usb/devices/1-4.3.2"

        val (deviceName, deviceSizeInBytes) = GetSdNameAndSize( portPath ) ?: return null

        // A name not starting with "sd" returns null without running sg_inq.
        if ( deviceName.startsWith("sd") )
        {
            val sgInq = RunSystemCommandBlocking( "sg_inq", "/dev/$deviceName" ).text

            val vendor = sgInq.substringToEndOfLine( INQ_VENDOR ).trim()
            val model = sgInq.substringToEndOfLine( INQ_PRODUCT ).trim()

            val serial =
                File( "$portPath/$SERIAL" )
                    .run { when { exists() -> ReplaceInvalidDiskCharacters( readText() ) else -> "" } }

            val label = "$vendor $model $serial"

            return UsbCUtilityDevice(label, deviceName, deviceSizeInBytes)
        }

        return null
    }

    // Walks port -> host -> target -> SCSI device -> block to find the sd* disk and its size
    private fun GetSdNameAndSize( portPath : String ) : Pair<String, Long>?
    {
        // The ":1.0" suffix names the port's configuration 1, interface 0 directory in sysfs.
        val deviceDetails = "$portPath:1.0"
        if ( !File(deviceDetails).exists() ) return null

        val hostDir =
            File( deviceDetails )
                .GetFirstChildName(HOST)
                ?.run { "$deviceDetails/$this" }
                ?: return null

        var itemsInDir = File( hostDir ).GetFirstChildName(TARGET)?.run { listOf(this) } ?: return null

        // first() cannot fail here, because the list holds exactly one name.
        val scsiRoot =
            itemsInDir
                .map { "$hostDir/$it" }
                .first()

        itemsInDir = File( scsiRoot ).GetChildNames(":").toList()

        // Only the first listed entry is used; an empty listing returns null.
        val scsiPortChild =
            itemsInDir
                .map { "$scsiRoot/$it" }
                .firstOrNull() ?: return null

        val logicalDeviceRoot = "$scsiPortChild/$BLOCK"
        if ( !File(logicalDeviceRoot).exists() ) return null

        val deviceName = File( logicalDeviceRoot ).GetFirstChildName(DEVICE) ?: return null

        // A non-numeric size becomes 0 through orZero, while a missing size file makes readText
        // throw.
        val deviceSizeInBlocks =
            File( "$logicalDeviceRoot/$deviceName/size" )
                .readText()
                .trim()
                .toLongOrNull()
                .orZero()

        // The size file counts 512-byte sectors
        val deviceSizeInBytes = deviceSizeInBlocks * 512

        // For example, a size file holding 2048 gives 1048576 bytes.
        return deviceName to deviceSizeInBytes
    }

}
