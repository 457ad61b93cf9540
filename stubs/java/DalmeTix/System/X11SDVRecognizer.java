// Stand-in: lookup of a USB channel's device, answered from the bench (see sim.Bench) instead of
// Linux sysfs. The channel's disk is the image of the port at its GPIO index, seen while that port
// is powered; the bench folder takes the device's sysfs files, and it has no SCSI host to rescan.
package DalmeTix.System;

import DalmeTix.USB.USBChannel;
import java.io.File;
import sim.Bench;

public class X11SDVRecognizer {
    public static String SelectUsbDevice(USBChannel channel) {
        return Bench.INSTANCE.getDir().getAbsolutePath();
    }

    public static String ScsiUSBDevicePath(USBChannel channel) {
        return SelectUsbDevice(channel);
    }

    public static int GetUsbDeviceHost(USBChannel channel) {
        return -1;
    }

    // The channel's GPIO index names the port whose image the device is, or -1 with no device.
    public static int GetUsbDeviceId(USBChannel channel) {
        return GetDiskLetters(channel, false).isEmpty() ? -1 : channel.GPIOIndex();
    }

    // The image's file name, or "" with no device.
    public static String GetDiskLetters(USBChannel channel, boolean lightCheck) {
        File image = Bench.INSTANCE.Image(Bench.INSTANCE.Owner(channel.GPIOIndex()));
        return channel.Controller().IsPowered(channel.GPIOIndex()) && image.isFile() ? image.getName() : "";
    }
}
