// Stand-in: controller that owns a set of device channels.
package DalmeTix;

public class ATAController {
}
