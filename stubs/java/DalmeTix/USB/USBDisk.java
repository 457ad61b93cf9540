// Stand-in: USB disk driven through ATA pass-through.
package DalmeTix.USB;

public class USBDisk extends USBDevice {
    public USBDisk(USBChannel channel, String diskLetters, int linuxDeviceId) {
        this(channel, diskLetters, linuxDeviceId, null);
    }

    public USBDisk(USBChannel channel, String diskLetters, int linuxDeviceId, BridgeType bridgeType) {
        super(channel, diskLetters, linuxDeviceId, bridgeType);
    }
}
