// Stand-in: outcome of device identification.
package DalmeTix.Enums;

public enum ATAIdentifyStatus {
    idsDiskDetected,
    idsNotDetected
}
