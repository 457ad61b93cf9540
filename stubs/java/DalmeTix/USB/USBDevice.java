// Stand-in: base driver of a device attached to a USB channel. The device answers from the bench
// (see sim.Bench): its Linux device id is the GPIO index of the port whose image it is.
package DalmeTix.USB;

import DalmeTix.ATADisk;
import Common.Result;
import java.nio.charset.StandardCharsets;
import ralmeLor.common.NameId;
import sim.Bench;

public class USBDevice extends ATADisk {
    // The model is words 27..46 of the identify data, two characters a word, high byte first.
    protected static final int MODEL_OFFSET = 54;
    protected static final int MODEL_LENGTH = 40;

    protected final BridgeType __BridgeType;
    protected String __DiskLetters;
    protected int __LinuxDeviceId;
    protected byte[] __IdentifyData = new byte[0];

    public USBDevice(USBChannel channel, String diskLetters, int linuxDeviceId, BridgeType bridgeType) {
        __DiskLetters = diskLetters;
        __LinuxDeviceId = linuxDeviceId;
        __BridgeType = bridgeType;
    }

    protected NameId.PortId Port() {
        return Bench.INSTANCE.Owner(__LinuxDeviceId);
    }

    // Sends no ATA pass-through, so it always fails.
    public Result Identify() {
        return Result.Error("ATA identify is not available");
    }

    // The model from the bench's <PORT>.model, while the device is there.
    public Result ScsiInquiry() {
        if (!Bench.INSTANCE.Image(Port()).isFile())
            return Result.Error("SCSI inquiry failed");
        String model = Bench.INSTANCE.Model(Port());
        __Model = model == null ? "" : model;
        return Result.Ok();
    }

    // A flash drive (<PORT>.flash) is removable.
    public boolean IsRemovableDrive() {
        return Bench.INSTANCE.PortFile(Port(), "flash").exists();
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
        if (identifyData.length < MODEL_OFFSET + MODEL_LENGTH)
            return;
        byte[] model = new byte[MODEL_LENGTH];
        for (int i = 0; i < MODEL_LENGTH; i++)
            model[i] = identifyData[MODEL_OFFSET + (i ^ 1)];
        __Model = new String(model, StandardCharsets.US_ASCII).trim();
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
}
