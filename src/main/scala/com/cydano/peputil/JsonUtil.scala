/*
 * Writes JSON to an OutputStream and minifies it. The write methods emit quoted strings and
 * name:value fields directly, and only writeEscapedString escapes anything. minifyInplace uses a
 * three-state machine (outside strings, inside a string literal, just after a backslash) so that
 * whitespace is dropped only outside literals.
 */
package com.cydano.peputil

import java.io.OutputStream
import java.nio.charset.{Charset, StandardCharsets}

import com.cydano.peputil.text.Minifier

sealed class JsonUtil(charset: Charset) extends Minifier(charset) {

  private sealed abstract class State
  private object JSON extends State
  private object StringLiteral extends State
  private object Escape extends State

  @inline
  final def writeString(value: String, out: OutputStream): Unit = {
    out.write('\"')
    for(c <- value) {
      out.write(c)
    }
    out.write('\"')
  }

  @inline
  final def writeEscapedString(value: String, out: OutputStream): Unit = {
    out.write('\"')
    // Only newline, double quote and backslash are escaped. Bytes of non-ASCII UTF-8 characters
    // have the high bit set, so they never match these cases and are copied unchanged.
    for(b <- value.getBytes(StandardCharsets.UTF_8)) {
      b match {
        case '\n' =>
          out.write('\\')
          out.write('n')
        case '\"' =>
          out.write('\\')
          out.write('\"')
        case '\\' =>
          out.write('\\')
          out.write('\\')
        case b
        => out.write(b)
      }
    }
    out.write('\"')
  }

  def writeStringField(name: String, value: String, out: OutputStream): Unit = {
    writeString(name, out)
    out.write(':')
    writeString(value, out)
  }

  def writeEscapedStringField(name: String, value: String, out: OutputStream): Unit = {
    writeString(name, out)
    out.write(':')
    writeEscapedString(value, out)
  }

  /**
    * Drops whitespace outside of string literals, compacting the array in place.
    *
    * @return the length of the minified content
    */
  override protected def minifyInplace(array: Array[Byte]): Int = {

    // i reads and j writes. Since j never passes i, writing into the same array never overwrites a
    // byte that has not been read yet.
    var i = 0
    var j = 0

    var state: State = JSON

    def put(b: Byte): Unit = {
      array(j) = b
      j = j + 1
    }

    while (i < array.length) {
      val b = array(i)
      i = i + 1
      state match {
        case JSON =>
          b match {
            case ' ' | '\t' | '\n' | '\r' =>
            case '\"' =>
              state = StringLiteral
              put(b)
            case _ =>
              put(b)
          }

        case StringLiteral =>
          b match {
            case '\"' =>
              state = JSON
              put(b)
            case '\\' =>
              state = Escape
              put(b)
            case _ => put(b)
          }

        // The byte after a backslash is copied as it is, so an escaped quote does not end the
        // literal.
        case Escape =>
          state = StringLiteral
          put(b)
      }
    }

    // For example, the 13 bytes { "a b" : 1 } become {"a b":1} and the method returns 9. Bytes
    // from index 9 onward are left stale.
    j
  }
}

object JsonUtil extends JsonUtil(StandardCharsets.UTF_8)
