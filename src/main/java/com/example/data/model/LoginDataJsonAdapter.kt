/*
 * Converts LoginData to and from JSON, sharing one string adapter between accessToken and
 * tokenType and one nullable string adapter between loginLogId and nextAction. fromJson reads keys
 * in any order into locals and clears one bitmask bit for each defaulted parameter it finds. When
 * every defaulted key was present, it calls the normal constructor. Otherwise it passes the mask
 * to the defaults-aware constructor, cached in constructorRef, which fills in tokenType "Bearer",
 * expiresIn 259200 and null for the rest. accessToken and user have no defaults and are checked on
 * both paths.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class LoginDataJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginData>() {
  private val options: JsonReader.Options = JsonReader.Options.of("accessToken", "tokenType",
      "expiresIn", "loginLogId", "user", "nextAction")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "accessToken")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "expiresIn")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "loginLogId")

  private val userDtoAdapter: JsonAdapter<UserDto> = moshi.adapter(UserDto::class.java,
      emptySet(), "user")

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("LoginData").append(')') }

  @Volatile
  private var constructorRef: Constructor<LoginData>? = null

  public override fun fromJson(reader: JsonReader): LoginData {
    // Bits follow parameter positions: 1 tokenType, 2 expiresIn, 3 loginLogId, 5 nextAction; bits
    // 0 and 4 belong to required fields and are never cleared.
    var mask0 = -1
    var accessToken: String? = null
    var tokenType: String? = null
    // Starts at 0L rather than null because the defaults constructor takes a primitive long, and
    // reflection cannot pass null into one; the value is ignored while bit 2 stays set.
    var expiresIn: Long? = 0L
    var loginLogId: String? = null
    var user: UserDto? = null
    var nextAction: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // accessToken
          accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken",
              "accessToken", reader)
        }
        1 -> {
          // tokenType
          tokenType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tokenType",
              "tokenType", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // expiresIn
          expiresIn = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiresIn",
              "expiresIn", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // loginLogId
          loginLogId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // user
          user = userDtoAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user", "user",
              reader)
        }
        5 -> {
          // nextAction
          nextAction = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffd1 is -1 with bits 1, 2, 3 and 5 cleared (2+4+8+32=46), so only a payload containing
    // all four defaulted keys takes this path.
    if (mask0 == 0xffffffd1.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      val localAccessToken = accessToken ?: throw Util.missingProperty("accessToken", "accessToken",
          reader)
      val localExpiresIn = expiresIn as kotlin.Long
      val localUser = user ?: throw Util.missingProperty("user", "user", reader)
      return LoginData(
          accessToken = localAccessToken,
          tokenType = tokenType!!,
          expiresIn = localExpiresIn,
          loginLogId = loginLogId,
          user = localUser,
          nextAction = nextAction
      )
    }
    // For {"accessToken":"a","user":{…}} the mask stays -1, so this path runs, tokenType becomes
    // "Bearer" and expiresIn becomes 259200.
    val localConstructor: Constructor<LoginData> = this.constructorRef ?:
        LoginData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        Long::class.javaPrimitiveType, String::class.java, UserDto::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
        accessToken ?: throw Util.missingProperty("accessToken", "accessToken", reader),
        tokenType,
        expiresIn,
        loginLogId,
        user ?: throw Util.missingProperty("user", "user", reader),
        nextAction,
        mask0,
        null
    )
  }

  /**
   * Writes all six keys; whether a null loginLogId or nextAction appears in the output depends on
   * the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: LoginData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("accessToken")
    stringAdapter.toJson(writer, value_.accessToken)
    writer.name("tokenType")
    stringAdapter.toJson(writer, value_.tokenType)
    writer.name("expiresIn")
    longAdapter.toJson(writer, value_.expiresIn)
    writer.name("loginLogId")
    nullableStringAdapter.toJson(writer, value_.loginLogId)
    writer.name("user")
    userDtoAdapter.toJson(writer, value_.user)
    writer.name("nextAction")
    nullableStringAdapter.toJson(writer, value_.nextAction)
    writer.endObject()
  }
}
