/*
 * Hashes strings by running the input's UTF-8 bytes through a MessageDigest algorithm chosen by
 * name, and returns the digest as standard Base64 text.
 */
package com.cydano.peputil

import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object HashUtil {

  private[this] val base64encoder: java.util.Base64.Encoder = java.util.Base64.getEncoder

  /**
   * An unknown algorithm name makes getInstance throw. SHA-256's 32-byte digest becomes 44 Base64
   * characters.
   */
  def hashValue(value: String, hashFunction: String = "SHA-256"): String = {
    val messageDigest = MessageDigest.getInstance(hashFunction)

    messageDigest.update(value.getBytes(StandardCharsets.UTF_8))

    val hashBytes = messageDigest.digest()

    val valueBytes = base64encoder.encode(hashBytes)

    new String(valueBytes, StandardCharsets.US_ASCII)
  }

  def md5(value: String): String = hashValue(value, "MD5")

  def sha1(value: String): String = hashValue(value, "SHA-1")

  def sha256(value: String): String = hashValue(value)
}
