// Stand-in: base of every device driven on a channel.
package DalmeTix;

public class ATADevice {
}
