/*
 * Reads and writes LocationDto as a JSON object of three numbers, routing every field through one
 * shared Double adapter. fromJson reads keys in any order into nullable locals, skips unknown
 * keys, and then builds the object, failing if any field is missing. With no defaults, it calls
 * the constructor directly and keeps no bitmask.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class LocationDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LocationDto>() {
  /**
   * Index order here matches the when branches: 0 latitude, 1 longitude, 2 accuracy.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("latitude", "longitude", "accuracy")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.java,
      emptySet(), "latitude")

  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("LocationDto").append(')') }

  public override fun fromJson(reader: JsonReader): LocationDto {
    var latitude: Double? = null
    var longitude: Double? = null
    var accuracy: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value; a JSON null for any field throws.
      when (reader.selectName(options)) {
        0 -> {
          // latitude
          latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude",
              "latitude", reader)
        }
        1 -> {
          // longitude
          longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude",
              "longitude", reader)
        }
        2 -> {
          // accuracy
          accuracy = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accuracy",
              "accuracy", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent key leaves its local null, so {"latitude":1,"longitude":2} throws missingProperty
    // for accuracy.
    return LocationDto(
        latitude = latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
        longitude = longitude ?: throw Util.missingProperty("longitude", "longitude", reader),
        accuracy = accuracy ?: throw Util.missingProperty("accuracy", "accuracy", reader)
    )
  }

  /**
   * A null value throws; all three keys are always written.
   */
  public override fun toJson(writer: JsonWriter, value_: LocationDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("latitude")
    doubleAdapter.toJson(writer, value_.latitude)
    writer.name("longitude")
    doubleAdapter.toJson(writer, value_.longitude)
    writer.name("accuracy")
    doubleAdapter.toJson(writer, value_.accuracy)
    writer.endObject()
  }
}
