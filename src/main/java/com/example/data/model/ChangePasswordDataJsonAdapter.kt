/*
 * Converts ChangePasswordData to and from JSON with one cached delegate adapter per field type.
 * fromJson collects fields into locals and clears a mask bit for each defaulted field it sees. It
 * then checks the two required fields and builds the object, either directly or through the
 * reflective defaults constructor cached in constructorRef. toJson always writes all five fields
 * in declaration order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ChangePasswordDataJsonAdapter(moshi: Moshi) : JsonAdapter<ChangePasswordData>() {
   private val options: JsonReader.Options

   private val stringAdapter: JsonAdapter<String>

   private val longAdapter: JsonAdapter<Long>

   private val nullableBooleanAdapter: JsonAdapter<Boolean?>

   private val userDtoAdapter: JsonAdapter<UserDto>

   @Volatile
   private var constructorRef: Constructor<ChangePasswordData>? = null

   init {
      // Positions 0 to 4 match the when branches in fromJson; reordering one without the other
      // would assign values to the wrong fields.
      this.options = JsonReader.Options.of("accessToken", "tokenType", "expiresIn", "photoArchived", "user")
      this.stringAdapter = moshi.adapter(String::class.java, emptySet(), "accessToken")
      this.longAdapter = moshi.adapter(java.lang.Long.TYPE, emptySet(), "expiresIn")
      // The boxed Boolean type lets a JSON null survive as null for photoArchived instead of
      // failing.
      this.nullableBooleanAdapter = moshi.adapter(java.lang.Boolean::class.java, emptySet(), "photoArchived")
      this.userDtoAdapter = moshi.adapter(UserDto::class.java, emptySet(), "user")
   }

   override fun toString(): String {
      val builder = StringBuilder(40)
      builder.append("GeneratedJsonAdapter(").append("ChangePasswordData").append(')')
      return builder.toString()
   }

   override fun fromJson(reader: JsonReader): ChangePasswordData {
      var accessToken: String? = null
      var tokenType: String? = null
      // 0L is only a placeholder; if expiresIn is absent its mask bit stays set and the
      // constructor substitutes the declared default.
      var expiresIn: Long = 0L
      var photoArchived: Boolean? = null
      var user: UserDto? = null
      // A bit still set in mask0 marks a parameter that keeps its default value
      var mask0 = -1
      reader.beginObject()
      while (reader.hasNext()) {
         when (reader.selectName(options)) {
            -1 -> {
               reader.skipName()
               reader.skipValue()
            }
            0 -> {
               // accessToken and user have no defaults, so they clear no mask bit; a missing value
               // is caught after the loop instead.
               accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken", "accessToken", reader)
            }
            1 -> {
               // An explicit null for tokenType or expiresIn fails here, though omitting either
               // key falls back to its default.
               tokenType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tokenType", "tokenType", reader)
               mask0 = mask0 and 2.inv()
            }
            2 -> {
               expiresIn = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiresIn", "expiresIn", reader)
               mask0 = mask0 and 4.inv()
            }
            3 -> {
               // Reading the key clears bit 8 even for JSON null, so an explicit null replaces the
               // true default with null.
               photoArchived = nullableBooleanAdapter.fromJson(reader)
               mask0 = mask0 and 8.inv()
            }
            4 -> {
               user = userDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user", "user", reader)
            }
         }
      }
      reader.endObject()
      // -1 with bits 2, 4 and 8 cleared equals -15, meaning tokenType, expiresIn and photoArchived
      // were all read, so the direct constructor can run and the tokenType cast holds.
      if (mask0 == -15) {
         return ChangePasswordData(
            accessToken ?: throw Util.missingProperty("accessToken", "accessToken", reader),
            tokenType as String,
            expiresIn,
            photoArchived,
            user ?: throw Util.missingProperty("user", "user", reader)
         )
      }
      // Reached only when some defaulted field was missing; the lookup runs once and is reused,
      // and a lost race only repeats it.
      val localConstructor: Constructor<ChangePasswordData> = this.constructorRef
         ?: ChangePasswordData::class.java.getDeclaredConstructor(
            String::class.java,
            String::class.java,
            Long::class.javaPrimitiveType,
            java.lang.Boolean::class.java,
            UserDto::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
         ).also { this.constructorRef = it }
      // The required fields are checked here as well, because this path skips the checks made on
      // the direct-constructor path.
      if (accessToken == null) {
         throw Util.missingProperty("accessToken", "accessToken", reader)
      }
      if (user == null) {
         throw Util.missingProperty("user", "user", reader)
      }
      // Example: JSON without tokenType leaves bit 2 set, giving mask -13, so the constructor
      // fills in "Bearer" while keeping the expiresIn and photoArchived that were read.
      return localConstructor.newInstance(accessToken, tokenType, expiresIn, photoArchived, user, mask0, null)
   }

   override fun toJson(writer: JsonWriter, value_: ChangePasswordData?) {
      if (value_ == null) {
         throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
      }
      writer.beginObject()
      writer.name("accessToken")
      this.stringAdapter.toJson(writer, value_.accessToken)
      writer.name("tokenType")
      this.stringAdapter.toJson(writer, value_.tokenType)
      writer.name("expiresIn")
      this.longAdapter.toJson(writer, value_.expiresIn)
      // photoArchived may be null; whether it is written as an explicit null depends on the
      // writer's serializeNulls setting.
      writer.name("photoArchived")
      this.nullableBooleanAdapter.toJson(writer, value_.photoArchived)
      writer.name("user")
      this.userDtoAdapter.toJson(writer, value_.user)
      writer.endObject()
   }
}
