// Stand-in: SCSI inquiry data of a device.
package DalmeTix.SCSI;

public class SCSIDeviceInfo {
}
