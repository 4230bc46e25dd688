/*
 * Tests the time helpers: writing and parsing timestamps, finding the next occurrence of a time of
 * day, rendering durations, and the timing and benchmark tools. Code that reads the clock gets a
 * fixed Clock, so its results are exact. Benchmark statistics are checked on hand-built
 * Measurement values as well as on a real run.
 */
package com.cydano.peputil

import java.time.{Clock, Instant, OffsetDateTime, OffsetTime, ZoneOffset}

import com.cydano.peputil.DurationUtil.{Benchmark, Measurement}
import com.cydano.peputil.time.TimestampFormat
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class TimeUtilTest {

  @Test def dateTimeUtilWritesEachFormatAndReadsItBack(): Unit = {
    val instant = Instant.parse("2026-01-01T15:00:00Z")
    val expected = Map(
      TimestampFormat.Seconds -> "1767279600",
      TimestampFormat.MilliSeconds -> "1767279600000",
      TimestampFormat.Iso8601 -> "2026-01-01T15:00:00Z",
      TimestampFormat.Rfc1123 -> "Thu, 1 Jan 2026 15:00:00 GMT")
    // Each format must round-trip. Parsing the written text yields the same instant and reports
    // which format matched.
    for ((format, text) <- expected) {
      assertEquals(text, DateTimeUtil.toString(instant, format))
      assertEquals(Some(instant -> format), DateTimeUtil.fromString(text))
    }
    // Surrounding whitespace and quotes are tolerated, and 16:00 at +01:00 is read as the same
    // instant as 15:00Z.
    assertEquals(Some(instant -> TimestampFormat.Iso8601), DateTimeUtil.fromString(" \"2026-01-01T16:00:00+01:00\" "))
    assertEquals(None, DateTimeUtil.fromString(" - "))
    assertEquals(None, DateTimeUtil.fromString("yesterday"))
  }

  @Test def nextPointInTimeMovesToTomorrowOncePassed(): Unit = {
    val clock = Clock.fixed(Instant.parse("2026-01-01T15:00:00Z"), ZoneOffset.UTC)
    // The clock reads 15:00Z. So 14:00 has passed and moves to the next day, 16:00 is still ahead
    // today, and exactly 15:00 counts as not yet passed.
    assertEquals(OffsetDateTime.parse("2026-01-02T14:00Z"), DateTimeUtil.nextPointInTime(OffsetTime.parse("14:00Z"), clock))
    assertEquals(OffsetDateTime.parse("2026-01-01T16:00Z"), DateTimeUtil.nextPointInTime(OffsetTime.parse("16:00Z"), clock))
    assertEquals(OffsetDateTime.parse("2026-01-01T15:00Z"), DateTimeUtil.nextPointInTime(OffsetTime.parse("15:00Z"), clock))
    // 01:00 at +02:00 has passed at 23:30Z, where that offset's date is already the 2nd.
    val lateClock = Clock.fixed(Instant.parse("2026-01-01T23:30:00Z"), ZoneOffset.UTC)
    // The result keeps the offset it was asked for instead of converting to UTC.
    assertEquals(OffsetDateTime.parse("2026-01-03T01:00+02:00"), DateTimeUtil.nextPointInTime(OffsetTime.parse("01:00+02:00"), lateClock))
  }

  @Test def durationUtilRendersAndMeasures(): Unit = {
    // render shows the largest unit and the next one down, even when the second is zero.
    assertEquals("1h 0min", DurationUtil.render(1.hour))
    assertEquals("5sec 0ms", DurationUtil.render(5.seconds))
    assertEquals("0", DurationUtil.render(Duration.Zero))
    // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, so every unit shows 1.
    assertEquals("1d 1h 1min 1sec 1ms", DurationUtil.toString(90061001.millis))
    // toString runs from the largest non-zero unit down to ms and keeps the zero units in between.
    assertEquals("1min 0sec 5ms", DurationUtil.toString(60005.millis: Duration))
    assertEquals(List("\u221e", "-\u221e", "undefined"), List(Duration.Inf, Duration.MinusInf, Duration.Undefined).map(DurationUtil.toString))
    assertEquals(Nil, DurationUtil.toList(Duration.Inf))
    // Index 5 is the sixth part, so the list also carries zero entries for the larger units before
    // μs.
    assertEquals((1L, "\u03bcs"), DurationUtil.toList(1.micro)(5))

    val (result, took) = DurationUtil.takeTime { Thread.sleep(5); "r" }
    assertEquals("r", result)
    assertTrue(took >= 5.millis)
    var calls = 0
    // The body throws on every second call, so four runs give two failures, which are counted
    // rather than rethrown.
    val measurement = DurationUtil.measure(4) { calls += 1; if (calls % 2 == 0) sys.error("fails") }
    assertEquals((2, 4), (measurement.failures, measurement.times))
    try { Measurement(0, 0, 1.second); fail() } catch { case _: ArithmeticException => }
  }

  @Test def benchmarkReportsBestMedianWorstAndWinners(): Unit = {
    // Three rounds of two runs each. Key 'b always throws but still gets its measurements.
    val run = DurationUtil.benchmark(3, 2, 'a -> (() => 1), 'b -> (() => sys.error("x")))
    assertEquals(Set('a, 'b), run.results.keySet)
    assertTrue(run.results.values.forall(ms => ms.size == 3 && ms.forall(_.times == 2)))
    // drop() removes the first round, and the rounds left for 'b still show both runs failed.
    assertEquals(2, run.drop().results('b).head.failures)

    def m(ms: Int) = Measurement(0, 1, ms.millis)
    val b = Benchmark(2, Map('a -> List(m(10), m(30)), 'b -> List(m(20), m(5))))
    // best and worst range over all four values. The median of the sorted values 5, 10, 20 and 30
    // is the upper middle one, 20.
    assertEquals(('b, m(5)), b.best)
    assertEquals(('a, m(30)), b.worst)
    assertEquals(('b, m(20)), b.median)
    // winners keeps each key's smallest measurement.
    assertEquals(Map('a -> m(10), 'b -> m(5)), b.winners)
    // Each value is divided by 10 ms, so 30 ms gives 3.0 and 5 ms gives 0.5.
    assertEquals(Map('a -> List(1.0, 3.0), 'b -> List(2.0, 0.5)), b.normalized(10.millis))
    // drop() removes the first entry from each list and lowers the round count from 2 to 1.
    assertEquals(Benchmark(1, Map('a -> List(m(30)), 'b -> List(m(5)))), b.drop())
    // The rendered rows are relative to the median of 20 ms, so a's 10 and 30 become 0.50 and
    // 1.50. Passing the text as the message shows it if the check fails.
    assertTrue(b.rendered, b.rendered.startsWith("Best:   b  5ms\nMedian: b 20ms\nWorst:  a 30ms\n\na   0.50  1.50\nb   1.00  0.25"))
    // Dropping as many rounds as exist is refused, and every list must have as many entries as the
    // declared count.
    try { b.drop(2); fail() } catch { case _: IllegalArgumentException => }
    try { Benchmark(2, Map('a -> List(m(1)))); fail() } catch { case _: IllegalArgumentException => }
  }
}
