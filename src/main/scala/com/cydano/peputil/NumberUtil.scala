/*
 * Gives range checks and folds for any type with a Numeric instance, with one ready-made singleton
 * for each built-in numeric type. It also has lenient converters from Any. A java.lang.Number is
 * narrowed through its own value method, and anything else is parsed from its string form. The
 * two-argument variants return the default on null or unparsable input.
 */
package com.cydano.peputil

sealed abstract class NumberUtil[T](implicit numeric: Numeric[T]) {

  import numeric.mkOrderingOps
  import numeric.mkNumericOps

  /**
   * Curried so a bounded check can be passed as a predicate; for example, Int.inRangeInclExcl(0,
   * 10) _ accepts 0 but rejects 10.
   */
  def inRangeInclusive(lowerBound: T, upperBound: T)(number: T): Boolean = {
    number >= lowerBound && number <= upperBound
  }

  def inRangeExclusive(lowerBound: T, upperBound: T)(number: T): Boolean = {
    number > lowerBound && number < upperBound
  }

  def inRangeInclExcl(lowerBound: T, upperBound: T)(number: T): Boolean = {
    number >= lowerBound && number < upperBound
  }

  def inRangeExclIncl(lowerBound: T, upperBound: T)(number: T): Boolean = {
    number > lowerBound && number <= upperBound
  }

  /**
   * Empty input returns zero, and product on empty input returns one. Fixed-width types such as
   * Int wrap on overflow.
   */
  def sum(traversable: Traversable[T]): T = {
    var s: T = numeric.zero
    traversable.foreach(s += _)
    s
  }

  def product(traversable: Traversable[T]): T = {
    var s: T = numeric.one
    traversable.foreach(s *= _)
    s
  }

  /**
   * start takes part in the comparison, so maximum(0)(List(-3, -1)) returns 0, and it is also the
   * result for empty input.
   */
  def maximum(start: T)(traversable: Traversable[T]): T = {
    var s: T = start
    traversable.foreach{n => s = numeric.max(n, s)}
    s
  }

  def minimum(start: T)(traversable: Traversable[T]): T = {
    var s: T = start
    traversable.foreach{n => s = numeric.min(n, s)}
    s
  }

}

object NumberUtil {

  /**
   * Each nested object is initialised on first use and resolves its Numeric instance implicitly.
   */
  object Float extends NumberUtil[Float] {}

  object Double extends NumberUtil[Double] {}

  object Byte extends NumberUtil[Byte] {}

  object Short extends NumberUtil[Short] {}

  object Int extends NumberUtil[Int] {}

  object Long extends NumberUtil[Long] {}

  object BigInt extends NumberUtil[scala.BigInt] {}

  object BigDec extends NumberUtil[scala.BigDecimal] {}

  def asDouble(thing: Any): Double = thing match {
    case number: java.lang.Number => number.doubleValue
    // A null here throws NullPointerException from toString, and unparsable text throws
    // NumberFormatException.
    case any => any.toString.toDouble
  }

  def asDouble(thing: Any, default: Double): Double = thing match {
    case number: java.lang.Number => number.doubleValue
    case null => default
    case any => try {
      any.toString.toDouble
    } catch {
      case _: NumberFormatException => default
    }
  }

  def asFloat(thing: Any): Float = thing match {
    case number: java.lang.Number => number.floatValue
    case any => any.toString.toFloat
  }

  def asFloat(thing: Any, default: Float): Float = thing match {
    case number: java.lang.Number => number.floatValue
    case null => default
    case any => try {
      any.toString.toFloat
    } catch {
      case _: NumberFormatException => default
    }
  }

  def asLong(thing: Any): Long = thing match {
    case number: java.lang.Number => number.longValue
    case any => any.toString.toLong
  }

  def asLong(thing: Any, default: Long): Long = thing match {
    case number: java.lang.Number => number.longValue
    case null => default
    case any => try {
      any.toString.toLong
    } catch {
      case _: NumberFormatException => default
    }
  }

  def asInt(thing: Any): Int = thing match {
    case number: java.lang.Number => number.intValue
    case any => any.toString.toInt
  }

  def asInt(thing: Any, default: Int): Int = thing match {
    case number: java.lang.Number => number.intValue
    case null => default
    case any => try {
      any.toString.toInt
    } catch {
      case _: NumberFormatException => default
    }
  }

  def asShort(thing: Any): Short = thing match {
    case number: java.lang.Number => number.shortValue
    case any => any.toString.toShort
  }

  def asShort(thing: Any, default: Short): Short = thing match {
    case number: java.lang.Number => number.shortValue
    case null => default
    case any => try {
      any.toString.toShort
    } catch {
      case _: NumberFormatException => default
    }
  }

  def asByte(thing: Any): Byte = thing match {
    // byteValue keeps only the low 8 bits, so the Int 300 gives 44, while the string "300" fails
    // to parse.
    case number: java.lang.Number => number.byteValue
    case any => any.toString.toByte
  }

  def asByte(thing: Any, default: Byte): Byte = thing match {
    case number: java.lang.Number => number.byteValue
    case null => default
    case any => try {
      any.toString.toByte
    } catch {
      // Only NumberFormatException is caught, so "300" returns the default.
      case _: NumberFormatException => default
    }
  }

}
