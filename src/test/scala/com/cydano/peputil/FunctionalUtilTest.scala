/*
 * Covers the functional helpers: conditional execution and loops, short-circuit all/any, Try and
 * Either helpers, function combinators, Optional conversion, collection grouping, random picks,
 * number parsing with defaults, bucketing and running statistics. Most tests track side effects in
 * local vars, counting evaluations or recording order, to show when a by-name argument is or isn't
 * evaluated.
 */
package com.cydano.peputil

import java.io.Closeable
import java.util.Optional

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.control.Breaks.{break, breakable}
import scala.util.{Failure, Random, Success, Try}

class FunctionalUtilTest {

  @Test def controlUtilRunsActionsOnConditionsAndLoops(): Unit = {
    var ran = List.empty[String]
    // when returns its condition and runs the action only when that condition is true. unless also
    // returns its condition but runs the action only when it is false, so just the "when" and
    // "unless" entries get recorded, newest first.
    assertTrue(ControlUtil.when(true)(ran ::= "when"))
    assertFalse(ControlUtil.when(false)(ran ::= "not"))
    assertFalse(ControlUtil.unless(false)(ran ::= "unless"))
    assertTrue(ControlUtil.unless(true)(ran ::= "not"))
    assertEquals(List("unless", "when"), ran)

    // futurify wraps a function so that each call returns a Future. Dividing by zero gives a
    // failed Future whose value is already set when checked, with no waiting.
    val half = ControlUtil.futurify((x: Int) => 10 / x)
    assertEquals(5, Await.result(half(2), 1.second))
    assertTrue(half(0).value.get.isFailure)
    assertEquals("a", ControlUtil.complete("a").value.get.get)

    var n = 0
    var errors = 0
    // forever hands each exception to its handler and keeps looping, so the error on pass 1 is
    // counted once, yet the break on pass 3 still escapes the loop.
    breakable(ControlUtil.forever(_ => errors += 1) { n += 1; if (n == 1) sys.error("once"); if (n == 3) break() })
    assertEquals((3, 1), (n, errors))
    n = 0
    // endlessly loops until something escapes; unlike forever, it lets an ordinary exception end
    // the loop and reach the caller.
    breakable(ControlUtil.endlessly { n += 1; if (n == 4) break() })
    assertEquals(4, n)
    try { ControlUtil.endlessly(sys.error("stops")); fail() } catch { case e: RuntimeException => assertEquals("stops", e.getMessage) }

    // iterate starts from f(seed), not from the seed itself: from 1 it yields 2, 4, 8.
    assertEquals(List(2, 4, 8), ControlUtil.iterate[Int](_ * 2)(1).take(3).toList)
  }

  @Test def allAndAnyStopAtTheDecidingArgument(): Unit = {
    var evaluated = 0
    def t = { evaluated += 1; true }
    def f = { evaluated += 1; false }
    // Arguments are by-name and are evaluated left to right until the result is decided. Ten trues
    // cost 10; t,f stops after 2 (12 in all); f,f,t stops after 3 (15); ten falses cost 10 more,
    // giving 25.
    assertTrue(ControlUtil.all(t, t, t, t, t, t, t, t, t, t))
    assertFalse(ControlUtil.all(t, f, t))
    assertEquals(12, evaluated)
    assertTrue(ControlUtil.any(f, f, t, f))
    assertFalse(ControlUtil.any(f, f, f, f, f, f, f, f, f, f))
    assertEquals(25, evaluated)
  }

  @Test def tryUtilExtractsAndAlwaysCleansUp(): Unit = {
    val boom = new Exception("boom")
    assertEquals(List(boom), TryUtil.extractFailures(Success(1), Failure(boom)))
    assertEquals(List(1, 2), TryUtil.extractSuccesses(Success(1), Failure(boom), Success(2)))
    var cleaned = false
    // ensuring runs the cleanup even though the body throws, and the exception still propagates to
    // Try.
    assertTrue(Try(TryUtil.ensuring(cleaned = true)(throw boom)).isFailure)
    assertTrue(cleaned)
    var closed = List.empty[Int]
    // Each closable records its index when closed and can throw on close.
    def closable(i: Int, fails: Boolean): Closeable = () => { closed ::= i; if (fails) throw boom }
    // tryWith closes resources in reverse order, 2 then 1, and a close that throws doesn't replace
    // the body's result.
    assertEquals("r", TryUtil.tryWith(closable(1, fails = true), closable(2, fails = false))("r"))
    assertEquals(List(2, 1), closed)
  }

