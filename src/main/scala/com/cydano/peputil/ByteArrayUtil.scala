/*
 * Converts between strings and UTF-8 bytes and wraps the JDK gzip and Base64 codecs. Gzip and
 * gunzip are in-memory inverses, as is each Base64 encode/decode pair, and the string Base64
 * variants pass through UTF-8 via toBytes and fromBytes.
 */
package com.cydano.peputil

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import scala.util.control.Breaks.{break, breakable}

object ByteArrayUtil {

  def toBytes(string: String): Array[Byte] = string.getBytes(StandardCharsets.UTF_8)

  def fromBytes(bytes: Array[Byte]): String = new String(bytes, StandardCharsets.UTF_8)

  def gzip(bytes: Array[Byte]): Array[Byte] = {
    val byteArrayOutputStream = new ByteArrayOutputStream()
    val gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)
    gzipOutputStream.write(bytes)
    // Closing writes the gzip trailer, so reading the buffer before close would give a truncated
    // stream.
    gzipOutputStream.close()
    byteArrayOutputStream.toByteArray
  }

  def gunzip(bytes: Array[Byte]): Array[Byte] = {
    val byteArrayInputStream = new ByteArrayInputStream(bytes)
    val gzipInputStream = new GZIPInputStream(byteArrayInputStream)
    val byteArrayOutputStream = new ByteArrayOutputStream()
    val bufferSize = 1024
    val buffer = Array.ofDim[Byte](bufferSize)

    // copy chunks until the input stream is exhausted; the stream is closed either way
    try breakable {
      ControlUtil.endlessly {
        // read returns -1 at end of stream, which ends the loop through break; malformed input
        // throws out of the loop instead, after the finally has closed the stream.
        val length = gzipInputStream.read(buffer, 0, bufferSize)
        if (length < 0) {
          byteArrayOutputStream.close()
          break()
        }
        byteArrayOutputStream.write(buffer, 0, length)
      }
    } finally gzipInputStream.close()

    byteArrayOutputStream.toByteArray
  }

  /**
   * One JDK encoder and one decoder are created once and reused by all four Base64 methods.
   */
  private[this] val base64encoder = Base64.getEncoder
  private[this] val base64decoder = Base64.getDecoder

  def base64encode(array: Array[Byte]): Array[Byte] = base64encoder.encode(array)
  def base64decode(array: Array[Byte]): Array[Byte] = base64decoder.decode(array)

  def base64encode(string: String): String = base64encoder.encodeToString(toBytes(string))
  def base64decode(string: String): String = fromBytes(base64decoder.decode(string))

}
