// Stand-in: failure raised while setting up a SCSI device.
package DalmeTix.SCSI;

public class SCSIDeviceException extends Exception {
    public SCSIDeviceException(String message) {
        super(message);
    }
}
