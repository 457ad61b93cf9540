// Stand-in: identification outcome together with the raw identify data.
package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

public class ATAIdentifyStatusWithData {
    private final ATAIdentifyStatus __Status;
    private final byte[] __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus Status, byte[] DeviceInfo) {
        __Status = Status;
        __DeviceInfo = DeviceInfo;
    }

    public ATAIdentifyStatus Status() {
        return __Status;
    }

    public byte[] DeviceInfo() {
        return __DeviceInfo;
    }

    public boolean ModelSerialFirmwareEquals(ATADevice oldDevice) {
        return false;
    }
}
