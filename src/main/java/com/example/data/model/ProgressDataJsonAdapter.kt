/*
 * Converts ProgressData to and from a JSON object with the single key record, handing the nested
 * value to the ProgressRecordDto adapter and skipping other keys. fromJson clears bit 0 of a mask
 * whenever record is present, even as null. Otherwise it falls back to a cached reflective
 * defaults constructor, so both paths end with record null when no record was read.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class ProgressDataJsonAdapter(moshi: Moshi) : JsonAdapter<ProgressData>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "record",
    )

    /**
     * No null check follows this adapter's result in fromJson, so an explicit JSON null for record
     * is kept rather than rejected.
     */
    private val nullableProgressRecordDtoAdapter: JsonAdapter<ProgressRecordDto?> =
        moshi.adapter(ProgressRecordDto::class.java, emptySet(), "record")

    /**
     * Resolved only on the first parse without a record key and reused afterwards.
     */
    @Volatile
    private var constructorRef: Constructor<ProgressData>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("ProgressData").append(')') }

    override fun fromJson(reader: JsonReader): ProgressData {
        var record: ProgressRecordDto? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    record = nullableProgressRecordDtoAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"record":null} sets mask0 to 0xfffffffe and calls the constructor with null
        // directly, while {} keeps mask0 at -1 and reaches the same null through the default.
        return if (mask0 == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            ProgressData(
                record = record
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<ProgressData> = this.constructorRef ?:
                ProgressData::class.java.getDeclaredConstructor(ProgressRecordDto::class.java,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it }
            localConstructor.newInstance(
                record,
                mask0,
                /* DefaultConstructorMarker */ null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: ProgressData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("record")
        nullableProgressRecordDtoAdapter.toJson(writer, value_.record)
        writer.endObject()
    }
}
