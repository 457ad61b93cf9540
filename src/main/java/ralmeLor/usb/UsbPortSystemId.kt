/*
 * Builds the sysfs directory path for a USB device from its bus number, device number and any
 * chain of logical device numbers.
 */
package ralmeLor.usb

class UsbPortSystemId( val Bus : Int, val Device : Int, vararg val LogicalDevices : Int )
{
    companion object
    {
        private const val DEVICE_PATH = "/sys/bus/usb/devices/%d-%d"
    }

    // Logical devices are appended dot-separated after "bus-device"
    fun ToDevicePath(): String
    {
        return String
                .format( DEVICE_PATH, Bus, Device )
                .run {
                    when
                    {
                        // For example, Bus 1, Device 4 and LogicalDevices 3, 2 give
                        // "/sys/bus/usb/devices/1-4.3.2"; with no logical devices the result is
                        // ".../1-4".
                        LogicalDevices.isNotEmpty() -> "$this.${LogicalDevices.joinToString(".")}"
                        else -> this
                    }
                }
    }
}
