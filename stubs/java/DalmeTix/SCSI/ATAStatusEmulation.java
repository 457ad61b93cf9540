// Stand-in: ATA status and error bytes emulated for devices reached over SCSI.
package DalmeTix.SCSI;

public class ATAStatusEmulation {
    private boolean __Ready = false;

    public void SetReady(boolean ready) {
        __Ready = ready;
    }

    // DRDY and DSC (0x50) when ready, otherwise 0.
    public byte StatusByte() {
        return (byte) (__Ready ? 0x50 : 0x00);
    }

    public byte ErrorByte() {
        return 0;
    }
}
