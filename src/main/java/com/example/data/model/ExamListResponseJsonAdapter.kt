/*
 * Converts ExamListResponse to and from a JSON object with a single "items" key, handing each list
 * to a Moshi adapter for List<ExamDto>. fromJson uses a bitmask to record whether "items" was
 * read. It then builds the object either directly or through the defaults-aware constructor, so
 * the Kotlin default of an empty list applies when the key is absent. toJson always writes the
 * key.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ExamListResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ExamListResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("items")

  private val listOfExamDtoAdapter: JsonAdapter<List<ExamDto>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ExamDto::class.java),
      emptySet(), "items")

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ExamListResponse").append(')') }

  @Volatile
  private var constructorRef: Constructor<ExamListResponse>? = null

  public override fun fromJson(reader: JsonReader): ExamListResponse {
    // Every bit starts set, meaning "use the default"; reading "items" clears bit 0, so {} leaves
    // -1 and {"items":[]} leaves 0xfffffffe.
    var mask0 = -1
    var items: List<ExamDto>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // items
          items = listOfExamDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("items", "items",
              reader)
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
    // Bit 0 is cleared only after items was assigned, which is why the !! below holds.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      val localItems = items!!
      return ExamListResponse(
          items = localItems
      )
    }
    // Looked up once and cached; the trailing Int parameter receives the mask and the last slot
    // receives null.
    val localConstructor: Constructor<ExamListResponse> = this.constructorRef ?:
        ExamListResponse::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    return localConstructor.newInstance(
        items,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value_: ExamListResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("items")
    listOfExamDtoAdapter.toJson(writer, value_.items)
    writer.endObject()
  }
}
