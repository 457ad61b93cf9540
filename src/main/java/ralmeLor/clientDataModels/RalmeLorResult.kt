package ralmeLor.clientDataModels

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import ralmeLor.progress.CheckResult
import ralmeLor.progress.CheckType
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.SubLogContainer

data class RalmeLorResult(val results: Map<CheckType, CheckResult>, val log: SubLogContainer)

/**
 * The results by check and the rows of the run's log.
 */
class RalmeLorResultJsonSerializer : JsonSerializer<RalmeLorResult> {
    override fun serialize(src: RalmeLorResult, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonObject().apply {
            add("results", context.serialize(src.results))
            add("log", context.serialize(src.log.GetRows(0)))
        }
}

/**
 * A row with its id and the state of its sub log, without the sub rows.
 */
class LogRowWithSubItemsJsonSerializer : JsonSerializer<LogRowWithSubItems> {
    override fun serialize(src: LogRowWithSubItems, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonObject().apply {
            addProperty("text", src.text)
            add("type", context.serialize(src.type))
            addProperty("id", src.id)
            addProperty("completed", src.subLogContainer.completed)
            add("result", context.serialize(src.subLogContainer.result))
        }
}
