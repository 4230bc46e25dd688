package com.cydano.peputil

object CharacterUtil {

  @inline def isAsciiDigit(c: Char): Boolean = c >= '0' && c <= '9'

  @inline def isAsciiLetter(c: Char): Boolean = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')

  /**
   * Unicode letters and digits count, not only ASCII ones.
   */
  @inline def isAlphaNumeric(c: Char): Boolean = Character.isLetterOrDigit(c)

}
