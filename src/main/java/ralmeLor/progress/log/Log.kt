package ralmeLor.progress.log

import ralmeLor.progress.CheckResult

enum class LogType {
    Info,
    Error,
    Success
}

open class LogRow(val text: String, val type: LogType)

/**
 * A row with a log of its own; id is unique in the run, so GetSubLog finds it at any depth.
 */
class LogRowWithSubItems(text: String, type: LogType, val id: Int, val subLogContainer: SubLogContainer = SubLogContainer()) :
    LogRow(text, type)

data class SubLogData(val rows: List<LogRow>, val completed: Boolean, val result: CheckResult?) {
    companion object {
        val default = SubLogData(listOf(), false, null)
    }
}

class SubLogContainer {
    private val __Rows = mutableListOf<LogRow>()

    @Volatile
    var completed = false
        private set

    @Volatile
    var result: CheckResult? = null
        private set

    val rowCount: Int
        get() = synchronized(__Rows) { __Rows.size }

    fun AddRow(row: LogRow) = synchronized(__Rows) { __Rows.add(row) }

    fun GetRow(index: Int): LogRow = synchronized(__Rows) { __Rows[index] }

    fun GetRows(startIndex: Int): List<LogRow> = synchronized(__Rows) { __Rows.drop(startIndex) }

    fun Complete(result: CheckResult? = null) {
        this.result = result
        completed = true
    }

    fun GetData(startIndex: Int) = SubLogData(GetRows(startIndex), completed, result)

    /**
     * The sub log of the row with this id, searched through every level below this log.
     */
    fun GetSubLog(parentRow: Int, startIndex: Int): SubLogData? {
        for (row in GetRows(0).filterIsInstance<LogRowWithSubItems>()) {
            if (row.id == parentRow) return row.subLogContainer.GetData(startIndex)
            row.subLogContainer.GetSubLog(parentRow, startIndex)?.let { return it }
        }
        return null
    }
}
