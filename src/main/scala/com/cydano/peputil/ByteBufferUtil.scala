/*
 * Builds single-bit byte masks and bytes from eight flags, and writes and reads UUIDs as two longs
 * and ints in a variable-length form. The writers and readers form matched pairs, and each
 * advances the buffer position, so reads must follow the order of writes.
 */
package com.cydano.peputil

import java.nio.ByteBuffer
import java.util.UUID

import scala.annotation.tailrec

object ByteBufferUtil {

  final val HiBit0: Byte = 0x01
  final val HiBit1: Byte = 0x02
  final val HiBit2: Byte = 0x04
  final val HiBit3: Byte = 0x08
  final val HiBit4: Byte = 0x10
  final val HiBit5: Byte = 0x20
  final val HiBit6: Byte = 0x40
  final val HiBit7: Byte = 0x80.toByte

  /**
   * Equals 0x7F, the payload mask of one variable-length byte.
   */
  final val Last7Bits: Int =
    HiBit0 | HiBit1 | HiBit2 | HiBit3 | HiBit4 | HiBit5 | HiBit6

  private[this] val HiBit7Flipped: Int = ~HiBit7

  /**
   * Each nonzero argument sets its bit, and bit7 is the sign bit of the returned Byte.
   */
  def byte(bit7: Int, bit6: Int, bit5: Int, bit4: Int, bit3: Int, bit2: Int, bit1: Int, bit0: Int): Byte = {
    var result: Byte = 0
    if (bit7 != 0) result = (result | HiBit7).toByte
    if (bit6 != 0) result = (result | HiBit6).toByte
    if (bit5 != 0) result = (result | HiBit5).toByte
    if (bit4 != 0) result = (result | HiBit4).toByte
    if (bit3 != 0) result = (result | HiBit3).toByte
    if (bit2 != 0) result = (result | HiBit2).toByte
    if (bit1 != 0) result = (result | HiBit1).toByte
    if (bit0 != 0) result = (result | HiBit0).toByte
    result
  }

  def writeUUID(byteBuffer: ByteBuffer, uuid: UUID): Unit = {
    byteBuffer.putLong(uuid.getMostSignificantBits)
    byteBuffer.putLong(uuid.getLeastSignificantBits)
  }

  def readUUID(byteBuffer: ByteBuffer): UUID = {
    val mostSignificantBits = byteBuffer.getLong
    val leastSignificantBits = byteBuffer.getLong
    new UUID(mostSignificantBits, leastSignificantBits)
  }

  // 7 bits per byte, most significant group first; the high bit marks that more bytes follow
  def writeVariableLengthInt(byteBuffer: ByteBuffer, int: Int): Unit = {
    // Five 7-bit groups cover all 32 bits, and >>> treats a negative int as unsigned, so it always
    // takes five bytes.
    val array = new Array[Byte](5)
    var index = array.length - 1
    var acc = int
    while (index >= 0) {
      array(index) = (acc & Last7Bits).toByte
      acc = acc >>> 7
      index -= 1
    }
    index += 1
    val len = array.length - 1
    // Leading zero groups are skipped, but the last group is always written, so 0 encodes as a
    // single 0x00; 300 splits into groups 2 and 44 and is written as 0x82 0x2C.
    while (index < len && array(index) == 0) {
      index += 1
    }
    while (index < len) {
      byteBuffer.put((HiBit7 | array(index)).toByte)
      index += 1
    }
    byteBuffer.put(array(len))
  }

  @tailrec
  def readVariableLengthInt(byteBuffer: ByteBuffer, acc: Int = 0): Int = {
    val get = byteBuffer.get
    if ((get & HiBit7) == 0) {
      acc | get
    } else {
      // Strips the continuation bit, then shifts left by seven: reading 0x82 0x2C gives 2 << 7 =
      // 256, and then 256 | 44 = 300.
      readVariableLengthInt(byteBuffer, (acc | (HiBit7Flipped & get)) << 7)
    }
  }

}
