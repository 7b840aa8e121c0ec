/*
 * Maps SubmissionRequest to a JSON object with examId and scores. Neither parameter has a default,
 * so fromJson needs no bitmask or reflective constructor. It fills two locals while scanning the
 * object and then calls the constructor directly, throwing if either key is absent or null. toJson
 * writes examId, then scores.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class SubmissionRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SubmissionRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("examId", "scores")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "examId")

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "scores")

  override fun fromJson(reader: JsonReader): SubmissionRequest {
    var examId: String? = null
    var scores: Map<String, String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> examId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("examId", "examId",
            reader)
        // A JSON null for scores throws here, while an empty object is read as an empty map.
        1 -> scores = mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "scores", "scores", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // missingProperty fires only for keys that never appeared, since explicit nulls already threw
    // inside the loop.
    return SubmissionRequest(
        examId = examId ?: throw Util.missingProperty("examId", "examId", reader),
        scores = scores ?: throw Util.missingProperty("scores", "scores", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: SubmissionRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("examId")
    stringAdapter.toJson(writer, value.examId)
    writer.name("scores")
    mapOfStringStringAdapter.toJson(writer, value.scores)
    writer.endObject()
  }

  /**
   * 39 is the exact length of GeneratedJsonAdapter(SubmissionRequest).
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("SubmissionRequest").append(')') }
}