  @Test def eitherUtilJoinsPartitionsAndConverts(): Unit = {
    // leftOptionJoin turns an Option of Either into an Either whose Left side is optional: None
    // becomes Left(None) and Left(e) becomes Left(Some(e)). rightOptionJoin mirrors this on the
    // Right side.
    assertEquals(Left(None), EitherUtil.leftOptionJoin(None))
    assertEquals(Left(Some("e")), EitherUtil.leftOptionJoin(Some(Left("e"))))
    assertEquals(Right(1), EitherUtil.leftOptionJoin(Some(Right(1))))
    assertEquals(Right(None), EitherUtil.rightOptionJoin(None))
    assertEquals(Right(Some(1)), EitherUtil.rightOptionJoin(Some(Right(1))))
    assertEquals(Left("e"), EitherUtil.rightOptionJoin(Some(Left("e"))))
    assertEquals((List("a", "b"), List(1)), EitherUtil.partition(Left("a"), Right(1), Left("b")))
    val exc = new Exception
    assertEquals(Left(exc), EitherUtil.fromTry(Failure(exc)))
    assertEquals(Success(1), EitherUtil.toTry(EitherUtil.fromTry(Success(1))))
    assertEquals(Failure(exc), EitherUtil.toTry(Left(exc)))
    assertTrue(EitherUtil.`try`("x".toInt).left.get.isInstanceOf[NumberFormatException])
    // `try` turns exceptions into Left, but an InterruptedException is rethrown instead of
    // captured.
    try { EitherUtil.`try`(throw new InterruptedException); fail() } catch { case _: InterruptedException => }
  }

  @Test def functionUtilComposesFlipsAndSpies(): Unit = {
    // compose applies its functions right to left: 3*2 = 6, then +1 = 7. The three-function form
    // gives 1*7 = 7, then +1 = 8, then "8".
    assertEquals(7, FunctionUtil.compose[Int, Int, Int](_ + 1, _ * 2)(3))
    assertEquals("8", FunctionUtil.compose[Int, Int, Int, String](_.toString, _ + 1, _ * 7)(1))
    var seen = List.empty[(Int, Int)]
    // The spy sees each input and its result, and an exception thrown by the spy is swallowed,
    // leaving the wrapped result, 3, intact.
    val spied = FunctionUtil.spying((x: Int) => x + 1) { (x, y) => seen ::= x -> y; sys.error("ignored") }
    assertEquals(3, spied(2))
    assertEquals(List(2 -> 3), seen)
    // flip swaps the curried arguments, so passing "a" then "b" concatenates as "ba".
    assertEquals("ba", FunctionUtil.flip((a: String) => (b: String) => a + b)("a")("b"))
    assertTrue(FunctionUtil.any[Int](_ > 5, _ < 0)(-1))
    assertFalse(FunctionUtil.all[Int](_ > 0, _ < 5)(7))
  }

  @Test def javaOptionalUtilConvertsBothWays(): Unit = {
    assertEquals(Optional.of("a"), JavaOptionalUtil.optionToOptional(Some("a")))
    assertEquals(Optional.empty(), JavaOptionalUtil.optionToOptional(None))
    assertEquals(Some("a"), JavaOptionalUtil.optionalToOption(Optional.of("a")))
    assertEquals(None, JavaOptionalUtil.optionalToOption(Optional.empty()))
    // Some(null) has no Optional equivalent, so the conversion throws NullPointerException instead
    // of returning empty.
    try { JavaOptionalUtil.optionToOptional(Some(null)); fail() } catch { case _: NullPointerException => }
  }

  @Test def collectionUtilGroupsTuplesAndMapsWithKeys(): Unit = {
    // Values gather into a Set per key, so the repeated pair 1 -> "a" collapses to one entry.
    assertEquals(Map(1 -> Set("a", "c"), 2 -> Set("b")), CollectionUtil.groupTuples(List(1 -> "a", 1 -> "a", 2 -> "b", 1 -> "c")))
    // The function receives both the key and the value, so "a" and 1 become "a1".
    assertEquals(Map("a" -> "a1"), CollectionUtil.mapWithKey(Map("a" -> 1))(_ + _))
  }

