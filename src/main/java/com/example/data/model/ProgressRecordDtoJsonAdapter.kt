/*
 * Converts ProgressRecordDto to and from JSON one property at a time. fromJson reads each known
 * name into a local nullable holder and skips unknown names. It then builds the record, throwing
 * when id or examId is missing or when a non-null property holds an explicit JSON null. toJson
 * writes all thirteen properties in a fixed order. The three value adapters are fetched once from
 * the supplied Moshi instance and reused for every call.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ProgressRecordDtoJsonAdapter(moshi: Moshi) : JsonAdapter<ProgressRecordDto>() {
    /**
     * selectName returns a position in this list, and that position is the case number in
     * fromJson, so reordering or inserting a name here must be mirrored there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "examId", "examName", "studentName", "studentClass",
        "scores", "status", "price", "paymentStatus", "paymentReportedAt",
        "paidAt", "createdAt", "updatedAt"
    )

    /**
     * Serves the non-null string properties; fromJson treats a null result from it as an error
     * instead of storing it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    /**
     * The same String type as above, used for optional properties so that a JSON null is kept as
     * null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "examName")
    /**
     * Reads scores as a string-to-string map; a JSON null for scores is rejected rather than
     * replaced by the empty default.
     */
    private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(), "scores")

    override fun toString(): String = buildString(39) { append("GeneratedJsonAdapter(").append("ProgressRecordDto").append(')') }

    /**
     * For example, {"id":"a","examId":"e","extra":1} skips extra and yields status pending,
     * paymentStatus unpaid, an empty createdAt and empty scores.
     */
    override fun fromJson(reader: JsonReader): ProgressRecordDto {
        var id: String? = null
        var examId: String? = null
        var examName: String? = null
        var studentName: String? = null
        var studentClass: String? = null
        var scores: Map<String, String>? = null
        var status: String? = null
        var price: String? = null
        var paymentStatus: String? = null
        var paymentReportedAt: String? = null
        var paidAt: String? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null fails here at once, while an absent key only fails for id and
                // examId once the object has been read.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
                1 -> examId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("examId", "examId", reader)
                2 -> examName = nullableStringAdapter.fromJson(reader)
                3 -> studentName = nullableStringAdapter.fromJson(reader)
                4 -> studentClass = nullableStringAdapter.fromJson(reader)
                5 -> scores = mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scores", "scores", reader)
                6 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status", reader)
                7 -> price = nullableStringAdapter.fromJson(reader)
                8 -> paymentStatus = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("paymentStatus", "paymentStatus", reader)
                9 -> paymentReportedAt = nullableStringAdapter.fromJson(reader)
                10 -> paidAt = nullableStringAdapter.fromJson(reader)
                11 -> createdAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt", "createdAt", reader)
                12 -> updatedAt = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Both the name and its value must be skipped to leave the reader at the next
                    // property.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Closing the object before building the record means a reader left mid-object never
        // produces a result.
        reader.endObject()
        // Absent optional properties fall back to the model's defaults
        return ProgressRecordDto(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            examId = examId ?: throw Util.missingProperty("examId", "examId", reader),
            examName = examName,
            studentName = studentName,
            studentClass = studentClass,
            scores = scores ?: emptyMap(),
            status = status ?: "pending",
            price = price,
            paymentStatus = paymentStatus ?: "unpaid",
            paymentReportedAt = paymentReportedAt,
            paidAt = paidAt,
            createdAt = createdAt ?: "",
            updatedAt = updatedAt
        )
    }

    override fun toJson(writer: JsonWriter, value_: ProgressRecordDto?) {
        // A null record is refused here; callers writing nullable values need the nullSafe
        // wrapper.
        if (value_ == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("examId")
        stringAdapter.toJson(writer, value_.examId)
        writer.name("examName")
        // Whether a null optional value appears as a key depends on the writer's serializeNulls
        // setting.
        nullableStringAdapter.toJson(writer, value_.examName)
        writer.name("studentName")
        nullableStringAdapter.toJson(writer, value_.studentName)
        writer.name("studentClass")
        nullableStringAdapter.toJson(writer, value_.studentClass)
        writer.name("scores")
        mapOfStringStringAdapter.toJson(writer, value_.scores)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("price")
        nullableStringAdapter.toJson(writer, value_.price)
        writer.name("paymentStatus")
        stringAdapter.toJson(writer, value_.paymentStatus)
        writer.name("paymentReportedAt")
        nullableStringAdapter.toJson(writer, value_.paymentReportedAt)
        writer.name("paidAt")
        nullableStringAdapter.toJson(writer, value_.paidAt)
        writer.name("createdAt")
        stringAdapter.toJson(writer, value_.createdAt)
        writer.name("updatedAt")
        nullableStringAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
