/*
 * Converts between UUIDs and strings, 16-byte arrays and Base64 text, and also builds name-based
 * and random UUIDs. Parsing goes through UUID.fromString wrapped in Try, so malformed input gives
 * None rather than an exception. The byte form puts the most significant long first, big-endian.
 * uuidToBytes and uuidFromBytes undo each other, and both Base64 conversions pass through them.
 */
package com.cydano.peputil

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.UUID

import scala.util.Try

object UUIDUtil extends UUIDUtilJava {

  @inline def nameUUIDFromString(string: String): UUID =
    // UUID.nameUUIDFromBytes yields an MD5-based version 3 UUID.
    UUID.nameUUIDFromBytes(string.getBytes(StandardCharsets.UTF_8))

  @inline def nameUUIDv5FromString(string: String): UUID =
    uuidV5(string.getBytes(StandardCharsets.UTF_8))

  @inline def isValidUUID(uuidAsString: String): Boolean =
    uuidFromString(uuidAsString).isDefined

  @inline def isValidUUIDv4(uuidAsString: String): Boolean =
    uuidFromString(uuidAsString).exists(_.version() == 4)

  @inline def uuidFromString(uuid: String): Option[UUID] =
    Try(UUID.fromString(uuid)).toOption

  @inline def uuidToBytes(uuid: UUID): Array[Byte] = {
    val hi = uuid.getMostSignificantBits
    val lo = uuid.getLeastSignificantBits

    ByteBuffer
      .allocate(16)
      .putLong(hi)
      .putLong(lo)
      .array()
  }

  @inline def uuidToBase64(uuid: UUID): String =
    EncodingUtil.encodeBase64(uuidToBytes(uuid))

  @inline def uuidToBase64(uuid: String): Option[String] =
    uuidFromString(uuid)
      .map(uuidToBytes)
      .map(EncodingUtil.encodeBase64)

  /**
   * A Base64 decode failure or a short array both end up as None here.
   */
  @inline def uuidFromBase64(base64encodedUUID: String): Option[UUID] = Try {
    uuidFromBytes(EncodingUtil.decodeBase64ToArray(base64encodedUUID))
  }.toOption

  @inline override def uuidFromBytes(bytes: Array[Byte]): UUID = {
    // Only the first 16 bytes are read and any extra bytes are ignored; fewer than 16 throws
    // IllegalArgumentException.
    require(bytes.length >= 16, "bytes must be at least 16 bytes")
    val bb = ByteBuffer.wrap(bytes)
    val high = bb.getLong
    val low = bb.getLong
    new UUID(high, low)
  }

  @inline def randomUUID(random: scala.util.Random): UUID = {
    val bytes = Array.ofDim[Byte](16)
    random.nextBytes(bytes)
    // set the version (4) and variant bits
    bytes(6) = (bytes(6) & 0x0f | 0x40).toByte
    // Forces the top two bits to 10, for example 0xFF becomes 0xBF.
    bytes(8) = (bytes(8) & 0x3f | 0x80).toByte
    uuidFromBytes(bytes)
  }

  @inline def isNull(uuid: UUID): Boolean =
    uuid.getLeastSignificantBits == 0 && uuid.getMostSignificantBits == 0

  final val empty = new UUID(0, 0)
}
