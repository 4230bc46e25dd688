/*
 * Base64 encoding and decoding with the JDK's basic codec; the String overloads rely on
 * ByteArrayUtil to convert between text and bytes.
 */
package com.cydano.peputil

import java.util.Base64

object EncodingUtil {

  private[this] val decoder = Base64.getDecoder
  private[this] val encoder = Base64.getEncoder

  def encodeBase64(string: String): String =
    encoder.encodeToString(ByteArrayUtil.toBytes(string))

  def encodeBase64(array: Array[Byte]): String =
    encoder.encodeToString(array)

  /**
   * The JDK decoder throws IllegalArgumentException if the input is not valid Base64.
   */
  def decodeBase64(base64encodedString: String): String =
    ByteArrayUtil.fromBytes(decoder.decode(base64encodedString))

  def decodeBase64ToArray(base64encodedString: String): Array[Byte] =
    decoder.decode(base64encodedString)

  def decodeBase64ToArray(base64encodedArray: Array[Byte]): Array[Byte] =
    decoder.decode(base64encodedArray)

}
