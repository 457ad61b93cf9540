// Stand-in: position of a device on an ATA channel.
package DalmeTix.Enums;

public enum ATADeviceLocation {
    dlMaster
}
