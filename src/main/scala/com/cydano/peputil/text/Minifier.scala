/*
 * Turns text or bytes in a given charset into a minified copy through a single abstract step,
 * minifyInplace, which rewrites the front of an array and returns the new length. The Unsafe
 * methods pass the caller's array straight to that step and so overwrite it, while minify(Array)
 * copies the array first.
 */
package com.cydano.peputil.text

import java.io.Writer
import java.nio.charset.Charset

abstract class Minifier(charset: Charset) {

  /**
   * This must return the count of valid leading bytes, because callers copy or decode exactly that
   * prefix; a value above array.length fails there.
   */
  protected def minifyInplace(array: Array[Byte]): Int

  def minifyToWriterUnsafe(array: Array[Byte], out: Writer): Unit = {
    val length = minifyInplace(array)
    out.write(new String(array, 0, length, charset))
  }

  def minifyToWriter(array: Array[Byte], out: Writer): Unit = {
    // Uses the copying minify, so that array is not modified in place
    out.write(new String(minify(array), charset))
  }

  def minify(string: String): String = {
    val array = string.getBytes(charset)
    val newArray = minifyUnsafe(array)
    new String(newArray, charset)
  }

  def minifyToArray(string: String): Array[Byte] = {
    val array = string.getBytes(charset)
    minifyUnsafe(array)
  }

  def minify(array: Array[Byte]): Array[Byte] = {
    val copy = Array.ofDim[Byte](array.length)
    System.arraycopy(array, 0, copy, 0, array.length)
    minifyUnsafe(copy)
  }

  def minifyUnsafe(array: Array[Byte]): Array[Byte] = {
    val length = minifyInplace(array)
    val newArray = Array.ofDim[Byte](length)
    System.arraycopy(array, 0, newArray, 0, length)
    newArray
  }

}
