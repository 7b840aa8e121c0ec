/*
 * Reads and writes the ApiResponse envelope as JSON, and hands the data field to whatever adapter
 * Moshi supplies for the concrete T. The constructor resolves one adapter per field. fromJson
 * walks the object and records in a bitmask which fields appeared. It then calls the plain
 * constructor, or the Kotlin defaults constructor when a field was missing; that constructor is
 * found by reflection and cached.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

class ApiResponseJsonAdapter<T>(moshi: Moshi, types: Array<Type>) : JsonAdapter<ApiResponse<T>>() {
   /**
    * Filled lazily by fromJson and volatile so other threads see it; a race only repeats the
    * reflective lookup.
    */
   @Volatile
   private var constructorRef: Constructor<ApiResponse<T>>? = null

   private val options: JsonReader.Options

   private val booleanAdapter: JsonAdapter<Boolean>

   private val nullableTNullableAnyAdapter: JsonAdapter<T?>

   private val nullableApiErrorAdapter: JsonAdapter<ApiError?>

   init {
      // Moshi passes the actual type arguments of ApiResponse<T> here; any count other than one
      // means the adapter was requested for a raw or wrongly shaped type.
      if (types.size != 1) {
         throw IllegalArgumentException("TypeVariable mismatch: Expecting " + 1 + " type for generic type variables [" + "T" + "], but received " + types.size)
      }
      // The order of these names defines the selectName results 0, 1 and 2 that fromJson branches
      // on.
      this.options = JsonReader.Options.of("success", "data", "error")
      this.booleanAdapter = moshi.adapter(java.lang.Boolean.TYPE, emptySet(), "success")
      this.nullableTNullableAnyAdapter = moshi.adapter(types[0], emptySet(), "data")
      this.nullableApiErrorAdapter = moshi.adapter(ApiError::class.java, emptySet(), "error")
   }

   override fun toString(): String {
      val builder = StringBuilder(33)
      builder.append("GeneratedJsonAdapter(").append("ApiResponse").append(')')
      return builder.toString()
   }

   override fun fromJson(reader: JsonReader): ApiResponse<T> {
      var success: Boolean = false
      var data_: T? = null
      var error: ApiError? = null
      // A bit still set in mask0 marks a parameter that keeps its default value
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
         when (reader.selectName(options)) {
            -1 -> {
               // Unknown keys are skipped, so extra fields from the server do not fail parsing.
               reader.skipName()
               reader.skipValue()
            }
            0 -> {
               // An explicit JSON null for success is rejected, even though a missing success
               // falls back to false.
               success = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
               mask0 = mask0 and 1.inv()
            }
            1 -> {
               // data and error accept JSON null, which leaves them null.
               data_ = nullableTNullableAnyAdapter.fromJson(reader)
               mask0 = mask0 and 2.inv()
            }
            2 -> {
               error = nullableApiErrorAdapter.fromJson(reader)
               mask0 = mask0 and 4.inv()
            }
         }
      }
      reader.endObject()
      // Each field seen clears its bit: -1 with bits 1, 2 and 4 cleared is -8, so all three were
      // present and no defaults are needed.
      if (mask0 == -8) {
         return ApiResponse(success, data_, error)
      }
      // Otherwise the synthetic constructor takes the mask as an extra int and uses the default
      // for each parameter whose bit is still set; for example, JSON with only data leaves bit 1
      // set, so success becomes false.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ApiResponse<T>> = this.constructorRef
         ?: (ApiResponse::class.java.getDeclaredConstructor(
            Boolean::class.javaPrimitiveType,
            Any::class.java,
            ApiError::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
         ) as Constructor<ApiResponse<T>>).also { this.constructorRef = it }
      return localConstructor.newInstance(success, data_, error, mask0, null)
   }

   override fun toJson(writer: JsonWriter, value_: ApiResponse<T>?) {
      if (value_ == null) {
         throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("success")
      // All three names are always written; whether a null data or error appears depends on the
      // writer's serializeNulls setting.
      this.booleanAdapter.toJson(writer, value_.success)
      writer.name("data")
      this.nullableTNullableAnyAdapter.toJson(writer, value_.data)
      writer.name("error")
      this.nullableApiErrorAdapter.toJson(writer, value_.error)
      writer.endObject()
   }
}
