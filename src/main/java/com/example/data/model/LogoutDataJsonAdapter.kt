/*
 * Converts LogoutData to and from a JSON object with the single key loggedOut, skipping any other
 * keys when reading. fromJson clears bit 0 of a mask when loggedOut is present and then builds the
 * object directly. When the key is absent, a reflective defaults constructor, looked up once and
 * cached, produces the default of true.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class LogoutDataJsonAdapter(moshi: Moshi) : JsonAdapter<LogoutData>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
        "loggedOut",
    )

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "loggedOut")

    @Volatile
    private var constructorRef: Constructor<LogoutData>? = null

    override fun toString(): String = buildString(32) { 
        append("GeneratedJsonAdapter(").append("LogoutData").append(')') }

    override fun fromJson(reader: JsonReader): LogoutData {
        // This false never ends up in the result: when the key is absent the mask keeps bit 0 set,
        // so the defaults constructor ignores it and uses true.
        var loggedOut: Boolean? = false
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for loggedOut throws rather than falling back to the default.
                    loggedOut = booleanAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("loggedOut", "loggedOut", reader)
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
        // Example: {} leaves mask0 at -1 and yields loggedOut = true through reflection;
        // {"loggedOut":false} sets mask0 to 0xfffffffe and calls the constructor directly with
        // false.
        return if (mask0 == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            LogoutData(
                loggedOut = loggedOut!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<LogoutData> = this.constructorRef ?:
                LogoutData::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it }
            localConstructor.newInstance(
                loggedOut,
                mask0,
                /* DefaultConstructorMarker */ null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: LogoutData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("loggedOut")
        booleanAdapter.toJson(writer, value_.loggedOut)
        writer.endObject()
    }
}
