// Stand-in: transfer direction of a raw ATA command.
package DalmeTix.Enums;

public enum DataDirection {
}
