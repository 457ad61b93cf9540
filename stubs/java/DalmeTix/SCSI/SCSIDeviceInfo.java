// Stand-in: SCSI inquiry data of a device.
package DalmeTix.SCSI;

public class SCSIDeviceInfo {
    private final String __Product;

    public SCSIDeviceInfo(String product) {
        __Product = product;
    }

    public String Product() {
        return __Product;
    }
}
