/*
 * Converts names between kebab, snake and camel case by splitting them into lower-case words and
 * joining those words again. The case checks decide how a name is split. A name that fits no case
 * is lower-cased once and then tried again.
 */
package com.cydano.peputil

object NameUtil {

  def lowerCaseFirstCharacter(name: String): String = {
    if (name.length > 0) {
      s"${name.head.toLower}${name.substring(1)}"
    } else {
      ""
    }
  }

  def upperCaseFirstCharacter(name: String): String = {
    if (name.length > 0) {
      s"${name.head.toUpper}${name.substring(1)}"
    } else {
      ""
    }
  }

  /**
   * Each word needs at least two characters, so "a-b" matches neither kebab nor snake case, while
   * a single word like "foo" matches both.
   */
  private final val KebabCaseRegex = """^[a-z][a-z0-9]+(\-[a-z][a-z0-9]+)*$""".r
  private final val SnakeCaseRegex = """^[a-z][a-z0-9]+(_[a-z][a-z0-9]+)*$""".r
  /**
   * Needs at least one capitalised word: "fooBar" and "FooBar" match, but "foo" and "fooBAR" do
   * not.
   */
  private final val CamelCaseRegex = """^([a-z][a-z0-9]+)?([A-Z][a-z0-9]+)+$""".r

  def isKebabCase(name: String): Boolean = KebabCaseRegex.pattern.matcher(name).matches()

  def isSnakeCase(name: String): Boolean = SnakeCaseRegex.pattern.matcher(name).matches()

  def isCamelCase(name: String): Boolean = CamelCaseRegex.pattern.matcher(name).matches()

  @annotation.tailrec
  private[this] def parseCamelCase(name: String, acc: List[String] = Nil): List[String] =
    if (name.isEmpty) {
      acc.reverse
    } else {
      // The lower-cased head plus all following non-upper-case characters form one word, so
      // "fooBarBaz" yields foo, bar, baz.
      val (head, rest) = name.substring(1).span(!_.isUpper)
      parseCamelCase(rest, s"${name.head.toLower}$head" :: acc)
    }

  @annotation.tailrec
  private[this] def components(name: String): List[String] = name match {
    case name if isSnakeCase(name) => name.split('_').toList
    case name if isKebabCase(name) => name.split('-').toList
    case name if isCamelCase(name) => parseCamelCase(name)
    // lower-casing would not change the name any more, so stop here
    case name if name.forall(_.isLower) || name == name.toLowerCase => List(name)
    // For example, "HTTPServer" fits no case, becomes "httpserver" and comes back as a single
    // word.
    case name => components(name.toLowerCase)
  }

  def toKebabCase(name: String): String = {
    components(name).mkString("-")
  }

  def toSnakeCase(name: String): String = {
    components(name).mkString("_")
  }

  def toUpperCamelCase(name: String): String = {
    components(name)
      .map(upperCaseFirstCharacter)
      .mkString("")
  }

  def toCamelCase(name: String): String = components(name) match {
    // components never returns an empty list, so this one case covers every result.
    case x :: xs => (x :: xs.map(upperCaseFirstCharacter)).mkString("")
  }

}
