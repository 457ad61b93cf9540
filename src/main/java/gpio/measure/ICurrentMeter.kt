package gpio.measure

import kotlinx.coroutines.Deferred

/**
 * One sample of a port's rail currents, in mA.
 */
data class PortMeasureCurrent(val i5: Double, val i12: Double)

/**
 * The unit's current meter. current/average/peak read the port whose measure is switched on;
 * averages and peaks span averageMeasureSeconds and peakMeasureSeconds.
 */
interface ICurrentMeter {
    val currentI5: Double
    val currentI12: Double
    val averageI5: Double
    val averageI12: Double
    val peakI5: Double
    val peakI12: Double
    var averageMeasureSeconds: Int
    var peakMeasureSeconds: Int

    fun IsMeasureEnabled(gpioIndex: Int): Boolean
    fun GetMeasuresDump(): List<PortMeasureCurrent>
    fun GetCalibrationData(is5V: Boolean, gpioIndex: Int): Double

    /**
     * Takes count samples of the port over timeoutMs; null while another measurement runs.
     */
    fun MeasurePortAsync(gpioIndex: Int, count: Int, timeoutMs: Int): Deferred<List<PortMeasureCurrent>>?
    fun StopMeasure()
}
