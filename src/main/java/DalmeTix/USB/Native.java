package DalmeTix.USB;

import Common.Helper;

public class Native {
    static {
        Helper.LoadNativeLibrary("USB");
    }

    /**
     * Resets the USB device at the given /dev/bus/usb path.
     */
    public native static void UsbReset(String usbDevicePath);
}
