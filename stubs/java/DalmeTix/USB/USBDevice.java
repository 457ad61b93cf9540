// Stand-in: base driver of a device attached to a USB channel.
package DalmeTix.USB;

import DalmeTix.ATADisk;
import Common.Result;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class USBDevice extends ATADisk {
    protected final BridgeType __BridgeType;
    protected String __DiskLetters;
    protected int __LinuxDeviceId;
    protected byte[] __IdentifyData = new byte[0];

    public USBDevice(USBChannel channel, String diskLetters, int linuxDeviceId, BridgeType bridgeType) {
        __DiskLetters = diskLetters;
        __LinuxDeviceId = linuxDeviceId;
        __BridgeType = bridgeType;
    }

    // Sends no ATA pass-through, so it always fails.
    public Result Identify() {
        return Result.Error("ATA identify is not available");
    }

    // Model and revision from the kernel's inquiry data.
    public Result ScsiInquiry() {
        String dir = "/sys/class/scsi_generic/sg" + __LinuxDeviceId + "/device/";
        __Model = ReadSysfs(dir + "model");
        __FirmwareRevision = ReadSysfs(dir + "rev");
        return __Model.isEmpty() ? Result.Error("SCSI inquiry failed") : Result.Ok();
    }

    public boolean IsRemovableDrive() {
        return ReadSysfs("/sys/block/" + __DiskLetters + "/removable").equals("1");
    }

    public boolean HasSat16Support() {
        return false;
    }

    public byte[] IdentifyData() {
        return __IdentifyData;
    }

    public BridgeType BridgeType() {
        return __BridgeType;
    }

    public void UpdateIdentifyData(byte[] identifyData) {
        __IdentifyData = identifyData;
    }

    public void UpdateScsiData(int linuxDeviceId, String diskLetters) {
        __LinuxDeviceId = linuxDeviceId;
        __DiskLetters = diskLetters;
    }

    public void CloseDevice() {
    }

    public void Stop() {
        CloseDevice();
    }

    private static String ReadSysfs(String path) {
        try {
            return Files.readString(Paths.get(path)).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
