// Stand-in: disk device with its identification strings.
package DalmeTix;

public class ATADisk extends ATADevice {
    protected String __Model = "";
    protected String __SerialNumber = "";
    protected String __FirmwareRevision = "";

    public String Model() {
        return __Model;
    }

    public String SerialNumber() {
        return __SerialNumber;
    }

    public String FirmwareRevision() {
        return __FirmwareRevision;
    }
}
