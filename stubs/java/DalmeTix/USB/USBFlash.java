// Stand-in: USB flash drive known only through SCSI inquiry.
package DalmeTix.USB;

import Common.Result;
import DalmeTix.SCSI.SCSIDeviceInfo;

public class USBFlash extends USBDevice {
    private SCSIDeviceInfo __DeviceInformation = new SCSIDeviceInfo("");

    public USBFlash(USBChannel channel, String diskLetters, int linuxDeviceId) {
        this(channel, diskLetters, linuxDeviceId, null);
    }

    public USBFlash(USBChannel channel, String diskLetters, int linuxDeviceId, BridgeType bridgeType) {
        super(channel, diskLetters, linuxDeviceId, bridgeType);
    }

    @Override
    public Result ScsiInquiry() {
        Result result = super.ScsiInquiry();
        __DeviceInformation = new SCSIDeviceInfo(__Model);
        return result;
    }

    public SCSIDeviceInfo DeviceInformation() {
        return __DeviceInformation;
    }

    public void UpdateDeviceInformation(SCSIDeviceInfo deviceInformation) {
        __DeviceInformation = deviceInformation;
        __Model = deviceInformation.Product();
    }
}
