/*
 * Converts instants to and from text in the TimestampFormat styles, and finds the next occurrence
 * of a time of day. fromString reports which style it recognised, and toString can write an
 * instant back in that style.
 */
package com.cydano.peputil

import java.time._
import java.time.format.DateTimeFormatter

import com.cydano.peputil.time.TimestampFormat

import scala.util.Try

object DateTimeUtil {

  def nextPointInTime(time: OffsetTime, clock: Clock = Clock.systemUTC()): OffsetDateTime = {
    // Today is taken in the time's own offset, so 01:00+02:00 at 23:30Z falls on that offset's date.
    val dateTime = time.atDate(LocalDate.now(clock.withZone(time.getOffset)))
    // A point equal to now stays on today. An earlier one moves to tomorrow: 08:00Z when the clock
    // reads 09:00Z becomes 08:00Z the next day.
    if (dateTime.isBefore(OffsetDateTime.now(clock))) {
      dateTime.plusDays(1)
    } else {
      dateTime
    }
  }

  def toString(instant: Instant, format: TimestampFormat): String = format match {
    case TimestampFormat.Seconds =>
      instant.getEpochSecond.toString
    case TimestampFormat.MilliSeconds =>
      instant.toEpochMilli.toString
    case TimestampFormat.Iso8601 =>
      DateTimeFormatter.ISO_INSTANT.format(instant)
    case TimestampFormat.Rfc1123 =>
      // RFC 1123 needs date fields that an Instant lacks, so the instant is formatted at UTC.
      DateTimeFormatter.RFC_1123_DATE_TIME.format(instant.atOffset(ZoneOffset.UTC))
  }

  def fromString(string: String): Option[(Instant, TimestampFormat)] = {
    val cleanString = StringUtil.trim(string, (c: Char) => !CharacterUtil.isAsciiDigit(c) && !CharacterUtil.isAsciiLetter(c))
    if (cleanString.isEmpty) {
      None
    } else if (cleanString.forall(CharacterUtil.isAsciiDigit)) {
      val longValue = cleanString.toLong
      // Up to 10 digits are taken as epoch seconds, longer values as epoch milliseconds.
      Some {
        if (cleanString.length <= 10) {
          (Instant.ofEpochSecond(longValue), TimestampFormat.Seconds)
        } else {
          (Instant.ofEpochMilli(longValue), TimestampFormat.MilliSeconds)
        }
      }
    } else {
      // The parsers run in order and the first success wins. The order is a plain UTC instant,
      // then an ISO date-time with an offset (both reported as Iso8601), then RFC 1123. If all
      // three fail, the result is None.
      Try((
        Instant.parse(cleanString),
        TimestampFormat.Iso8601
      )).orElse(Try((
        OffsetDateTime.parse(cleanString, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant,
        TimestampFormat.Iso8601
      ))).orElse(Try((
        OffsetDateTime.parse(cleanString, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant,
        TimestampFormat.Rfc1123
      ))).toOption
    }
  }

}
