// Stand-in: kind of USB-to-storage bridge chip.
package DalmeTix.USB;

public enum BridgeType {
}
