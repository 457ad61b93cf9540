/*
 * Drives the short circuit and electric check end to end through the router of one shared
 * TestService, whose octopus board runs for the whole class. Each test sets octopus mode and then
 * calls Run. Run posts start with a single selected check, polls the wait status and the progress,
 * gives each new wait to a step lambda, and answers closing dialogs with Yes until the run stops;
 * it then returns the check's result. The bench folder is the shared state: step lambdas write or
 * delete <PORT>.<rail> files holding "SC" for a short or a load in mA, and clearBench removes them
 * before each test. Afterwards, Logs reads the sub logs by port for the assertions.
 */
package ralmeLor

import com.google.gson.JsonElement
import java.io.File
import java.util.Collections.indexOfSubList
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The short circuit and electric check through the router, with an operator at the bench (manual) or the octopus. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShortCircuitCheckTest {
    /**
     * StartOctopus runs at construction, so the octopus.port property and the board process exist
     * before any test; close stops the board.
     */
    private val s = TestService().apply { StartOctopus() }
    private val waits = mutableListOf<String>() // "port: message" of each wait of the last run
    /**
     * The type of the last closing dialog that Run answered with Yes, or null if it answered none.
     */
    private var finalDialog: String? = null
    private var endDialog: String? = null // the dialog still open when the run ended
    private val all = "ShortCircuitAndElectricCheck"
    private val extPata = "ExtPataShortCircuitAndElectricCheck"
    /**
     * These values reappear in the expected log rows, as "500.0 mA" on the 5V rail and "550.0 mA"
     * on the 12V rail.
     */
    private val engaged = mapOf("5" to "500", "12" to "550") // mA of the operator's test loads, within MC5V, MC12V

    @AfterAll
    fun close() = s.close()

    @BeforeEach
    fun clearBench() {
        // Deletes only the .5 and .12 rail files, so a short or load left by an earlier test
        // cannot reach the next one; other bench files stay.
        s.bench.listFiles { f -> f.extension == "5" || f.extension == "12" }?.forEach { it.delete() }
    }

    /**
     * Lets JSON be read as status["message"]. A missing key fails here because the result is
     * declared non-null, and a non-object element fails in asJsonObject.
     */
    private operator fun JsonElement.get(key: String): JsonElement = asJsonObject[key]

    /**
     * set-octopus-mode answers the mode that is now set, so comparing it with the request proves
     * that the switch took effect.
     */
    private fun Octopus(on: Boolean) = assertEquals(on, s.Get("set-octopus-mode", "$on").asBoolean)

    private fun Load(port: String, rail: String, load: String?) {
        // Port "SATA 1" with rail "5" gives SATA1.5. Any port starting with EXT, such as "EXT IDE
        // 3.5\" PATA", gives EXT.5. A null load deletes the file.
        val file = File(s.bench, (if (port.startsWith("EXT")) "EXT" else port.replace(" ", "")) + ".$rail")
        if (load == null) file.delete() else file.writeText(load)
    }

    /** Places or removes on the bench what the wait asks for. */
    private fun Bench(port: String, message: String) {
        // The rail is the first "<digits>V" in the message, so "Place short circuit on 12V rail"
        // gives "12". A message with no rail, such as the empty wait, leaves the bench untouched.
        // Place writes SC, Engage writes the engaged mA, and any other message (Remove, Disengage)
        // deletes the file.
        val rail = Regex("(\\d+)V").find(message)?.groupValues?.get(1) ?: return
        Load(port, rail, if (message.startsWith("Place")) "SC" else if (message.startsWith("Engage")) engaged.getValue(rail) else null)
    }

    private fun Continue() = s.Get("continue-short-circuit")

    /** Runs the check, answering each new wait with step and the closing dialog with Yes; gives the result. */
    private fun Run(check: String, settings: String = "", step: (String, String) -> Unit = { p, m -> Bench(p, m); Continue() }): String {
        waits.clear()
        finalDialog = null
        // The settings text is spliced in after the selectedChecks array, so it must start with a
        // comma, as in ","octopusMC5V_A":{...}". An empty string keeps the defaults.
        s.Post("start", """{"selectedChecks":["$check"]$settings}""")
        try {
            // This first waits until the run reports itself running, so the loop below cannot see
            // the idle state from before the start and end at once.
            s.WaitFor { s.Get("diagnose-progress")["isRunning"].asBoolean }
            s.WaitFor(90_000) {
                val status = s.Get("get-short-circuit-wait-status")
                val wait = s.Get("port-name").asString + ": " + status["message"].asString
                // A wait is recorded and answered only when it differs from the last one. A wait
                // still shown while its answer is handled is therefore not answered twice, and two
                // identical waits in a row count as one.
                if (status["isWaiting"].asBoolean && waits.lastOrNull() != wait) {
                    waits += wait
                    step(wait.substringBefore(": "), status["message"].asString)
                }
                val progress = s.Get("diagnose-progress")
                // This goes through JsonObject's own get, which gives null when progress has no
                // dialog; the extension above would fail instead.
                val dialog = progress.asJsonObject["dialog"]?.get("type")?.asString
                // Only these two dialog types are answered; any other dialog stays open.
                if (dialog == "CloseSubLog" || dialog == "SubLogInfo") {
                    finalDialog = dialog
                    s.Post("set-dialog-answer", """{"clickedButton":"Yes"}""")
                }
                (!progress["isRunning"].asBoolean).also { if (it) endDialog = dialog }
            }
        } finally {
            // Stopping in finally keeps a timeout or a failing step from leaving the check running
            // into the next test.
            s.Get("stop")
        }
        val log = s.Get("get-progress-log", "0")["rows"]
        // Waits until diagnose-result carries the same log as the progress rows read from "0", so
        // the result below belongs to the finished run.
        s.WaitFor { s.Get("diagnose-result")["log"] == log }
        return s.Get("diagnose-result")["results"][check].asString
    }

    private fun Rows(id: Int) = s.Get("get-sublog-data", """{"parentRow":$id,"startIndex":0}""")["rows"].asJsonArray

    /** Each port's sub log of the last run, by port ("SATA 1"). */
    private fun Logs() = Rows(1).filter { it.asJsonObject.has("id") }
        .associate { it["text"].asString.removePrefix("Port ") to Rows(it["id"].asInt).map { r -> r["text"].asString } }

    /**
     * Passes only when expected appears as a contiguous run inside log; on failure the message
     * shows the whole log.
     */
    private fun assertRows(expected: List<String>, log: List<String>) = assertTrue(indexOfSubList(log, expected) >= 0, "$log")

    @Test
    fun `manual - a SATA port passes when the bench follows the dialogs, skip-check stops`() {
        Octopus(false)
        val faults = mutableListOf<Boolean>()
        // The first wait on any port but SATA 1 is answered with skip-check, so the run ends
        // Stopped and SATA 2 records only its first wait. At each Place wait on SATA 1, the test
        // records whether sata1 is powered with a power fault; there are two such waits, for 5V
        // and then 12V.
        val result = Run(all) { port, message ->
            if (port != "SATA 1") s.Get("skip-check") else {
                Bench(port, message)
                if (message.startsWith("Place")) faults += s.Get("ctl/model")["ports"]["sata1"].let { it["power"].asBoolean && it["isPowerFault"].asBoolean }
                Continue()
            }
        }
        assertEquals("Stopped", result)
        // The empty entry is a wait with no message between the short test and the load test;
        // Bench finds no rail in it and only continues.
        val dialogs = listOf("Place short circuit on 5V rail", "Remove short circuit from 5V rail", "Place short circuit on 12V rail",
            "Remove short circuit from 12V rail", "", "Engage 5V test load", "Disengage 5V test load", "Engage 12V test load", "Disengage 12V test load")
        assertEquals(dialogs.map { "SATA 1: $it" } + "SATA 2: Place short circuit on 5V rail", waits)
        assertEquals(listOf(true, true), faults)
        val logs = Logs()
        assertEquals(listOf("SATA 1", "SATA 2"), logs.keys.toList())
        assertTrue(logs.getValue("SATA 1").containsAll(listOf("SHORT CIRCUIT TEST PASSED", "5V rail test load current is 500.0 mA",
            "12V rail test load current is 550.0 mA", "DISK CURRENT TEST PASSED")))
        assertEquals("Stop check short circuit and current measure", logs.getValue("SATA 2").last())
    }

    @Test
    fun `octopus - SATA ports pass both short tests, SATA 1 the loads A, B, C, the others their voltages, skip-port stops`() {
        Octopus(true)
        // In octopus mode SATA 1 waits once with an empty message and is continued, while SATA 2
        // to 6 are answered with skip-port. The asserts below expect only the SATA ports to pass
        // the short test, and only SATA 1 and the non-SATA ports to pass the current test.
        assertEquals("Stopped", Run(all) { port, _ -> if (port == "SATA 1") Continue() else s.Get("skip-port") })
        assertEquals((1..6).map { "SATA $it: " }, waits)
        val logs = Logs()
        assertEquals((1..6).map { "SATA $it" } + listOf("IDE", "USB 1", "USB 2", "EXT"), logs.keys.toList())
        for ((port, log) in logs) {
            assertEquals(port.startsWith("SATA"), "SHORT CIRCUIT TEST PASSED" in log, port)
            assertEquals(port == "SATA 1" || !port.startsWith("SATA"), "DISK CURRENT TEST PASSED" in log, port)
        }
        // Loads A, B and C are expected at 100, 400 and 1200 mA on both rails, printed with one
        // decimal, as in "[B] is 400.0 mA".
        for (rail in listOf(5, 12)) for ((load, mA) in listOf("A" to 100, "B" to 400, "C" to 1200))
            assertTrue("${rail}V rail octopus test load current [$load] is $mA.0 mA" in logs.getValue("SATA 1"), "$rail $load")
        assertEquals("Skip check on port SATA 2", logs.getValue("SATA 2").last())
    }

    @Test
    fun `manual - a short on a second port fails the short test, and so does skip-short-circle, each asking to remove the short`() {
        Octopus(false)
        // At SATA 1's Place wait a short is also put on SATA 2's 5V rail with its power on, so the
        // check sees the short on a second port; Remove clears both shorts. SATA 1's Engage wait
        // is answered with skip-port. SATA 2's Place wait gets skip-short-circle and continue, and
        // its Engage wait gets skip-check, so each port records exactly three waits.
        val result = Run(all) { port, message ->
            when {
                port == "SATA 1" && message.startsWith("Place") -> {
                    Bench(port, message)
                    Load("SATA 2", "5", "SC")
                    s.Post("set-power", """{"location":"SATA2","power":true}""")
                    Continue()
                }
                message.startsWith("Remove") -> { Bench(port, message); Load("SATA 2", "5", null); Continue() }
                port == "SATA 1" -> s.Get("skip-port")
                message.startsWith("Place") -> { s.Get("skip-short-circle"); Continue() }
                else -> s.Get("skip-check")
            }
        }
        assertEquals("Stopped", result)
        val dialogs = listOf("Place short circuit on 5V rail", "Remove short circuit from 5V rail", "Engage 5V test load")
        assertEquals(dialogs.map { "SATA 1: $it" } + dialogs.map { "SATA 2: $it" }, waits)
        val logs = Logs()
        assertRows(listOf("Place short circuit on 5V rail", "Current SC state: Active on such ports:", "SATA2 ",
            "Remove short circuit from 5V rail", "SC signal is inactive", "SHORT CIRCUIT TEST FAILED", "DISK CURRENT TEST"), logs.getValue("SATA 1"))
        assertRows(listOf("Place short circuit on 5V rail", "Skipped check short circuit on SATA2 5V line",
            "Remove short circuit from 5V rail", "SC signal is inactive", "SHORT CIRCUIT TEST FAILED", "DISK CURRENT TEST"), logs.getValue("SATA 2"))
    }

    @Test
    fun `octopus - a board lost during the check fails it, closes its dialog, and octopus mode can be left`() {
        Octopus(true)
        try {
            // The step kills the board at the first wait, so the check loses the octopus. The run
            // ends in Error, and no dialog is still open at the end.
            assertEquals("Error", Run(all) { _, _ ->
                s.StopOctopus()
                Continue()
            })
            assertNull(endDialog)
        } finally {
            // Restarts the board that the class shares, then leaves octopus mode through Send so
            // the answer is not asserted here; get-octopus-mode checks it afterwards.
            s.StartOctopus()
            s.Send("set-octopus-mode?param=false")
        }
        assertFalse(s.Get("get-octopus-mode").asBoolean)
    }

    @Test
    fun `octopus - a load current outside the preset fails the EXT PATA adapter's test on the EXT connector`() {
        Octopus(true)
        // The preset asks 200-300 mA of load A while the board gives 100 mA, as the "5V line
        // current 100.0 mA" row shows, so the wait times out and the adapter's current test fails.
        assertEquals("Error", Run(extPata, ""","octopusMC5V_A":{"voltage":5,"minValue":200,"maxValue":300}"""))
        assertEquals("CloseSubLog", finalDialog)
        val log = Logs().getValue("EXT PATA adapter")
        assertRows(listOf("Waiting for 5V rail octopus test load current [A] to match the preset", "5V line current 100.0 mA"), log)
        assertTrue("Octopus timed out. Test load current [A] is out of range (200-300mA)." in log, "$log")
        assertEquals("DISK CURRENT TEST FAILED", log.last())
    }

    @Test
    fun `octopus - a voltage outside the limits fails, also when the check is skipped after`() {
        Octopus(true)
        // The DSK5V limits are 4.5 to 4.9 V for loads A, B and C. The board's 5.00 V lies above
        // them, so SATA 1 fails; skip-check on the later ports leaves the result at Error.
        val range = """{"loadA_Upper":4.9,"loadA_Lower":4.5,"loadB_Upper":4.9,"loadB_Lower":4.5,"loadC_Upper":4.9,"loadC_Lower":4.5}"""
        val result = Run(all, ""","octopusVoltageSettings":{"DSK5V":$range}""") { port, _ -> if (port == "SATA 1") Continue() else s.Get("skip-check") }
        assertEquals("Error", result)
        assertEquals("CloseSubLog", finalDialog)
        assertEquals(listOf("5V rail octopus test load voltage is 5.00 V", "Test load [A]. Voltage (5.00 V) is out of range (4.50-4.90 V).",
            "DISK CURRENT TEST FAILED"), Logs().getValue("SATA 1").takeLast(3))
    }

    @Test
    fun `manual - the EXT PATA adapter passes its current test on the EXT connector`() {
        Octopus(false)
        // The wait port is "EXT IDE 3.5\" PATA", which Load maps to the EXT files, while the sub
        // log is keyed "EXT PATA adapter".
        assertEquals("Success", Run(extPata))
        val dialogs = listOf("Engage 5V test load", "Disengage 5V test load", "Engage 12V test load", "Disengage 12V test load")
        assertEquals(dialogs.map { "EXT IDE 3.5\" PATA: $it" }, waits)
        val log = Logs().getValue("EXT PATA adapter")
        assertTrue(log.containsAll(listOf("5V rail test load current is 500.0 mA", "12V rail test load current is 550.0 mA")), "$log")
        assertEquals("DISK CURRENT TEST PASSED", log.last())
    }
}
