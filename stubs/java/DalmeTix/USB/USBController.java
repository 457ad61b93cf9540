// Stand-in: controller owning the USB channels; the unit's GPIO powers their ports.
package DalmeTix.USB;

import DalmeTix.ATAController;
import java.util.function.IntPredicate;

public class USBController extends ATAController {
    private final IntPredicate __IsPowered;

    public USBController(IntPredicate isPowered) {
        __IsPowered = isPowered;
    }

    public boolean IsPowered(int gpioIndex) {
        return __IsPowered.test(gpioIndex);
    }
}
