// Stand-in: controller owning the USB channels.
package DalmeTix.USB;

import DalmeTix.ATAController;

public class USBController extends ATAController {
}
