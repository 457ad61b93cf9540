package ralmeLor.common

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * A NameId travels as its name, a JSON string.
 */
class NameIdJsonAdapter : TypeAdapter<NameId>() {
    override fun write(out: JsonWriter, value: NameId?) {
        if (value == null) out.nullValue() else out.value(value.name)
    }

    override fun read(reader: JsonReader): NameId? = NameId.PortId.fromString(reader.nextString())
}
