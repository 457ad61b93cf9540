/*
 * Drives the CTL routes of a shared TestService over HTTP and checks their effect through
 * ctl/model, the measure routes and the display output. The class keeps one instance for all its
 * tests and closes the service once after them, so state carries over: tests that turn measuring
 * on switch it off again at the end, and the LED task test restores the flag it started from.
 * Loads are set by writing bench files named PORT.5 and PORT.12 before the port is powered, and
 * display text is read by capturing System.out around an action.
 */
package ralmeLor

import com.google.gson.JsonElement
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.NetworkInterface
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The CTL page's jobs through the router: power, measure, LEDs, the current meter and the display. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GpioTest {
    private val s = TestService()

    @AfterAll
    fun close() = s.close()

    /**
     * Lets a JSON tree be indexed like a map, as in measure["i5"]; asJsonObject throws if the
     * element is not an object.
     */
    private operator fun JsonElement.get(key: String): JsonElement = asJsonObject[key]

    /**
     * Model keys are lower case and differ from the route names: location "SATA3" is read back as
     * "sata3", and "IDE" as "ide1".
     */
    private fun Model(port: String) = s.Get("ctl/model")["ports"][port]

    /**
     * Posts {"location":port, field:on}; route and field come in pairs, such as set-power with
     * power or set-measure with measure.
     */
    private fun Set(route: String, port: String, field: String, on: Boolean) =
        s.Post(route, """{"location":"$port","$field":$on}""")

    /** Powers the port with these loads on its 5 V and 12 V rails and measures it. */
    private fun Measure(port: String, i5: String, i12: String) {
        // The file's text is the load the meter then reports: "250" reads back as 250 mA, and load
        // "B" on the 12 V rail reads back as 400 mA.
        File(s.bench, "$port.5").writeText(i5)
        File(s.bench, "$port.12").writeText(i12)
        Set("set-power", port, "power", true)
        Set("set-measure", port, "measure", true)
    }

    /**
     * Pairs the 5 V and 12 V currents so that one assertEquals compares both rails.
     */
    private fun Currents(measure: JsonElement) = measure["i5"].asDouble to measure["i12"].asDouble

    /**
     * Polls every 50 ms for up to 5 s, because measured values lag behind the switch; the final
     * assertEquals reads once more, so a timeout fails and shows the last value seen.
     */
    private fun <T> Soon(expected: T, actual: () -> T) {
        val end = System.currentTimeMillis() + 5000
        while (actual() != expected && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(expected, actual())
    }

    /** The display's two lines after the action, as the stand-in display prints them. */
    private fun Shown(action: () -> Unit): List<String> {
        // System.out is swapped only for the action and restored in finally, so a failing action
        // does not leave later output captured.
        val out = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { action() } finally { System.setOut(out) }
        // Only the last "[display] " line counts, which is the state after the action; its two
        // lines are joined by " | ". If the action prints no such line, last throws.
        return buffer.toString().lines().last { it.startsWith("[display] ") }.removePrefix("[display] ").split(" | ")
    }

    private fun Text(line: Int, text: String) = s.Post("display-set-text", """{"line":$line,"text":"$text"}""")

    @Test
    fun `set-power switches a port's power, the IDE port's too`() {
        for ((port, key) in listOf("SATA3" to "sata3", "IDE" to "ide1")) for (on in listOf(true, false)) {
            Set("set-power", port, "power", on)
            assertEquals(on, Model(key)["power"].asBoolean, "$port $on")
        }
    }

    @Test
    fun `set-measure marks the measured port`() {
        // Lists every port that has isMeasureEnabled set, so the assertion also proves that only
        // one port is marked.
        val measured = { s.Get("ctl/model")["ports"].asJsonObject.entrySet().filter { it.value["isMeasureEnabled"].asBoolean }.map { it.key } }
        Set("set-measure", "USB2", "measure", true)
        assertEquals(listOf("usb2"), measured())
        Set("set-measure", "USB2", "measure", false)
        assertEquals(listOf<String>(), measured())
    }

    @Test
    fun `set-led-state turns a port's LED on and off`() {
        for (on in listOf(true, false)) {
            s.Post("set-led-state", """{"location":"EXT","isTurnedOn":$on}""")
            assertEquals(on, Model("ext1")["isOperationLedOn"].asBoolean)
        }
    }

    @Test
    fun `switch-led-task turns the LED task over`() {
        // The flag is shared with earlier tests, so the test starts from its current value and
        // toggles twice, ending where it began.
        val before = s.Get("ctl/model")["isLedTaskEnabled"].asBoolean
        for (expected in listOf(!before, before)) {
            s.Get("switch-led-task")
            assertEquals(expected, s.Get("ctl/model")["isLedTaskEnabled"].asBoolean)
        }
    }

    @Test
    fun `get-measured-on-port gives the bench load's current while the port is powered`() {
        Measure("SATA4", "250", "B")
        // Worked case: 250 on the 5 V rail and load B on the 12 V rail give 250.0 to 400.0.
        Soon(250.0 to 400.0) { Currents(s.Get("get-measured-on-port")) }
        Set("set-power", "SATA4", "power", false)
        // With the power off both currents fall to 0 even though measuring is still on.
        Soon(0.0 to 0.0) { Currents(s.Get("get-measured-on-port")) }
        Set("set-measure", "SATA4", "measure", false)
    }

    @Test
    fun `get-ctl-measured-on-port names the measured port with current, average and peak, else Inactive`() {
        Measure("SATA5", "300", "120")
        Soon(300.0 to 120.0) { Currents(s.Get("get-measured-on-port")) }
        val measure = s.Get("get-ctl-measured-on-port")
        assertEquals("SATA 5", measure["currentPort"].asString)
        // Under a constant load the current, average and peak all equal the bench value, here 300
        // to 120.
        for (kind in listOf("current", "average", "peak")) assertEquals(300.0 to 120.0, Currents(measure[kind]), kind)
        Set("set-measure", "SATA5", "measure", false)
        val none = s.Get("get-ctl-measured-on-port")
        // With no port measured, the route names the port "Inactive" and reports zeros for all
        // three kinds.
        assertEquals("Inactive", none["currentPort"].asString)
        for (kind in listOf("current", "average", "peak")) assertEquals(0.0 to 0.0, Currents(none[kind]), kind)
    }

    @Test
    fun `update-ctl-seconds sets the average and peak seconds`() {
        s.Post("update-ctl-seconds", """{"field":"averageSeconds","value":3}""")
        s.Post("update-ctl-seconds", """{"field":"peakSeconds","value":9}""")
        val measure = s.Get("get-ctl-measured-on-port")
        assertEquals(3 to 9, measure["averageSeconds"].asInt to measure["peakSeconds"].asInt)
    }

    @Test
    fun `ctl get-measures-dump gives the measured port's samples`() {
        Measure("SATA6", "700", "0")
        // Waits for at least ten samples; the set of samples must then hold only the single pair
        // 700 to 0.
        Soon(true) { s.Get("ctl/get-measures-dump").asJsonArray.size() >= 10 }
        val samples = s.Get("ctl/get-measures-dump").asJsonArray.map { Currents(it) }.toSet()
        assertEquals(setOf(700.0 to 0.0), samples)
        Set("set-measure", "SATA6", "measure", false)
    }

    @Test
    fun `display-set-text writes a line anew and keeps the other`() {
        assertEquals(listOf("top", "bottom"), Shown { Text(0, "top"); Text(1, "bottom") })
        assertEquals(listOf("top", "2"), Shown { Text(1, "2") })
    }

    @Test
    fun `display-clear blanks both lines`() {
        Text(0, "a")
        Text(1, "b")
        assertEquals(listOf("", ""), Shown { s.Get("display-clear") })
    }

    @Test
    fun `show-ip shows the unit's address and host name`() {
        Text(0, "text")
        // show-ip replaces the text written just before; the address must belong to one of this
        // machine's interfaces.
        val (ip, host) = Shown { s.Get("show-ip") }
        val addresses = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
        assertTrue(addresses.any { it.hostAddress == ip }, ip)
        assertEquals(InetAddress.getLocalHost().hostName, host)
    }
}
