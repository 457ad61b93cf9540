package ralmeLor.usb

class UsbCUtilityDevice( private val Label : String, private val DevName : String, private val SizeInBytes : Long )
{
    fun getLabel() = Label
    fun getDevName() = DevName
    fun getSizeInBytes() = SizeInBytes

    /**
     * For a DevName of sdb this gives /dev/sdb.
     */
    fun getDevPath() = "/dev/$DevName"
}
