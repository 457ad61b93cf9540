/*
 * One fixed reading of the IDE port's power and power fault flags, as IGpio.GetIdeGpioState
 * returns it.
 */
package DalmeTix.GPIO;

/**
 * A snapshot of the IDE port's GPIO.
 */
public class IdeUnitState {
    private final boolean __Power;
    private final boolean __PowerFault;

    public IdeUnitState(boolean power, boolean powerFault) {
        __Power = power;
        __PowerFault = powerFault;
    }

    public boolean GetPower() {
        return __Power;
    }

    public boolean GetPowerFault() {
        return __PowerFault;
    }
}
