/*
 * Reads and writes SubmissionData as a JSON object keyed id, status, scores and createdAt.
 * fromJson collects values into locals and records in a bitmask which defaulted fields arrived.
 * When all four keys were seen, it calls the constructor directly. Otherwise it passes that mask
 * to the reflective Kotlin defaults constructor. Because id has no default, both paths throw when
 * it is missing. toJson writes all four keys in declaration order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SubmissionDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SubmissionData>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("id", "status", "scores", "createdAt")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "scores")

  @Volatile
  private var constructorRef: Constructor<SubmissionData>? = null

  override fun fromJson(reader: JsonReader): SubmissionData {
    var id: String? = null
    var status: String? = null
    var scores: Map<String, String>? = null
    var createdAt: String? = null
    // Bit n stands for constructor parameter n; bit 0 (id) is never cleared because id has no
    // default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Reading id clears no mask bit; a null id throws here, a missing one throws after the
        // loop.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> {
          // As with scores and createdAt, an explicit JSON null is an error rather than a request
          // for the default.
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)

          // Remove this bit from the mask because it's optional and has a default value.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          scores = mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scores",
              "scores", reader)

          // Remove this bit from the mask because it's optional and has a default value.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          createdAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
              "createdAt", reader)

          // Remove this bit from the mask because it's optional and has a default value.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping the value as well as the name leaves the reader at the next key; a repeated
          // known key just overwrites the earlier value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bits 1, 2 and 3 from -1 gives 0xfffffff1. For JSON with only id and status, the
    // mask ends as 0xfffffffd, so scores and createdAt take their defaults through the reflective
    // constructor.
    if (mask0 == 0xfffffff1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return SubmissionData(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          status = status as String,
          scores = scores as Map<String, String>,
          createdAt = createdAt as String
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<SubmissionData> = this.constructorRef ?:
          SubmissionData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Map::class.java, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The trailing null fills the marker parameter; nulls passed for absent fields are ignored
      // because their mask bits are set.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          status,
          scores,
          createdAt,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: SubmissionData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("scores")
    mapOfStringStringAdapter.toJson(writer, value.scores)
    writer.name("createdAt")
    stringAdapter.toJson(writer, value.createdAt)
    writer.endObject()
  }

  /**
   * 36 is the exact length of GeneratedJsonAdapter(SubmissionData).
   */
  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("SubmissionData").append(')') }
}
