/*
 * Splits a finite duration into day, hour, minute, second, millisecond, microsecond and nanosecond
 * counts, and formats them either as the two leading units or as the span between the first and
 * last non-zero units. takeTime and measure time a by-name block with System.nanoTime, and measure
 * repeats it while counting thrown Throwables as failures. benchmark runs rounds in which each
 * named thunk is measured once, then Benchmark summarizes them as best, median and worst totals,
 * winners per round, and a table of totals divided by a reference duration.
 */
package com.cydano.peputil

import java.util.concurrent.TimeUnit
import scala.collection.mutable.HashMap
import scala.concurrent.duration._

//noinspection NotImplementedCode,ScalaUnusedSymbol,TypeAnnotation
object DurationUtil {

  /**
   * Keeps the first two units after leading zeros even if the second is zero, so 1 day and 5
   * minutes renders "1d 0h"; a zero duration gives "0".
   */
  def render(duration: FiniteDuration): String = {
    this.toList(duration).dropWhile(isZero) match {
      case Nil => "0"
      case (h, hu) :: Nil => s"$h$hu"
      case (h, hu) :: (t, tu) :: _ => s"$h$hu $t$tu"
    }
  }

  /**
   * Infinite and undefined durations yield an empty list.
   */
  def toList(duration: Duration) : List[(Long, String)] = {
    if(duration.isInstanceOf[FiniteDuration]) toList(duration.asInstanceOf[FiniteDuration]) else Nil
  }

  /**
   * Each count is taken from what remains after subtracting the larger units, so 90061 seconds
   * gives 1d, 1h, 1min, 1sec and zeros below.
   */
  def toList(duration: FiniteDuration): List[(Long, String)] = {
    val days = duration.toDays
    val withoutDays = duration minus (days days)
    val hours = withoutDays.toHours
    val withoutHours = withoutDays minus (hours hours)
    val minutes = withoutHours.toMinutes
    val withoutMinutes = withoutHours minus (minutes minutes)
    val seconds = withoutMinutes.toSeconds
    val withoutSeconds = withoutMinutes minus (seconds seconds)
    val millis = withoutSeconds.toMillis
    val withoutMillis = withoutSeconds minus (millis millis)
    val micros = withoutMillis.toMicros
    val withoutMicros = withoutMillis minus (micros micros)
    val nanos = withoutMicros.toNanos
    days -> "d" :: hours -> "h" :: minutes -> "min" :: seconds -> "sec" :: millis -> "ms" :: micros -> "\u03bcs" :: nanos -> "ns" :: Nil
  }

  /**
   * Non-finite values map to the infinity sign, its negation, or "undefined".
   */
  def toString(duration: Duration) : String =
    if (duration.isInstanceOf[FiniteDuration])
      toString(duration.asInstanceOf[FiniteDuration])
    else if (Duration.Inf equals duration)
       "\u221e"
    else if(Duration.MinusInf equals duration)
        "-\u221e"
      else "undefined"

  /**
   * Trims zero units only at both ends, so 1 day and 5 minutes prints "1d 0h 5min"; a zero
   * duration gives an empty string.
   */
  def toString(duration: FiniteDuration): String =
    toList(duration).dropWhile(isZero).reverse.dropWhile(isZero).reverse
      .map{case (value, unit) => s"$value$unit"}.mkString(" ")

  /**
   * Elapsed time comes from two nanoTime readings; an exception from op propagates and no duration
   * is returned.
   */
  def takeTime[U](op: => U): (U, FiniteDuration) = {
    val started = System.nanoTime()
    val result = op
    val stopped = System.nanoTime()
    val duration = FiniteDuration(stopped - started, TimeUnit.NANOSECONDS)
    result -> duration
  }

  /**
   * The total spans every run, including those that threw; any Throwable is counted and the loop
   * goes on.
   */
  def measure[U](times: Int)(op: => U): Measurement = {
    val started = System.nanoTime()
    var failed = 0
    for {i <- 0 until times} {
      try {
        op
      } catch {
        case _: Throwable => failed += 1
      }
    }
    val duration = FiniteDuration(System.nanoTime() - started, TimeUnit.NANOSECONDS)
    Measurement(failed, times, duration)
  }

  /**
   * Rounds form the outer loop, so the things are interleaved within each round; lists are built
   * by prepending and reversed at the end to restore round order.
   */
  def benchmark[U](times: Int, timesEach: Int, things: (Symbol, () => Any)*): Benchmark = {
    // Seeding every name with Nil lets the first round's lookup durations(thing) succeed.
    val durations = HashMap[Symbol, List[Measurement]]()
    for {(thing, _) <- things} {
      durations += (thing -> Nil)
    }
    for {_ <- 1 to times} {
      for {(thing, op) <- things} {
        val measurement = measure(timesEach)(op())
        durations += (thing -> (measurement :: durations(thing)))
      }
    }
    Benchmark(times, durations.toMap.map { case (thing, ms) => thing -> ms.reverse })
  }

