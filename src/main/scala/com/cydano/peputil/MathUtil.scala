/*
 * Statistics helpers: a bucket lookup and two accumulators. Averager keeps a running mean and
 * variance, the minimum and the maximum without storing points. ResetableAverager stores every
 * point in a growing array, sorts it when statistics are requested to read percentiles, and may
 * shrink the array on reset.
 */
package com.cydano.peputil

object MathUtil {

  def normalizeIntoBuckets(buckets: BigDecimal*): BigDecimal => Option[BigDecimal] = {
    // Sorting in descending order makes find return the largest bucket not above the number: with
    // buckets 10 and 100, 50 gives Some(10), and 5 gives None.
    val bucketsSorted = buckets.sorted.reverse
    (number: BigDecimal) =>
      bucketsSorted.find(_ <= number)
  }

  /**
    * Calculates mean and variance online (i.e. by processing each
    * data point in a stream-like fashion).
    */
  final class Averager private[peputil]() {

    private[this] var n: Long = 0
    private[this] var mean1: Double = 0.0
    private[this] var mean2: Double = 0.0
    /**
     * Before any point, minimum() returns +∞ and maximum() returns −∞.
     */
    private[this] var min: Double = Double.PositiveInfinity
    private[this] var max: Double = Double.NegativeInfinity

    def +=(datapoint: Double): Unit = {
      n += 1
      // delta uses the old mean and the next factor uses the updated one, so mean2 accumulates
      // squared deviations: for points 2 and 4, mean1 becomes 3, mean2 becomes 2, and the variance
      // is 2.
      val delta = datapoint - mean1
      mean1 += delta / n
      mean2 += delta * (datapoint - mean1)
      min = Math.min(min, datapoint)
      max = Math.max(max, datapoint)
    }

    def mean(): Double = mean1

    def variance(): Double = {
      require(n >= 2, "must have at least two datapoints")
      mean2 / (n - 1)
    }

    def count(): Long = n

    def minimum(): Double = min

    def maximum(): Double = max
  }

  final class ResetableAverager private[peputil](capacity: Int, growth: Double = 2.0) {

    import java.util.Arrays.sort
    import java.lang.System.arraycopy

    private[this] var array = new Array[Double](capacity)

    private[this] var sum: Double = 0.0

    private[this] var length: Int = 0

    def +=(datapoint: Double): Unit = {
      if (length >= array.length) {
        // The length+1 floor forces growth when the capacity is 0 or the scaled size does not
        // grow.
        val newArray = new Array[Double](math.max((array.length * growth).toInt, array.length + 1))
        arraycopy(array, 0, newArray, 0, array.length)
        array = newArray
      }

      array(length) = datapoint
      sum += datapoint
      length += 1
    }

    def getStatistics: Statistics =
      if(length == 0) {
        Statistics.empty
      } else {
        // Sorting in place discards the insertion order; only the first length slots are sorted.
        sort(array, 0, length)
        val index50p = length >> 1
        // Indices stay below length: with 10 points, p50 reads index 5 and both p95 and p99 read
        // index 9.
        val index95p = (length * 0.95).toInt
        val index99p = (length * 0.99).toInt

        Statistics(
          count = length,
          sum = sum,
          avg = sum / length,
          min = array(0),
          max = array(length - 1),
          p50 = array(index50p),
          p95 = array(index95p),
          p99 = array(index99p)
        )
      }

    def reset(): Unit = {
      // For example, 100 points in a 1000-slot array shrink it to 200. With no points the array
      // becomes empty, and the next += grows it to 1.
      val grownSize = (length * growth).toInt
      if(grownSize < array.length) {
        array = new Array[Double](grownSize)
      }
      sum = 0.0
      length = 0
    }
  }

  final case class Statistics(
    count: Long,
    sum: Double,
    avg: Double,
    min: Double,
    max: Double,
    p50: Double,
    p95: Double,
    p99: Double
  )

  object Statistics {
    def empty: Statistics =
      Statistics(
        count = 0,
        sum = 0,
        avg = 0,
        min = 0,
        max = 0,
        p50 = 0,
        p95 = 0,
        p99 = 0
      )
  }

  def averager(): Averager = new Averager()

  def resetableAverager(): ResetableAverager = new ResetableAverager(1000)
}
