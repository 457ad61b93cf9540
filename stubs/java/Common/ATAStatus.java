// Stand-in: snapshot of the ATA status and error registers.
package Common;

public class ATAStatus {
    private final byte __Status;
    private final byte __Error;

    private ATAStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
    }

    public static ATAStatus Create(byte status, byte error) {
        return new ATAStatus(status, error);
    }
}