  final case class Measurement(failures: Int, times: Int, total: FiniteDuration) {
    /**
     * Integer nanosecond division truncates, and times must be non-zero or this throws.
     */
    val perOp: FiniteDuration = FiniteDuration(total.toNanos / times, TimeUnit.NANOSECONDS)
  }

  private[this] def isZero(piece: (Long, String)): Boolean = piece._1 == 0

  final case class Benchmark(times: Int, results: Map[Symbol, List[Measurement]]) {
    // The shortest list must hold exactly times measurements; an empty results map makes min
    // throw.
    require(times == results.map(_._2.length).min)

    /**
     * Drops the earliest rounds from every name; at least one round must remain.
     */
    def drop(howManyRuns: Int = 1): Benchmark = {
      require(howManyRuns < times)
      Benchmark(times - howManyRuns, results.map { case (k, v) => k -> v.drop(howManyRuns) })
    }

    lazy val bests: Map[Symbol, Measurement] = results.map {
      case (symbol, measurements) => symbol -> measurements.minBy(_.total)
    }

    lazy val best: (Symbol, Measurement) = bests.minBy(_._2.total)

    lazy val worsts: Map[Symbol, Measurement] = results.map {
      case (symbol, measurements) => symbol -> measurements.maxBy(_.total)
    }

    lazy val worst: (Symbol, Measurement) = worsts.maxBy(_._2.total)

    lazy val all: List[(Symbol, Measurement)] = results.toList.flatMap { case (symbol, ms) => ms map (symbol -> _) }

    /**
     * Sorts every measurement of every name and round and takes index length/2, so with four
     * entries the third-fastest is chosen.
     */
    lazy val median: (Symbol, Measurement) = all.sortBy(_._2.total) apply (all.length / 2)

    /**
     * Keys are 1-based round numbers, so each list is read at run - 1.
     */
    lazy val runs: Map[Int, Map[Symbol, Measurement]] = (1 to times) map { run =>
      run -> results.map { case (thing, ms) => thing -> ms.apply(run - 1) }
    } toMap

    /**
     * A name that wins several rounds keeps only one of those entries, because the pairs are
     * collected into a map keyed by name.
     */
    lazy val winners: Map[Symbol, Measurement] = runs.map { case (_, rs) => rs.minBy(_._2.total) }

    /**
     * Ratios use BigDecimal, so 2 ms against 1 ms gives 2.0; a zero reference duration makes the
     * division throw.
     */
    def normalized(relativeTo: FiniteDuration): Map[Symbol, List[Double]] = {
      val nanos = relativeTo.toNanos
      def n(m:Measurement) : Double = (BigDecimal(m.total.toNanos) / BigDecimal(nanos)).bigDecimal.doubleValue()
      results.map { case (thing, ms) => thing -> ms.map(n)}
    }

    /**
     * Names are left-aligned and durations right-aligned to the widest of the three rows, followed
     * by the table normalized to the median total.
     */
    lazy val rendered: String = {
      val theWorst = DurationUtil.toString(worst._2.total)
      val theMedian = DurationUtil.toString(median._2.total)
      val theBest = DurationUtil.toString(best._2.total)
      val durationLengths = List(theWorst, theMedian, theBest).map(_.length)
      val nameLengths = List(worst._1.name, median._1.name, best._1.name).map(_.length)
      val durationFormat = s"%${durationLengths.max}s"
      val nameFormat = s"%-${nameLengths.max}s"
      s"""Best:   $nameFormat $durationFormat
         |Median: $nameFormat $durationFormat
         |Worst:  $nameFormat $durationFormat
         |
         |%s
       """.stripMargin.format(
        best._1.name, theBest,
        median._1.name, theMedian,
        worst._1.name, theWorst,
        render(median)
      )
    }

    override def toString: String = rendered

    def render(relativeTo: (Symbol, Measurement)): String = render(relativeTo._2.total)

    /**
     * Each row pads the name to the longest name plus one and lists that name's per-round ratios
     * with two decimals; rows follow the key order of results.
     */
    def render(relativeTo: FiniteDuration): String = {
      val names = results.keys.toList
      val nameLengths: Int = names.map(_.name.length).max
      val nameFormat = s"%-${nameLengths + 1}s "
      val namesFormatted = names.map(name => nameFormat.format(name.name))
      val values = normalized(relativeTo)
      val valueFormat = "%5.2f"
      (names zip namesFormatted).map { case (name, formatted) =>
        formatted + values(name).map(value => valueFormat.format(value)).mkString(" ")
      }.mkString("\n")
    }

  }

}
