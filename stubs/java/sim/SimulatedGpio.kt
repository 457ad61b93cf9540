// Stand-in for the unit's GPIO board, its 2-line display and its current meter, which this machine
// lacks. It keeps in memory: power and LED per GPIO index (0..9, IDE = 8), the fault-monitoring and
// LED-task flags, the display's two lines of 64 addresses and its cursor, and the meter's samples of
// the last 60 s. Shorts, rail loads and write protection are read from the bench files (see Bench).
package sim

import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import gpio.measure.PortMeasureCurrent
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import ralmeLor.common.IDisplay
import ralmeLor.common.IGpio
import ralmeLor.common.NameId

class SimulatedGpio : IGpio {
    companion object {
        const val PORTS = 10
        const val WIDTH = 64
        private const val KEEP_MS = 60_000L
        private val IDE = NameId.PortId.IDE.GPIOIndex
    }

    private val __Lock = Any()
    private val __Power = BooleanArray(PORTS)
    private val __Leds = BooleanArray(PORTS)
    private val __Scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val __Display = Display()
    private val __Meter = Meter()
    @Volatile private var __FaultMonitoring = true
    @Volatile private var __LedTask = false

    override val IsLedTaskEnabled get() = __LedTask
    override val IsWriteProtectionEnabled get() = Bench.IsWriteProtectionOn
    override val display: IDisplay get() = __Display
    override val currentMeter: ICurrentMeter get() = __Meter

    init {
        // Samples the measured port every 10 ms, watches faults every 100 ms.
        thread(isDaemon = true, name = "sim-gpio") {
            var tick = 0L
            while (true) {
                Thread.sleep(10)
                tick++
                runCatching {
                    __Meter.Tick()
                    if (tick % 10 == 0L && __FaultMonitoring) for (i in 0 until PORTS) ReadFault(i)
                }
            }
        }
    }

    /** A powered port with a short on a rail is in fault; with monitoring on, the board then cuts its power. */
    private fun ReadFault(index: Int): Boolean = synchronized(__Lock) {
        (__Power[index] && Bench.IsShort(index)).also { if (it && __FaultMonitoring) __Power[index] = false }
    }

    private fun IsPowered(index: Int) = synchronized(__Lock) { __Power[index] }

    private fun Mask(bit: (Int) -> Boolean) = (0 until PORTS).sumOf { if (bit(it)) 1 shl it else 0 }

    override fun SetLedState(port: NameId.PortId, isTurnedOn: Boolean) = synchronized(__Lock) { __Leds[port.GPIOIndex] = isTurnedOn }

    override fun SwitchLedTask(enable: Boolean) { __LedTask = enable }

    override fun SetPower(port: NameId.PortId, power: Boolean) {
        synchronized(__Lock) { __Power[port.GPIOIndex] = power }
        if (power) ReadFault(port.GPIOIndex)
    }

    override fun GetPower(port: NameId.PortId): Boolean {
        ReadFault(port.GPIOIndex)
        return IsPowered(port.GPIOIndex)
    }

    override fun GetPowerFault(port: NameId.PortId) = ReadFault(port.GPIOIndex)

    override fun SwitchPowerFaultMonitoring(enable: Boolean) {
        __FaultMonitoring = enable
        if (enable) for (i in 0 until PORTS) ReadFault(i)
    }

    override fun SwitchCurrentMeasure(port: NameId.PortId, enable: Boolean) = __Meter.Switch(port.GPIOIndex, enable)

    override fun GetMainGpioState(): UnitState = synchronized(__Lock) {
        val faults = (0 until PORTS).map { ReadFault(it) }
        UnitState(Mask { __Power[it] }, Mask { faults[it] }, Mask { __Leds[it] })
    }

    override fun GetIdeGpioState(): IdeUnitState = synchronized(__Lock) {
        val fault = ReadFault(IDE)
        IdeUnitState(__Power[IDE], fault)
    }

