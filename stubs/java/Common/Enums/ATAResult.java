// Stand-in: outcome codes of the driver's ATA command layer.
package Common.Enums;

public enum ATAResult {
    ataOk,
    ataRDYTimeout
}
