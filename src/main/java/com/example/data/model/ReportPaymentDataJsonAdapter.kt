/*
 * Converts ReportPaymentData to and from a JSON object with keys paymentStatus and
 * paymentReportedAt. fromJson reads keys in any order into locals and records in a bitmask which
 * ones arrived. It then builds the object directly, or through Kotlin's synthetic defaults
 * constructor when a key was absent. toJson always writes both keys.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ReportPaymentDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ReportPaymentData>() {
  /**
   * Key order fixes the indices selectName returns: 0 for paymentStatus, 1 for paymentReportedAt.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("paymentStatus", "paymentReportedAt")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "paymentStatus")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "paymentReportedAt")

  /**
   * Looked up lazily and cached; a race between threads only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ReportPaymentData>? = null

  override fun fromJson(reader: JsonReader): ReportPaymentData {
    var paymentStatus: String? = null
    var paymentReportedAt: String? = null
    // Starts with all bits set; bit n stays set while parameter n is unread, telling the defaults
    // constructor to use its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null throws here instead of falling back to the default.
          paymentStatus = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "paymentStatus", "paymentStatus", reader)

          // Remove this bit from the mask because it's optional and has a default value.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          paymentReportedAt = nullableStringAdapter.fromJson(reader)
          // Remove this bit from the mask because it's optional and has a default value.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Clearing bits 0 and 1 from -1 gives 0xfffffffc; JSON with only paymentStatus leaves
    // 0xfffffffd and takes the reflective path.
    if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ReportPaymentData(
          paymentStatus = paymentStatus as String,
          paymentReportedAt = paymentReportedAt
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ReportPaymentData> = this.constructorRef ?:
          ReportPaymentData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      return localConstructor.newInstance(
          paymentStatus,
          paymentReportedAt,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: ReportPaymentData?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("paymentStatus")
    stringAdapter.toJson(writer, value.paymentStatus)
    writer.name("paymentReportedAt")
    nullableStringAdapter.toJson(writer, value.paymentReportedAt)
    writer.endObject()
  }

  /**
   * 39 is the exact length of GeneratedJsonAdapter(ReportPaymentData).
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("ReportPaymentData").append(')') }
}
