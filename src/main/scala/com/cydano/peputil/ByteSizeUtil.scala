/*
 * Splits a byte count into digits in base factor (1000 by default), one for each unit from bytes
 * to yottabytes. It formats them either as an exact string of several units or as a two-decimal
 * value in the largest unit.
 */
package com.cydano.peputil

object ByteSizeUtil {

  def toString(byteSize: Int): String = toString(byteSize.toLong)

  def toString(byteSize: Long): String = {
    // Only the outer zero units are trimmed: 1_500_000 gives "1MB 500kB", inner zeros stay, and 0
    // gives an empty string.
    toList(byteSize)
      .dropWhile(isZero)
      .reverse
      .dropWhile(isZero)
      .reverse
      .map { case (value, unit) ⇒ s"$value$unit" }
      .mkString(" ")
  }

  def toList(byteSize: Long, factor: Long = 1000L): List[(Long, String)] = {
    val bytes = byteSize % factor
    val kbSize = byteSize / factor

    val kiloBytes = kbSize % factor
    val mbSize = kbSize / factor

    val megaBytes = mbSize % factor
    val gbSize = mbSize / factor

    val gigaBytes = gbSize % factor
    val tbSize = gbSize / factor

    val teraBytes = tbSize % factor
    val pbSize = tbSize / factor

    val petaBytes = pbSize % factor
    val ebSize = pbSize / factor

    val exaBytes = ebSize % factor
    val zbSize = ebSize / factor

    val zettaBytes = zbSize % factor
    val ybSize = zbSize / factor

    val yottaBytes = ybSize % factor

    List(
      (yottaBytes, "YB"),
      (zettaBytes, "ZB"),
      (exaBytes, "EB"),
      (petaBytes, "PB"),
      (teraBytes, "TB"),
      (gigaBytes, "GB"),
      (megaBytes, "MB"),
      (kiloBytes, "kB"),
      (bytes, "Bytes")
    )
  }

  def render(byteSize: Long, factor: Long = 1000L): String = {
    toList(byteSize, factor)
      .dropWhile(isZero) match {
        case Nil ⇒ "0"
        case (size, unit) :: Nil ⇒ s"$size$unit"
        case (size1, unit1) :: (size2, _) :: _ ⇒
          // Only the next unit down refines the value: 1_500_000 gives 1 + 500/1000, rendered as
          // 1.50MB.
          val roughSize = size1.toDouble + size2.toDouble / factor.toDouble
          f"$roughSize%.2f$unit1"
      }
  }

  def usedMemoryBytes(): Long = {
    val runtime = Runtime.getRuntime
    // Heap in use by this JVM: the allocated heap minus its free part.
    runtime.totalMemory - runtime.freeMemory
  }

  def usedMemory(): String = {
    ByteSizeUtil.toString(SystemUtil.usedMemory)
  }

  private[this] def isZero(piece: (Long, String)): Boolean = piece._1 == 0L

}
