/*
 * Parses loosely written yes/no strings into booleans, either as an Option or falling back to a
 * chosen default.
 */
package com.cydano.peputil

object BooleanUtil {

  def stringToBoolean(string: String): Option[Boolean] = {
    // Matching ignores case but not whitespace, so " yes" or any unlisted word yields None.
    string.toLowerCase match {
      case "yes" | "true" | "on" | "1" | "y" | "yepp"  ⇒ Some(true)
      case "no" | "false" | "off" | "0" | "n" | "nope" ⇒ Some(false)
      case _ ⇒ None
    }
  }

  def stringToBooleanAssumeFalse(string: String): Boolean =
    stringToBooleanWithDefault(string, default = false)

  def stringToBooleanAssumeTrue(string: String): Boolean =
    stringToBooleanWithDefault(string, default = true)

  @inline def stringToBooleanWithDefault(string: String, default: Boolean): Boolean =
    stringToBoolean(string).getOrElse(default)

}
