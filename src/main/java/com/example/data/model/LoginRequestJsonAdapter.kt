/*
 * Converts LoginRequest to and from a JSON object with keys id, password and role, sharing one
 * String adapter for all three. fromJson reads keys in any order, skips unknown ones and tracks in
 * a bit mask whether role appeared. Once the object closes, it calls the constructor directly, or,
 * if role was absent, a cached reflective constructor that applies the default. toJson always
 * writes all three keys.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

class LoginRequestJsonAdapter(moshi: Moshi) : JsonAdapter<LoginRequest>() {
    /**
     * selectName returns a key's position in this list, so its order must match the when branches
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "password",
        "role",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    @Volatile
    private var constructorRef: Constructor<LoginRequest>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("LoginRequest").append(')') }

    override fun fromJson(reader: JsonReader): LoginRequest {
        var id: String? = null
        var password: String? = null
        var role: String? = null
        // All bits start set, and a set bit makes the defaults constructor use that parameter's
        // default; only bit 2, for role, is ever cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null fails here with unexpectedNull, while an absent id or password fails
                // only after endObject with missingProperty.
                0 -> id = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("id", "id", reader)
                1 -> password = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("password", "password", reader)
                2 -> {
                    role = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("role", "role", reader)
                    mask0 = mask0 and 0x00000004.inv()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"id":"a","password":"b"} leaves mask0 at -1, so the reflective path supplies
        // role "user"; with "role":"admin" mask0 becomes 0xfffffffb, and role!! cannot fail
        // because the mask matches only after role was read.
        return if (mask0 == 0xfffffffb.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            LoginRequest(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                password = password ?: throw Util.missingProperty("password", "password",
                    reader),
                role = role!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<LoginRequest> = this.constructorRef ?:
                LoginRequest::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, String::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            localConstructor.newInstance(
                id ?: throw Util.missingProperty("id", "id", reader),
                password ?: throw Util.missingProperty("password", "password", reader),
                role,
                mask0,
                /* DefaultConstructorMarker */ null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: LoginRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("role")
        stringAdapter.toJson(writer, value_.role)
        writer.endObject()
    }
}
