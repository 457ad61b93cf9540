/*
 * Holds a disk's label, device name and size in bytes; devPath puts "/dev/" before the name.
 */
package ralmeLor.usb

class UsbCUtilityDevice( private val Label : String, private val DevName : String, private val SizeInBytes : Long )
{
    val label get() = Label
    fun getDevName() = DevName
    fun getSizeInBytes() = SizeInBytes

    val devPath get() = "/dev/$DevName"
}
