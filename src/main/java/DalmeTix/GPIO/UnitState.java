package DalmeTix.GPIO;

/**
 * A snapshot of the main GPIO board: one bit per GPIO index in each mask.
 */
public class UnitState {
    private final int __Power;
    private final int __PowerFault;
    private final int __Leds;

    public UnitState(int power, int powerFault, int leds) {
        __Power = power;
        __PowerFault = powerFault;
        __Leds = leds;
    }

    public boolean GetPower(int index) {
        return (__Power & (1 << index)) != 0;
    }

    public boolean GetPowerFault(int index) {
        return (__PowerFault & (1 << index)) != 0;
    }

    public boolean GetLedState(int index) {
        return (__Leds & (1 << index)) != 0;
    }
}
