// Stand-in: kind of port a channel is wired to.
package DalmeTix.Enums;

public enum PortCommutation {
    USB
}
