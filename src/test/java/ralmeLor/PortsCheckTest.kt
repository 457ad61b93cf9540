/*
 * Runs the ports check and the disk routes against a new TestService in each test, since JUnit
 * creates a fresh instance per test and the service is closed after each one. Disks are image
 * files in the bench directory (PORT.img) created by Disk, and the test reads and writes them
 * directly in 512-byte sectors; flag files such as USB2.flash and write-protection change how a
 * port behaves. A run goes through start, then a PortsSelection dialog answered with the ports to
 * check, then another PortsSelection listing the ports that remain, and an empty answer ends it.
 * After the run, the result sub log holds one row per checked port, each with a log of its own.
 */
package ralmeLor

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.io.RandomAccessFile
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortsCheckTest {
    private val service = TestService()
    /**
     * Holds the last dialog seen; NextDialog skips any dialog equal to it, so a dialog still on
     * screen is not taken for the next one.
     */
    private var dialog: JsonElement? = null

    @AfterEach
    fun close() = service.close()

    /**
     * Worked case: Port("EXT", "NVMe", min = 100) gives
     * "EXT":{"minReadSpeed":100,"minWriteSpeed":100,"exceptedName":"NVMe"}.
     */
    private fun Port(name: String, model: String, min: Int = 10) =
        """"$name":{"minReadSpeed":$min,"minWriteSpeed":$min,"exceptedName":"$model"}"""

    /**
     * readWriteDuration 1 makes each speed attempt last 1 s, which keeps a port's run near 9 s.
     */
    private fun Start(vararg ports: String) = service.Post("start",
        """{"selectedChecks":["PortsCheck"],"readWriteDuration":1,"portsSettings":{${ports.joinToString(",")}}}""")

    /** Waits for a dialog of the type other than the last one seen. */
    private fun NextDialog(type: String): JsonObject {
        service.WaitFor(90_000) {
            val next = service.Get("diagnose-progress").asJsonObject["dialog"]
            (next?.asJsonObject?.get("type")?.asString == type && next != dialog).also { if (it) dialog = next }
        }
        return dialog!!.asJsonObject
    }

    /**
     * Answer("SATA1", "SATA2") posts specificResult ["SATA1","SATA2"], and Answer() posts an empty
     * list, which ends the selection.
     */
    private fun Answer(vararg ports: String) =
        service.Post("set-dialog-answer", """{"clickedButton":"Yes","specificResult":[${ports.joinToString(",") { "\"$it\"" }}]}""")

    private fun Result(): String {
        // The results field appears only once the run has finished.
        service.WaitFor(90_000) { service.Get("diagnose-result").asJsonObject.has("results") }
        return service.Get("diagnose-result").asJsonObject["results"].asJsonObject["PortsCheck"].asString
    }

    private fun SubLog(id: Int) =
        service.Get("get-result-sublog-data", """{"parentRow":$id,"startIndex":0}""").asJsonObject

    /** The port rows of the finished check's sub log, each with its own sub log. */
    private fun PortLogs() = SubLog(1)["rows"].asJsonArray.map { it.asJsonObject }.filter { it.has("id") }
        .map { it["text"].asString to SubLog(it["id"].asInt) }

    /**
     * Takes the last row with that name, so after a retry the later attempt is the one returned.
     */
    private fun PortLog(ui: String) = PortLogs().last { it.first == "Port $ui" }.second

    private fun Texts(log: JsonObject) = log["rows"].asJsonArray.map { it.asJsonObject["text"].asString }

    /**
     * The byte offset is the sector times 512; sector 7 starts at byte 3584.
     */
    private fun Write(file: String, sector: Long, text: String) =
        RandomAccessFile(File(service.bench, file), "rw").use { it.seek(sector * 512); it.write(text.toByteArray()) }

    private fun Read(file: String, sector: Long, count: Int) =
        RandomAccessFile(File(service.bench, file), "r").use { f -> ByteArray(count).also { f.seek(sector * 512); f.readFully(it) } }

    private fun AssertMeasured(log: JsonObject) {
        val texts = Texts(log)
        assertEquals("Identified device: Model", texts[0])
        for (op in listOf("Read", "Write")) {
            // Each direction logs four numbered attempts and then one summary speed line.
            for (attempt in 1..4) assertTrue(texts.any { it.matches(Regex("$op attempt $attempt: \\d+ MB/s")) }, "$texts")
            assertTrue(texts.any { it.matches(Regex("$op speed: \\d+ MB/s")) }, "$texts")
        }
        assertEquals("Success", log["result"].asString)
    }

    @Test
    fun `identify-device names the disk's model, on USB also of a flash drive, and fails on a port with no disk`() {
        service.Disk("SATA1", "Model")
        assertEquals("Model", service.Get("identify-device", "\"SATA1\"").asString)
        assertEquals("Identify device failed", service.Get("identify-device", "\"USB2\"").asString)
        service.Disk("USB1", "USB HDD")
        service.Disk("USB2", "Flash Stick")
        File(service.bench, "USB2.flash").createNewFile()
        assertEquals("USB HDD", service.Get("identify-device", "\"USB1\"").asString)
        assertEquals("Flash Stick", service.Get("identify-device", "\"USB2\"").asString)
    }

    @Test
    fun `read-sector answers the sector's 512 bytes, and nothing past the end`() {
        service.Disk("SATA1", "Model")
        Write("SATA1.img", 7, "sector seven")
        val sector = service.Post("read-sector", """{"portId":"SATA1","sectorNumber":7}""").asJsonArray.map { it.asByte }
        assertEquals(Read("SATA1.img", 7, 512).toList(), sector)
        assertEquals("sector seven", String(sector.take(12).toByteArray()))
        // 131072 sectors of 512 bytes make 64 MiB, the image length checked in the format test; a
        // read at that sector answers an empty array.
        assertEquals(0, service.Post("read-sector", """{"portId":"SATA1","sectorNumber":131072}""").asJsonArray.size())
    }

    @Test
    fun `format-nvm zeroes the EXT disk, and fails with no EXT disk`() {
        assertEquals("No drive is identified on port EXT", service.Get("format-nvm").asString)
        service.Disk("EXT", "NVMe")
        Write("EXT.img", 1000, "data")
        assertEquals("Format NVM on port EXT succeeded", service.Get("format-nvm").asString)
        assertTrue(Read("EXT.img", 1000, 512).all { it == 0.toByte() })
        // Formatting keeps the image length: 64 shl 20 = 67108864 bytes.
        assertEquals(64L shl 20, File(service.bench, "EXT.img").length())
    }

    @Test
    fun `a run checks the chosen ports in parallel, logs four speeds each way and succeeds`() {
        service.Disk("SATA1", "Model")
        service.Disk("SATA2", "Model")
        Start(Port("SATA1", "Model"), Port("SATA2", "Model"))
        assertEquals(listOf("SATA1", "SATA2", "SATA3", "SATA4", "SATA5", "SATA6", "USB1", "USB2", "IDE", "EXT"),
            NextDialog("PortsSelection")["data"].asJsonArray.map { it.asString })
        // Timing starts at the answer that launches both ports.
        val started = System.currentTimeMillis()
        Answer("SATA1", "SATA2")
        // The next dialog offers the 8 ports not yet checked, which is 10 minus SATA1 and SATA2.
        assertEquals(8, NextDialog("PortsSelection")["data"].asJsonArray.size())
        // one port takes 9 s (4 reads of 1 s, a pause of 1 s, 4 writes), so two in a row would take 18
        assertTrue(System.currentTimeMillis() - started < 15_000, "ports ran one after the other")
        Answer()
        assertEquals("Success", Result())
        assertEquals(listOf("Port SATA 1", "Port SATA 2"), PortLogs().map { it.first })
        PortLogs().forEach { AssertMeasured(it.second) }
    }

    @Test
    fun `another model fails the port, and a slow NVMe drive is formatted and measured again`() {
        service.Disk("SATA2", "Other")
        service.Disk("EXT", "NVMe")
        // The last sector is written so the final assertion can show that the format reached the
        // end of the disk.
        Write("EXT.img", 131071, "last sector")
        // A minimum of 100 MB/s makes the EXT drive too slow, which leads to the format and a
        // second round.
        Start(Port("SATA2", "Model"), Port("EXT", "NVMe", min = 100))
        NextDialog("PortsSelection")
        Answer("SATA2", "EXT")
        NextDialog("PortsSelection")
        Answer()
        assertEquals("Error", Result())
        val sata = PortLog("SATA 2")
        assertEquals(listOf("The device found is not the expected one"), Texts(sata))
        assertEquals("Error", sata["result"].asString)
        val ext = PortLog("EXT")
        val texts = Texts(ext)
        val second = texts.indexOf("Second speed test")
        assertEquals("Performing Format NVM; the drive gets 10 s to settle", texts[second - 1])
        // Two rounds, each logging a fourth read attempt.
        assertEquals(2, texts.count { it.startsWith("Read attempt 4") })
        // the first round's shortfalls are not final: only the second round's are errors
        val errors = ext["rows"].asJsonArray.withIndex().filter { it.value.asJsonObject["type"].asString == "Error" }
        // substringBefore(" speed ") leaves the operation name, so only one read and one write
        // error must exist.
        assertEquals(listOf("Read", "Write"), errors.map { texts[it.index].substringBefore(" speed ") })
        assertTrue(errors.all { texts[it.index].endsWith("MB/s is below the minimum of 100 MB/s") })
        assertTrue(errors.all { it.index > second })
        assertEquals("Error", ext["result"].asString)
        assertTrue(Read("EXT.img", 131071, 512).all { it == 0.toByte() }, "EXT was not formatted")
    }

    @Test
    fun `a source port under write protection is refused, and an empty selection joins earlier results`() {
        service.Disk("SATA1", "Model")
        service.Disk("SATA2", "Model")
        File(service.bench, "write-protection").createNewFile()
        Start(Port("SATA1", "Model"), Port("SATA2", "Model"))
        NextDialog("PortsSelection")
        Answer("SATA1")
        // Answering this dialog returns to the selection instead of checking SATA1.
        assertEquals("Write protection is on. Turn it off to check the source ports, or press OK to go on.",
            NextDialog("Info")["text"].asString)
        Answer()
        NextDialog("PortsSelection")
        // Protection is turned off before SATA2 is chosen, so SATA2's write check can run.
        File(service.bench, "write-protection").delete()
        Answer("SATA2")
        NextDialog("PortsSelection")
        Answer()
        assertEquals("Error", Result())
        assertEquals(listOf("The write check can't run on a source port while write protection is on"), Texts(PortLog("SATA 1")))
        // Sector 0 of the source disk stays zero, showing that the refused check wrote nothing.
        assertTrue(Read("SATA1.img", 0, 512).all { it == 0.toByte() }, "the source disk was written")
        assertEquals("Success", PortLog("SATA 2")["result"].asString)
    }

    @Test
    fun `with no USB disk the group offers a retry, whose result replaces the first`() {
        // No USB1 disk exists yet, so the USB group finds no device.
        Start(Port("USB1", "Stick"))
        NextDialog("PortsSelection")
        Answer("USB1")
        assertEquals("USB devices are not detected. Please check that you plugged them in and press OK to retry test.",
            NextDialog("InfoWithStopButton")["text"].asString)
        // The disk is added while the retry dialog is open, so the retry finds it.
        service.Disk("USB1", "Stick")
        Answer()
        NextDialog("PortsSelection")
        Answer()
        assertEquals("Success", Result())
        val logs = PortLogs()
        // Both attempts stay in the log under the same name; the run is still Success because the
        // retry's result replaces the first.
        assertEquals(listOf("Port USB 1", "Port USB 1"), logs.map { it.first })
        assertEquals(listOf("No device is detected"), Texts(logs[0].second))
        assertEquals("Success", logs[1].second["result"].asString)
    }

    @Test
    fun `with the octopus all ports run without a dialog, and IDE goes through the USB-C utility port`() {
        service.Disk("SATA1", "Model")
        service.Disk("IDE", "Utility")
        service.StartOctopus()
        assertTrue(service.Get("set-octopus-mode", "true").asBoolean)
        // the disk on the IDE port itself is not asked: no utility device is attached
        assertEquals("Identify device failed", service.Get("identify-device", "\"IDE\"").asString)
        Start(Port("SATA1", "Model"), Port("IDE", "Utility"))
        service.WaitFor(90_000) {
            // The assertion runs inside the poll, so any dialog during the run fails the test at
            // once.
            assertNull(service.Get("diagnose-progress").asJsonObject["dialog"])
            service.Get("diagnose-result").asJsonObject.has("results")
        }
        assertEquals("Error", Result())
        val logs = PortLogs()
        // Every port is checked, not just the two with settings; ports without disks make the
        // whole run an Error.
        assertEquals(listOf("SATA 1", "SATA 2", "SATA 3", "SATA 4", "SATA 5", "SATA 6", "USB 1", "USB 2", "IDE", "EXT").map { "Port $it" },
            logs.map { it.first })
        assertEquals("Success", logs[0].second["result"].asString)
        assertEquals(listOf("Identify device failed"), Texts(PortLog("IDE")))
    }
}
