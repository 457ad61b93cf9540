/*
 * Checks read-only routes of a TestService against values known without the service: a fresh
 * RalmeLorSettings, the project.version system property, the machine's /proc/cpuinfo, and the
 * status codes of the web pages. All tests share one service, which is closed after the last test.
 */
package ralmeLor

import com.google.gson.Gson
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ralmeLor.settings.RalmeLorSettings

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServiceTest {
    private val service = TestService()

    @AfterAll
    fun close() = service.close()

    @Test
    fun `get-settings answers the default settings with lower-case names`() {
        val settings = service.Get("get-settings").asJsonObject
        val defaults = RalmeLorSettings()
        // The JSON keys lower-case only the first letter of each property name: ReadWriteDuration
        // becomes readWriteDuration and MC5V becomes mC5V. Map keys such as EXT stay as they are.
        assertEquals(Gson().toJsonTree(defaults.selectedChecks), settings["selectedChecks"])
        assertEquals(defaults.ReadWriteDuration, settings["readWriteDuration"].asInt)
        assertEquals(defaults.MC5V.minValue, settings["mC5V"].asJsonObject["minValue"].asInt)
        assertEquals(
            defaults.PortsSettings.getValue(ralmeLor.common.NameId.PortId.EXT).minReadSpeed,
            settings["portsSettings"].asJsonObject["EXT"].asJsonObject["minReadSpeed"].asInt
        )
    }

    @Test
    fun `product version is the build's version`() {
        val version = System.getProperty("project.version")
        assertEquals(version, service.Get("get-product-version").asString)
        assertEquals(version, service.Get("version-short").asString)
    }

    @Test
    fun `processor stress params describe this machine`() {
        val params = service.Get("get-processor-stress-params").asJsonObject
        // Reading /proc/cpuinfo ties this test to Linux. Each line starting with "processor"
        // counts one logical core, and the name is the first "model name" line after its colon,
        // trimmed.
        val cpuInfo = File("/proc/cpuinfo").readLines()
        assertEquals(cpuInfo.count { it.startsWith("processor") }, params["logicalCoresCount"].asInt)
        assertEquals(cpuInfo.first { it.startsWith("model name") }.substringAfter(':').trim(), params["processorName"].asString)
        assertEquals(RalmeLorSettings().CriticalProcessorTemperature, params["criticalTemperature"].asInt)
    }

    @Test
    fun `each page answers HTML`() {
        assertEquals(200, service.Send("").statusCode())
        for (page in listOf("progress", "result", "ctl", "wifi", "regression")) {
            // A page asked for without its file answers 301. HttpClient follows no redirects by
            // default, so the test sees that status as it was sent.
            assertEquals(301, service.Send(page).statusCode())
            val response = service.Send("$page/index.html")
            assertEquals(200, response.statusCode())
            assertTrue(response.headers().firstValue("content-type").get().startsWith("text/html"))
        }
    }
}
