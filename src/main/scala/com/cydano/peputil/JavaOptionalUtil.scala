/*
 * Converts between a Scala Option and a java.util.Optional in both directions.
 */
package com.cydano.peputil

import java.util

object JavaOptionalUtil {

  def optionToOptional[T](option: Option[T]): util.Optional[T] = {
    option match {
      case None => util.Optional.empty[T]()
      // Optional.of throws on null, so Some(null) cannot be converted.
      case Some(thing) => util.Optional.of[T](thing)
    }
  }

  def optionalToOption[T](optional: util.Optional[T]): Option[T] = {
    if(optional.isPresent) {
      Some(optional.get)
    } else {
      None
    }
  }
}
