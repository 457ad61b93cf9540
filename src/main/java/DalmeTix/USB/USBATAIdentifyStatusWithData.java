/*
 * Carries the result of identifying an ATA disk behind a USB bridge. Besides the status and raw
 * identify bytes kept by the base class, it records whether the channel must treat the drive as a
 * flash drive, the bridge type, and the model, serial and firmware strings read from the device.
 * USBChannel.CreateDisk uses the flag and bridge type to rebuild the device.
 */
package DalmeTix.USB;

import DalmeTix.ATADevice;
import DalmeTix.ATADisk;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

public class USBATAIdentifyStatusWithData extends ATAIdentifyStatusWithData {
    private final boolean __CreateUSBFlashDrive;
    private final BridgeType __BridgeType;

    private final String __Model;
    private final String __Serial;
    private final String __Firmware;

    public USBATAIdentifyStatusWithData(ATAIdentifyStatus Status, byte[] DeviceInfo, boolean CreateUSBFlashDrive, BridgeType bridgeType,
                                        String model, String serial, String firmware) {
        super(Status, DeviceInfo);
        __CreateUSBFlashDrive = CreateUSBFlashDrive;
        __BridgeType = bridgeType;

        __Model = model;
        __Serial = serial;
        __Firmware = firmware;
    }

    public boolean CreateUSBFlashDrive() {
        return __CreateUSBFlashDrive;
    }

    public BridgeType BridgeType() {
        return __BridgeType;
    }

    /**
     * Only an ATADisk can match, and all three strings must be equal; any other device type, or
     * null, gives false. equals is called on the old disk's values, so those must not be null.
     */
    @Override
    public boolean ModelSerialFirmwareEquals(ATADevice oldDevice) {
        if (!(oldDevice instanceof ATADisk))
            return false;

        ATADisk oldDisk = (ATADisk) oldDevice;
        return oldDisk.Model().equals(__Model)
                && oldDisk.SerialNumber().equals(__Serial)
                && oldDisk.FirmwareRevision().equals(__Firmware);
    }
}