    private inner class Display : IDisplay {
        private val __Lines = Array(2) { CharArray(WIDTH) { ' ' } }
        private var __Line = 0
        private var __Column = 0
        val lines: List<String> get() = synchronized(this) { __Lines.map { String(it).trimEnd() } }

        private fun Changed() = println("[display] ${lines[0]} | ${lines[1]}")

        private fun Put(text: String) {
            for (c in text) if (__Column < WIDTH) __Lines[__Line][__Column++] = c
        }

        @Synchronized
        private fun ShowAddress() {
            val before = lines
            for ((line, text) in listOf(Ip(), Host()).withIndex()) {
                __Lines[line].fill(' ')
                __Line = line; __Column = 0
                Put(text)
            }
            if (lines != before) Changed()
        }

        override fun SwitchDisplayMonitoring(enable: Boolean) {
            if (enable) ShowAddress()
        }

        @Synchronized
        override fun ClearLine(line: Int) {
            if (line in 0..1) __Lines[line].fill(' ')
            Changed()
        }

        @Synchronized
        override fun SetPosition(address: Byte) {
            val a = (address.toInt() and 0xFF) % (2 * WIDTH)
            __Line = a / WIDTH; __Column = a % WIDTH
        }

        @Synchronized
        override fun WriteText(text: String) {
            Put(text)
            Changed()
        }

        @Synchronized
        override fun Clear() {
            __Lines.forEach { it.fill(' ') }
            __Line = 0; __Column = 0
            Changed()
        }

        private fun Ip() = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
        }.getOrNull() ?: "no network"

        private fun Host() = runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "unknown"
    }

    private inner class Meter : ICurrentMeter {
        private val __Samples = ArrayDeque<Pair<Long, PortMeasureCurrent>>()
        @Volatile private var __Index = -1
        private var __Running: Deferred<List<PortMeasureCurrent>>? = null

        override var averageMeasureSeconds = 5
        override var peakMeasureSeconds = 5

        private fun Rail(index: Int, rail: Int) = if (IsPowered(index)) Bench.LoadCurrent(index, rail) else 0.0

        private fun Sample(index: Int) = PortMeasureCurrent(Rail(index, 5), Rail(index, 12))

        fun Tick() {
            val index = __Index
            if (index < 0) return
            val sample = Sample(index)
            val now = System.currentTimeMillis()
            synchronized(__Samples) {
                __Samples.addLast(now to sample)
                while (__Samples.first().first < now - KEEP_MS) __Samples.removeFirst()
            }
        }

        fun Switch(index: Int, enable: Boolean) = synchronized(__Samples) {
            if (enable) {
                if (__Index != index) __Samples.clear()
                __Index = index
            } else if (__Index == index) __Index = -1
        }

        /** The samples of the measured port within the last seconds; none while no port is measured. */
        private fun Recent(seconds: Int): List<PortMeasureCurrent> = synchronized(__Samples) {
            if (__Index < 0) return emptyList()
            val since = System.currentTimeMillis() - seconds * 1000L
            __Samples.filter { it.first >= since }.map { it.second }
        }

        private fun Stat(seconds: Int, i5: Boolean, f: (List<Double>) -> Double) =
            Recent(seconds).map { if (i5) it.i5 else it.i12 }.let { if (it.isEmpty()) 0.0 else f(it) }

        private fun Latest() = synchronized(__Samples) { if (__Index < 0) null else __Samples.lastOrNull()?.second }

        override val currentI5 get() = Latest()?.i5 ?: 0.0
        override val currentI12 get() = Latest()?.i12 ?: 0.0
        override val averageI5 get() = Stat(averageMeasureSeconds, true) { it.average() }
        override val averageI12 get() = Stat(averageMeasureSeconds, false) { it.average() }
        override val peakI5 get() = Stat(peakMeasureSeconds, true) { it.max() }
        override val peakI12 get() = Stat(peakMeasureSeconds, false) { it.max() }

        override fun IsMeasureEnabled(gpioIndex: Int) = __Index == gpioIndex

        override fun GetMeasuresDump() = synchronized(__Samples) { __Samples.map { it.second } }

        override fun GetCalibrationData(is5V: Boolean, gpioIndex: Int) = 1.0

        @Synchronized
        override fun MeasurePortAsync(gpioIndex: Int, count: Int, timeoutMs: Int): Deferred<List<PortMeasureCurrent>>? {
            if (__Running?.isActive == true) return null
            val step = timeoutMs.toLong() / count.coerceAtLeast(1)
            return __Scope.async {
                List(count.coerceAtLeast(0)) { k ->
                    if (k > 0) delay(step)
                    Sample(gpioIndex)
                }
            }.also { __Running = it }
        }

        @Synchronized
        override fun StopMeasure() {
            __Running?.cancel()
            __Running = null
        }
    }
}
