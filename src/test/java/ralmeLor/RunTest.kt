/*
 * Checks a run's lifecycle through the router: start, the progress and dialog routes, answers,
 * stop and stop-current-check, and the result and sub log routes once the run is over. One service
 * is shared by all tests, and each test waits for isRunning to turn false, so the next start does
 * not meet a run still in progress. The last test builds a RalmeLorContext directly with a GPIO
 * whose every call throws, and checks that the failing check is logged as an Error while the run
 * goes on. Expected texts come from GetString, so they follow the string resources.
 */
package ralmeLor

import com.google.gson.JsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import ralmeLor.common.IGpio
import ralmeLor.common.IUnitNetwork
import ralmeLor.common.NameId
import ralmeLor.progress.CheckType
import ralmeLor.progress.RalmeLorContext
import ralmeLor.settings.RalmeLorSettings
import sim.SimulatedControllers
import ralmeLor.progress.CheckResult

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RunTest {
    private val service = TestService()

    @AfterAll
    fun close() = service.close()

    private fun Start(settings: String) {
        service.Post("start", settings)
        // start returns before the run reports on it; the isRunning field shows that progress is
        // available.
        service.WaitFor { service.Get("diagnose-progress").asJsonObject.has("isRunning") }
    }

    private fun WaitDialog(): JsonObject {
        var dialog: JsonObject? = null
        // Polls until a dialog appears; the variable is kept outside the lambda so the last poll's
        // dialog can be returned.
        service.WaitFor { dialog = service.Get("diagnose-progress").asJsonObject["dialog"]?.asJsonObject; dialog != null }
        return dialog!!
    }

    private fun Answer(button: String, ports: String? = null) =
        service.Post("set-dialog-answer", """{"clickedButton":"$button"${ports?.let { ",\"specificResult\":$it" } ?: ""}}""")

    private fun Result(): JsonObject {
        service.WaitFor { !service.Get("diagnose-progress").asJsonObject["isRunning"].asBoolean }
        // The route keeps the last run's result, which is replaced just after the run ends
        Thread.sleep(500)
        return service.Get("diagnose-result").asJsonObject
    }

    private fun LogTexts(result: JsonObject) = result["log"].asJsonArray.map { it.asJsonObject["text"].asString }

    @Test
    fun `Join gives Error over Stopped over Success`() {
        // Error outranks Stopped, which outranks Success, and an empty list joins to Success.
        assertEquals(CheckResult.Error, CheckResult.Join(listOf(CheckResult.Stopped, CheckResult.Error, CheckResult.Success)))
        assertEquals(CheckResult.Stopped, CheckResult.Join(listOf(CheckResult.Success, CheckResult.Stopped)))
        assertEquals(CheckResult.Success, CheckResult.Join(listOf()))
    }

    @Test
    fun `a run shows its progress, dialog and log, and a StopCheck answer stops the check`() {
        Start("""{"selectedChecks":["PortsCheck"]}""")
        val dialog = WaitDialog()
        assertEquals("PortsSelection", dialog["type"].asString)
        assertEquals(NameId.PortId.portsWithoutEXTPata.map { it.name }, dialog["data"].asJsonArray.map { it.asString })
        val progress = service.Get("diagnose-progress").asJsonObject
        assertTrue(progress["isRunning"].asBoolean)
        // The title is CheckTitle filled with check 1 of 1 and the check's name.
        assertEquals(GetString("CheckTitle", 1, 1, GetString("PortsCheck")), progress["title"].asString)
        assertFalse(service.Get("get-check-timeover").asBoolean)
        val row = service.Get("get-progress-log", "0").asJsonObject["rows"].asJsonArray.single().asJsonObject
        assertEquals(GetString("PortsCheck"), row["text"].asString)
        // The sub log is still empty while the first dialog waits.
        assertEquals(0, service.Get("get-sublog-data", """{"parentRow":${row["id"]},"startIndex":0}""")
            .asJsonObject["rows"].asJsonArray.size())

        Answer("StopCheck")
        val result = Result()
        assertEquals("Stopped", result["results"].asJsonObject["PortsCheck"].asString)
        val checkRow = result["log"].asJsonArray[0].asJsonObject
        assertEquals("Stopped", checkRow["result"].asString)
        val subLog = service.Get("get-result-sublog-data", """{"parentRow":${checkRow["id"]},"startIndex":0}""").asJsonObject
        assertEquals(GetString("PortsCheckStopped"), subLog["rows"].asJsonArray.single().asJsonObject["text"].asString)
        // A run with a stopped check ends with AllChecksFinished, while a run that completes ends
        // with AllChecksCompleted.
        assertEquals(GetString("AllChecksFinished"), LogTexts(result).last())
    }

    @Test
    fun `an empty port selection ends the ports check with Success and the summary row`() {
        Start("""{"selectedChecks":["PortsCheck"]}""")
        WaitDialog()
        Answer("Yes", "[]")
        val result = Result()
        assertEquals("Success", result["results"].asJsonObject["PortsCheck"].asString)
        assertEquals(GetString("AllChecksCompleted"), LogTexts(result).last())
    }

    @Test
    fun `stop during a dialog ends the run and records the checks not run as Stopped, without a summary`() {
        Start("""{"selectedChecks":["PortsCheck","OctopusFanCheck"]}""")
        WaitDialog()
        service.Get("stop")
        val result = Result()
        // The check that never started is recorded as Stopped too, and the log holds only the
        // first check's row, with no summary.
        assertEquals(mapOf("PortsCheck" to "Stopped", "OctopusFanCheck" to "Stopped"),
            result["results"].asJsonObject.entrySet().associate { it.key to it.value.asString })
        assertEquals(listOf(GetString("PortsCheck")), LogTexts(result))
    }

    @Test
    fun `stop-current-check stops only the current check and the run goes on`() {
        Start("""{"selectedChecks":["PortsCheck","OctopusFanCheck"]}""")
        WaitDialog()
        service.Get("stop-current-check")
        val result = Result()
        assertEquals("Stopped", result["results"].asJsonObject["PortsCheck"].asString)
        // The next check still runs; without octopus mode in this service, the fan check ends in
        // Error.
        assertEquals("Error", result["results"].asJsonObject["OctopusFanCheck"].asString)
        assertEquals(GetString("AllChecksFinished"), LogTexts(result).last())
    }

    @Test
    fun `a check that throws is an Error and the run goes on`() {
        // A dynamic proxy implements IGpio so that every method call throws.
        val failingGpio = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IGpio::class.java)) { _, _, _ ->
            throw IllegalStateException("GPIO board fault")
        } as IGpio
        val settings = RalmeLorSettings(selectedChecks = listOf(CheckType.ShortCircuitAndElectricCheck, CheckType.OctopusFanCheck))
        val context = RalmeLorContext(settings, failingGpio, SimulatedControllers(failingGpio), null, object : IUnitNetwork {})
        // Start returns a deferred result, and runBlocking waits for it.
        val result = runBlocking { context.Start().await() }
        assertEquals(mapOf(CheckType.ShortCircuitAndElectricCheck to CheckResult.Error, CheckType.OctopusFanCheck to CheckResult.Error), result.results)
        val texts = result.log.GetRows(0).map { it.text }
        assertTrue(texts.contains(GetString("InternalError", "GPIO board fault")))
        // A run whose checks threw still ends with AllChecksCompleted, unlike a run with a stopped
        // check.
        assertEquals(GetString("AllChecksCompleted"), texts.last())
    }
}
