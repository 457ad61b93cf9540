// Stand-in: USB disk driven through ATA pass-through; its bridge answers ATA identify over SAT-16
// with the bench's model, unless the bench marks the device as a flash drive (<PORT>.flash).
package DalmeTix.USB;

import Common.Result;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class USBDisk extends USBDevice {
    public USBDisk(USBChannel channel, String diskLetters, int linuxDeviceId) {
        this(channel, diskLetters, linuxDeviceId, null);
    }

    public USBDisk(USBChannel channel, String diskLetters, int linuxDeviceId, BridgeType bridgeType) {
        super(channel, diskLetters, linuxDeviceId, bridgeType);
    }

    @Override
    public Result Identify() {
        if (IsRemovableDrive() || ScsiInquiry().IsNotOK())
            return Result.Error("ATA identify failed");
        byte[] model = __Model.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[512];
        Arrays.fill(data, MODEL_OFFSET, MODEL_OFFSET + MODEL_LENGTH, (byte) ' ');
        for (int i = 0; i < Math.min(model.length, MODEL_LENGTH); i++)
            data[MODEL_OFFSET + (i ^ 1)] = model[i];
        UpdateIdentifyData(data);
        return Result.Ok();
    }

    @Override
    public boolean HasSat16Support() {
        return true;
    }
}
