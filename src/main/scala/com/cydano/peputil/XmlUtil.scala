/*
 * Minifies XML inside a byte array in a single forward pass, using a read index i and a write
 * index j. Whitespace runs in text collapse to one space. Whitespace right after a tag closes, or
 * at the start, is dropped, and so is whitespace just before a '<'. Inside a tag, whitespace runs
 * shrink to one space, and the space before '/' is removed. Double-quoted attribute values are
 * copied unchanged. The work is byte by byte, and multibyte UTF-8 bytes are all at least 0x80, so
 * they never match the ASCII delimiters and pass through.
 */
package com.cydano.peputil

import java.nio.charset.{Charset, StandardCharsets}

import com.cydano.peputil.text.Minifier

sealed class XmlUtil(charset: Charset) extends Minifier(charset) {

  /**
   * Each byte read writes at most one byte, and a pending space replaces a whitespace byte that
   * was skipped earlier. So j never overtakes i and never overwrites unread input. The result is
   * the kept length, with the kept bytes at the front of the array.
   */
  protected override def minifyInplace(array: Array[Byte]): Int = {
    @inline @SuppressWarnings(Array("org.wartremover.warts.Var"))
    var i = 0

    @inline @SuppressWarnings(Array("org.wartremover.warts.Var"))
    var j = 0

    @inline @SuppressWarnings(Array("org.wartremover.warts.Var"))
    var space = false

    @inline @SuppressWarnings(Array("org.wartremover.warts.Var"))
    var state: State = TextStart

    @inline def eof() = i == array.length

    @inline @SuppressWarnings(Array("org.wartremover.warts.Equals", "org.wartremover.warts.Return"))
    def next(): Byte = {
      val b = array(i)
      i += 1
      b
    }

    @inline def put(b: Byte): Unit = {
      array(j) = b
      j += 1
    }

    while (!eof()) {
      val b = next()
      state match {
        // The pending space is written only before a non-'<' byte, so "a  <b>" becomes "a<b>".
        case XML =>
          b match {
            case '\r' | '\n' | ' ' | '\t' => space = true
            case '<' =>
              put(b)
              state = Tag
            case _ =>
              if (space) {
                space = false
                put(' ')
              }
              state = Text
              put(b)
          }
        case Text =>
          b match {
            case '\r' | '\n' | ' ' | '\t' =>
              state = XML
              space = true
            case '<' =>
              put(b)
              state = Tag
            case _ =>
              put(b)
          }
        // Whitespace after '>' is dropped entirely, so "<a>  x" becomes "<a>x".
        case TextStart =>
          b match {
            case '\r' | '\n' | ' ' | '\t' =>
            case '<' =>
              put(b)
              state = Tag
            case _ =>
              state = Text
              put(b)
          }
        case Tag =>
          b match {
            // The first whitespace writes one space, and TagSpace then swallows the rest of the
            // run.
            case '\r' | '\n' | ' ' | '\t' =>
              put(' ')
              state = TagSpace
            case '"' =>
              put(b)
              state = AttributeValue
            case '>' =>
              put(b)
              state = TextStart
              space = false
            case _ =>
              put(b)
          }
        case TagSpace =>
          b match {
            case '\r' | '\n' | ' ' | '\t' =>
            case '"' =>
              put(b)
              state = AttributeValue
            case '/' =>
              // overwrite the space written before '/'
              j -= 1
              put(b)
            case '>' =>
              put(b)
              state = TextStart
              space = false
            case _ =>
              put(b)
              state = Tag
          }
        case AttributeValue =>
          b match {
            // Every byte up to the closing quote, newlines included, is kept as it is.
            case '"' =>
              put(b)
              state = Tag
            case _ =>
              put(b)
          }
      }
    }
    // j is the number of bytes kept.
    j
  }

  private sealed abstract class State
  private object XML extends State
  private object Text extends State
  private object TextStart extends State
  private object Tag extends State
  private object TagSpace extends State
  private object AttributeValue extends State

}

object XmlUtil extends XmlUtil(StandardCharsets.UTF_8)
