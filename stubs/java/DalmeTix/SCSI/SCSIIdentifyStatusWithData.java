// Stand-in: identification outcome of a device known only through SCSI inquiry.
package DalmeTix.SCSI;

import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATAIdentifyStatus;

public class SCSIIdentifyStatusWithData extends ATAIdentifyStatusWithData {
    private final SCSIDeviceInfo __SCSIDeviceInformation;

    public SCSIIdentifyStatusWithData(ATAIdentifyStatus Status, SCSIDeviceInfo DeviceInformation) {
        super(Status, new byte[0]);
        __SCSIDeviceInformation = DeviceInformation;
    }

    public SCSIDeviceInfo SCSIDeviceInformation() {
        return __SCSIDeviceInformation;
    }
}
