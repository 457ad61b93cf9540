/*
 * Tests the octopus routes of a shared TestService: opening and closing the board through the mode
 * route, manual loads through ctl/set-load-enable, raw board commands, and the fan check run
 * through start. StartOctopus returns the link path that the board is reached on, and the board
 * process is found among this JVM's descendants by that path so it can be paused and resumed with
 * signals. Because the service lives for the whole class, each test first sets the mode it needs
 * and takes back any load it engaged. The last test builds command bytes from OctoCommand
 * directly, without the service.
 */
package ralmeLor

import com.google.gson.JsonObject
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ralmeLor.common.NameId.PortId
import ralmeLor.octopus.OctoCommand
import ralmeLor.octopus.OctoLoad

/**
 * The octopus routes, manual loads and the fan check through the router, with the stand-in board
 * on a pseudo-terminal; the board records engaged loads as bench files (PORT.5, PORT.12).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class OctopusTest {
    private val service = TestService()
    private val link = service.StartOctopus()

    @AfterAll
    fun close() = service.close()

    /**
     * The route answers whether the mode is on afterwards, so Mode(false) returns false when it
     * succeeds, and Mode(true) returns false when the board could not be opened.
     */
    private fun Mode(on: Boolean) = service.Get("set-octopus-mode", "$on").asBoolean

    private fun Load(port: String, enable: Boolean, rail: String, load: String) = service.Post(
        "ctl/set-load-enable", """{"port":"$port","enable":$enable,"rail":"$rail","load":"$load"}"""
    ).asJsonObject

    /**
     * Maps each rail file to its load letter, for example "SATA1.5" to "B"; an empty map means no
     * load is engaged on the board.
     */
    private fun BenchLoads() = service.bench.list()!!.filter { it.endsWith(".5") || it.endsWith(".12") }
        .associateWith { File(service.bench, it).readText() }

    private fun HddAll() = service.Get("octopus-hdd-all").asJsonObject

    /**
     * Finds the board process by the link path in its command line and sends it kill -NAME: STOP
     * freezes its replies and CONT resumes them. get() throws if no such process is running.
     */
    private fun Signal(name: String) {
        val board = ProcessHandle.current().descendants()
            .filter { it.info().commandLine().orElse("").contains(link) }.findFirst().get()
        ProcessBuilder("kill", "-$name", "${board.pid()}").start().waitFor()
    }

    /**
     * Runs the fan check; returns its result and its sub log rows as "type: text", read from the run
     * itself: diagnose-result keeps the previous run's result until this one ends, and alike outcomes read alike.
     */
    private fun RunFanCheck(): Pair<String, List<String>> {
        service.Post("start", """{"selectedChecks":["OctopusFanCheck"]}""")
        // Held outside the lambda so that the last polled row can be read after WaitFor returns.
        var row: JsonObject? = null
        service.WaitFor(30_000) {
            // The fan check is the only selected check, so its row is the first row of the
            // progress log.
            row = service.Get("get-progress-log", "0").asJsonObject["rows"].asJsonArray.firstOrNull()?.asJsonObject
            row?.get("completed")?.asBoolean == true
        }
        // The sub log is fetched while the run still holds it, before waiting for isRunning to
        // turn false.
        val sub = service.Get("get-sublog-data", """{"parentRow":${row!!["id"]},"startIndex":0}""")
        // Waiting for the run to end keeps the next test's start from overlapping this run.
        service.WaitFor { !service.Get("diagnose-progress").asJsonObject["isRunning"].asBoolean }
        return row!!["result"].asString to sub.asJsonObject["rows"].asJsonArray.map {
            "${it.asJsonObject["type"].asString}: ${it.asJsonObject["text"].asString}"
        }
    }

    @Test
    fun `octopus mode opens the board and closes it`() {
        assertTrue(Mode(true))
        assertTrue(service.Get("get-octopus-mode").asBoolean)
        assertFalse(Mode(false))
        assertFalse(service.Get("get-octopus-mode").asBoolean)
        // Once the board is closed, octopus-hdd-all answers an empty object.
        assertEquals(JsonObject(), HddAll())
    }

    @Test
    fun `octopus mode is refused with no board at the setting's path`() {
        // The mode is closed first so that the next open reads the changed property; finally puts
        // the link path back for the other tests.
        Mode(false)
        System.setProperty("octopus.port", File(service.bench, "no-board").path)
        try {
            assertFalse(Mode(true))
            assertFalse(service.Get("get-octopus-mode").asBoolean)
        } finally {
            System.setProperty("octopus.port", link)
        }
    }

    @Test
    fun `octopus-clear and octopus-hdd-all get the board's replies`() {
        Mode(true)
        assertTrue(service.Get("octopus-clear").asBoolean)
        val hdd = HddAll()
        assertEquals("Ok", hdd["resultType"].asString)
        assertEquals(0x29, hdd["commandByte"].asInt)
        // The board answers with the same byte it was sent.
        assertEquals(0x29, hdd["responseByte"].asInt)
    }

    @Test
    fun `a manual load engages the board and answers its voltage`() {
        Mode(true)
        val answer = Load("SATA1", true, "5V", "B")
        assertEquals("", answer["error"].asString)
        assertEquals("4.995", answer["voltage"].asString) // 5 V in the board's 24.4/127 V steps
        assertEquals(mapOf("SATA1.5" to "B"), BenchLoads())
        Load("SATA1", false, "5V", "B")
    }

    @Test
    fun `an identification on a USB port keeps pass-through, and the next on SATA clears the board`() {
        Mode(true)
        service.Disk("USB1", "Stick")
        service.Disk("SATA1", "Model")
        Load("SATA2", true, "5V", "B")
        // Identifying on USB leaves the SATA2 load engaged; the SATA identification that follows
        // clears every load, as the empty map shows.
        assertEquals("Stick", service.Get("identify-device", "\"USB1\"").asString)
        assertEquals(setOf("SATA2.5"), BenchLoads().keys)
        assertEquals("Model", service.Get("identify-device", "\"SATA1\"").asString)
        assertEquals(mapOf<String, String>(), BenchLoads())
        Load("SATA2", false, "5V", "B")
    }

    @Test
    fun `an SC load on a USB or EXT port is refused`() {
        Mode(true)
        for (port in listOf("USB1", "EXT"))
            assertEquals("SC load is not allowed for this port", Load(port, true, "12V", "SC")["error"].asString)
        // Neither refused request left a bench file, so no load was engaged.
        assertEquals(mapOf<String, String>(), BenchLoads())
    }

    @Test
    fun `disabling the last load clears the board`() {
        Mode(true)
        Load("SATA3", true, "12V", "A")
        assertEquals(setOf("SATA3.12"), BenchLoads().keys)
        // An empty error field means the request succeeded.
        assertEquals("", Load("SATA3", false, "12V", "A")["error"].asString)
        assertEquals(mapOf<String, String>(), BenchLoads())
    }

    @Test
    fun `ctl model shows each port's load and its voltage`() {
        Mode(true)
        Load("SATA2", true, "12V", "C")
        try {
            val ports = service.Get("ctl/model").asJsonObject["ports"].asJsonObject
            // The model lists ten ports; only sata2 shows an enabled load and a voltage.
            assertEquals(10, ports.size())
            for ((name, port) in ports.entrySet()) {
                val load = port.asJsonObject["manualPortLoad"].asJsonObject
                val sata2 = name == "sata2"
                assertEquals(sata2, load["enable"].asBoolean, name)
                // 12 V in steps of 24.4/127 V gives 62 steps, and 62 × 24.4 / 127 ≈ 11.912; the
                // 0.0005 tolerance absorbs the floating-point remainder.
                assertEquals(if (sata2) 11.912 else 0.0, port.asJsonObject["manualVoltage"].asDouble, 0.0005, name)
            }
            assertEquals("C", ports["sata2"].asJsonObject["manualPortLoad"].asJsonObject["load"].asString)
        } finally {
            Load("SATA2", false, "12V", "C")
        }
    }

    @Test
    fun `the fan check steps through B, C, SC and B`() {
        Mode(true)
        // The sub log can hold other rows, so only the fan-load lines are compared.
        val (result, rows) = RunFanCheck()
        assertEquals("Success", result)
        val step = "Info: Fan port load"
        // Each step logs the protection state, and C, SC and the last B add a line comparing it
        // with the expected state; the first B has no comparison line.
        assertEquals(
            listOf(
                "$step B: overcurrent protection Inactive",
                "$step C: overcurrent protection Inactive",
                "$step C: overcurrent protection Inactive, expected Inactive: OK",
                "$step SC: overcurrent protection Active",
                "$step SC: overcurrent protection Active, expected Active: OK",
                "$step B: overcurrent protection Inactive",
                "$step B: overcurrent protection Inactive, expected Inactive: OK"
            ),
            rows.filter { it.startsWith(step) }
        )
    }

    @Test
    fun `the fan check without an octopus is an error`() {
        Mode(false)
        // Without the board the sub log holds only the error row.
        assertEquals("Error" to listOf("Error: The octopus board is not connected"), RunFanCheck())
    }

    @Test
    fun `a silent board times out and replies piled up overflow`() {
        Mode(true)
        // While the board is paused both commands time out, and their replies stay queued until
        // CONT.
        Signal("STOP")
        try {
            repeat(2) { assertEquals("Timeout", HddAll()["resultType"].asString) }
        } finally {
            Signal("CONT")
        }
        Thread.sleep(300) // both late replies arrive
        // The third command finds both late replies pending and reports Overflow, with
        // responseByte -1.
        val overflow = HddAll()
        assertEquals("Overflow", overflow["resultType"].asString)
        assertEquals(-1, overflow["responseByte"].asInt)
        // The overflowing command's own reply still comes late and would answer the next command;
        // opening the port anew drops it.
        Mode(false)
        Thread.sleep(200)
        assertTrue(Mode(true))
    }

    @Test
    fun `commands carry the load in the top bits and the board's target below`() {
        // The load sits in the top two bits (0x00, 0x40, 0x80, 0xC0) and the target in the bits
        // below.
        val loads = mapOf(OctoLoad.A to 0x00, OctoLoad.B to 0x40, OctoLoad.C to 0x80, OctoLoad.SC to 0xC0)
        val rails = mapOf(
            PortId.SATA1 to listOf(0x11, 0x12), PortId.SATA2 to listOf(0x01, 0x02),
            PortId.SATA3 to listOf(0x13, 0x14), PortId.SATA4 to listOf(0x0F, 0x10),
            PortId.SATA5 to listOf(0x1F, 0x20), PortId.SATA6 to listOf(0x0D, 0x0E),
            PortId.EXT to listOf(0x26, 0x27), PortId.USB1 to listOf(0x21), PortId.USB2 to listOf(0x22)
        )
        for ((load, bits) in loads) {
            for ((port, targets) in rails)
                // zip pairs V5 with the first target and V12 with the second; USB ports list a
                // single target, so only their V5 rail is checked.
                for ((rail, target) in listOf(PowerRail.V5, PowerRail.V12).zip(targets))
                    // Worked case: load C on SATA1's 5 V rail is 0x80 or 0x11 = 0x91, which toByte
                    // turns into -111 for the byte comparison.
                    assertEquals((bits or target).toByte(), OctoCommand.Load(load).Port(port).Power(rail).bits,
                        "$load $port $rail")
            // The fan and USB-C each have one target, 0x28 and 0x25, under the same load bits.
            assertEquals((bits or 0x28).toByte(), OctoCommand.Load(load).Fan().bits, "$load fan")
            assertEquals((bits or 0x25).toByte(), OctoCommand.Load(load).UsbC().bits, "$load USB-C")
        }
    }
}
