/*
 * Copies bytes from an input stream to one or more outputs in bufferSize chunks and returns the
 * count, then reads whole streams as bytes or charset-decoded text on that loop; the companion is
 * a ready default instance with 8 KiB and UTF-8.
 */
package com.cydano.peputil

import java.io.{ByteArrayOutputStream, InputStream, OutputStream}
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets.UTF_8

sealed class ByteStreamUtil(val bufferSize: Int,
                            val charset: Charset) {

  def copy(in: InputStream, out: OutputStream): Int = {
    val buffer = new Array[Byte](bufferSize)
    var bytesRead: Int = 0
    var total = 0
    // Loops until read returns -1 at end of stream; a zero-byte read writes nothing and the loop
    // continues.
    while (bytesRead >= 0) {
      bytesRead = in.read(buffer, 0, bufferSize)
      if (bytesRead > 0) {
        out.write(buffer, 0, bytesRead)
        total += bytesRead
      }
    }
    total
  }

  def copyTo(in: InputStream, out: OutputStream*): Int = {
    val buffer = new Array[Byte](bufferSize)
    var bytesRead: Int = 0
    var total = 0
    while (bytesRead >= 0) {
      bytesRead = in.read(buffer, 0, bufferSize)
      if (bytesRead > 0) {
        // Every output gets the same chunk, in argument order, before the next read reuses the
        // buffer.
        out.foreach(_.write(buffer, 0, bytesRead))
        total += bytesRead
      }
    }
    total
  }

  def toByteArray(in: InputStream): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    copy(in, out)
    out.toByteArray
  }

  def toString(in: InputStream): String = new String(toByteArray(in), charset)
}

object ByteStreamUtil extends ByteStreamUtil(8 * 1024, UTF_8) {

  def apply(bufferSize: Int = 8 * 1024,
            charset: Charset = UTF_8): ByteStreamUtil = new ByteStreamUtil(bufferSize, charset)

}