  @Test def listUtilBuildsGroupsDeletesAndPicks(): Unit = {
    val b = ListUtil.builder[Int]()
    b += 1; b += 2; b += 3
    assertEquals(List(1, 2, 3), b.result())
    // group splits a list into runs of equal adjacent elements, so the trailing 1 starts a new
    // run. groupBy applies the predicate to neighbouring pairs; 2 and 5 differ by 3, which is not
    // under 3, so 5 starts a new group.
    assertEquals(List(List(1, 1), List(2), List(1)), ListUtil.group(List(1, 1, 2, 1)))
    assertEquals(List(List(1, 2), List(5)), ListUtil.groupBy[Int]((a, b) => b - a < 3)(List(1, 2, 5)))
    // delete removes only the first occurrence, and an element that isn't present leaves the list
    // unchanged.
    assertEquals(List(1, 3, 2), ListUtil.delete(2, List(1, 2, 3, 2)))
    assertEquals(List(1), ListUtil.delete(9, List(1)))
    assertEquals(List(0), ListUtil.nonEmptyListOr(Nil, 0))
    // The fallback is by-name and is not evaluated when the list is non-empty.
    assertEquals(List(1), ListUtil.nonEmptyListOr(List(1), sys.error("not evaluated")))
    val xs = Vector("a", "b", "c")
    assertTrue(xs.contains(ListUtil.pickOneRandomly(xs)))
    // Asking for more picks than the collection holds returns every element, and picks never
    // repeat an element.
    assertEquals(xs.toSet, ListUtil.pickSomeRandomly(xs, 5).toSet)
    assertEquals(2, ListUtil.pickSomeRandomly(xs, 2).distinct.size)
    // The same seed gives the same picks.
    assertEquals(ListUtil.pickSomeRandomlyBy(xs, 2)(new Random(1)), ListUtil.pickSomeRandomlyBy(xs, 2)(new Random(1)))
    assertEquals(ListUtil.pickOneRandomlyBy(xs)(new Random(1)), ListUtil.pickOneRandomlyBy(xs)(new Random(1)))
    try { ListUtil.pickOneRandomly(Vector.empty[Int]); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def numberUtilChecksRangesFoldsAndConverts(): Unit = {
    import NumberUtil.Int._
    // The range checks differ only in which bounds count. With bounds 1 and 3, 3 is inside the
    // inclusive range but not the exclusive one, and 1 is inside InclExcl but not ExclIncl.
    assertTrue(inRangeInclusive(1, 3)(3))
    assertFalse(inRangeExclusive(1, 3)(3))
    assertTrue(inRangeInclExcl(1, 3)(1))
    assertFalse(inRangeExclIncl(1, 3)(1))
    assertEquals(6, sum(List(1, 2, 3)))
    assertEquals(6, product(List(1, 2, 3)))
    // maximum and minimum take a first argument before the list; here the list's own extreme value
    // wins.
    assertEquals(BigDecimal(3), NumberUtil.BigDec.maximum(0)(List(BigDecimal(3), BigDecimal(-1))))
    assertEquals(-1L, NumberUtil.Long.minimum(0)(List(3L, -1L)))
    assertEquals(2.5, NumberUtil.asDouble("2.5"), 0)
    // asInt truncates 3.9 to 3. The two-argument forms fall back to the default for unparsable
    // text or null, while asShort without a default throws.
    assertEquals(3, NumberUtil.asInt(3.9))
    assertEquals(7L, NumberUtil.asLong("x", 7L))
    assertEquals(7, NumberUtil.asInt(null, 7))
    assertEquals(1.5f, NumberUtil.asFloat(new java.math.BigDecimal("1.5"), 0f), 0)
    try { NumberUtil.asShort("x"); fail() } catch { case _: NumberFormatException => }
  }

  @Test def mathUtilBucketsAndAverages(): Unit = {
    // With these arguments, 75 lands in the bucket labelled 50, and 5, which is below the first
    // argument, gives None.
    val bucket = MathUtil.normalizeIntoBuckets(10, 100, 50)
    assertEquals(Some(BigDecimal(50)), bucket(75))
    assertEquals(None, bucket(5))

    val averager = MathUtil.averager()
    averager += 2
    // Variance needs at least two samples; with only one it raises IllegalArgumentException.
    try { averager.variance(); fail() } catch { case _: IllegalArgumentException => }
    Seq(4.0, 6.0).foreach(averager += _)
    // For 2, 4 and 6 the mean is 4 and the variance is (4 + 0 + 4) / 2 = 4, dividing by the count
    // minus one.
    assertEquals((3L, 4.0, 4.0, 2.0, 6.0), (averager.count(), averager.mean(), averager.variance(), averager.minimum(), averager.maximum()))

    val resetable = MathUtil.resetableAverager()
    // A fresh resetable averager reports Statistics.empty; after reset, the single value 5 fills
    // every field.
    assertEquals(MathUtil.Statistics.empty, resetable.getStatistics)
    (1 to 2000).reverse.foreach(resetable += _)
    assertEquals(MathUtil.Statistics(2000, 2001000, 1000.5, 1, 2000, 1001, 1901, 1981), resetable.getStatistics)
    resetable.reset()
    resetable += 5
    assertEquals(MathUtil.Statistics(1, 5, 5, 5, 5, 5, 5, 5), resetable.getStatistics)
  }

  @Test def randomUtilSeedsRandoms(): Unit = {
    // Two generators built from seed 42 produce the same first value.
    assertEquals(RandomUtil.newRandom(42).nextLong(), RandomUtil.newRandom(42).nextLong())
    assertTrue(RandomUtil.threadLocalRandom().nextInt(10) < 10)
  }
}
