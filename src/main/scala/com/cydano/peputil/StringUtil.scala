/*
 * String helpers: placeholder substitution, trimming by predicate or character set, NFC
 * normalization, and filters that drop surrogate, non-ASCII or non-alphanumeric chars.
 * Substitution scans tail-recursively, carrying the position already copied and one shared
 * builder. Each trim overload that takes a string turns it into a membership predicate, and trim
 * runs rtrim before ltrim.
 */
package com.cydano.peputil

import java.text.Normalizer

import scala.annotation.tailrec
import scala.collection.immutable

object StringUtil {

  // Replaces every prefix-key-postfix placeholder with its substitution; unknown keys are left in place.
  @tailrec
  def substitute
  (source: String, substitutions: immutable.Map[String, Any], prefix: String = "{", postfix: String = "}",
   fromIndex: Int = 0, accumulator: StringBuilder = new StringBuilder): String = {
    // Text from fromIndex up to the next prefix is copied as is. E.g. "a{x}b" with x->1: start=1,
    // to=3, appends "a" and "1", recurses at 4, then appends "b", giving "a1b".
    val start = source.indexOf(prefix, fromIndex)
    if(start > -1) {
      val from = start + prefix.length
      val to = source.indexOf(postfix, from)
      if(to > -1) {
        val newFromIndex = to + postfix.length
        if(start > fromIndex) accumulator.append(source.substring(fromIndex, start))
        // A missing key re-appends the original placeholder text; String.valueOf turns a null
        // value into "null".
        accumulator.append(substitutions.get(source.substring(from, to)).fold(source.substring(start, newFromIndex))(String.valueOf(_)))
        substitute(source, substitutions, prefix, postfix, newFromIndex, accumulator)
      } else {
        // A prefix with no closing postfix is copied through unchanged.
        accumulator.append(source.substring(fromIndex))
        accumulator.toString
      }
    } else {
      accumulator.append(source.substring(fromIndex))
      accumulator.toString
    }
  }

  def from(chars: Char*): String = {
    val builder = new StringBuilder
    builder.appendAll(chars)
    builder.toString
  }

  @inline
  def ltrim(string: String, predicate: Char => Boolean): String = {
    var i = 0
    while (i < string.length && predicate(string.charAt(i))) {
      i += 1
    }
    // When nothing is trimmed, the same instance comes back and no substring is made.
    if(i == 0) string else string.substring(i)
  }

  @inline
  def ltrim(string: String, characters: String): String = ltrim(string, (c: Char) => characters.indexOf(c) >= 0)

  @inline
  def rtrim(string: String, predicate: Char => Boolean): String = {
    var i = string.length - 1
    while (i >= 0 && predicate(string.charAt(i))) {
      i -= 1
    }
    // If every char matches, i ends at -1 and the result is empty.
    if(i + 1 == string.length) string else string.substring(0, i + 1)
  }

  @inline
  def rtrim(string: String, characters: String): String = rtrim(string, (c: Char) => characters.indexOf(c) >= 0)

  @inline
  def trim(string: String, predicate: Char => Boolean): String = ltrim(rtrim(string, predicate), predicate)

  def trim(string: String, characters: String): String = trim(string, (c: Char) => characters.indexOf(c) >= 0)

  @inline
  def normalize(string: String): String = Normalizer.normalize(string, Normalizer.Form.NFC)

  def stripSurrogates(string: String): String = string.filterNot(Character.isSurrogate)

  def stripNonAscii(string: String): String = string.filterNot(_ > 127)

  def stripNonAlphaNumeric(string: String): String = string.filter(FunctionUtil.all(CharacterUtil.isAlphaNumeric))

}
