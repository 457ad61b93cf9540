// Stand-in: lookup of a USB channel's device nodes in Linux sysfs.
package DalmeTix.System;

import DalmeTix.USB.USBChannel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class X11SDVRecognizer {
    // /sys/bus/usb/devices/<bus>-<port>, or "".
    public static String SelectUsbDevice(USBChannel channel) {
        if (channel.GetBus() < 0)
            return "";
        File dir = new File("/sys/bus/usb/devices/" + channel.GetBus() + "-" + (channel.OSChannelId() & 0xFF));
        return dir.isDirectory() ? dir.getPath() : "";
    }

    // The H:C:T:L SCSI device directory below it, or "".
    public static String ScsiUSBDevicePath(USBChannel channel) {
        String usb = SelectUsbDevice(channel);
        if (usb.isEmpty())
            return "";
        String pattern = "\\d+:\\d+:\\d+:" + channel.GetLun();
        try (Stream<Path> found = Files.find(Paths.get(usb), 4, (p, a) -> p.getFileName().toString().matches(pattern))) {
            return found.map(Path::toString).findFirst().orElse("");
        } catch (IOException e) {
            return "";
        }
    }

    public static int GetUsbDeviceHost(USBChannel channel) {
        String path = ScsiUSBDevicePath(channel);
        return path.isEmpty() ? -1 : Integer.parseInt(new File(path).getName().split(":")[0]);
    }

    // N of /dev/sgN, or -1.
    public static int GetUsbDeviceId(USBChannel channel) {
        String sg = FirstEntry(ScsiUSBDevicePath(channel) + "/scsi_generic");
        return sg.startsWith("sg") ? Integer.parseInt(sg.substring(2)) : -1;
    }

    // Block device name like "sdb", or "".
    public static String GetDiskLetters(USBChannel channel, boolean lightCheck) {
        return FirstEntry(ScsiUSBDevicePath(channel) + "/block");
    }

    private static String FirstEntry(String dir) {
        String[] names = new File(dir).list();
        return names == null || names.length == 0 ? "" : names[0];
    }
}
