/*
 * Small control-flow helpers for conditional side effects, looping, lazy sequences and
 * short-circuit boolean checks. when and unless run a by-name block depending on a flag and hand
 * the flag back so calls can be chained or tested. futurify and complete wrap values or function
 * results into already-finished Futures without needing an execution context. The all and any
 * overloads, for two to ten conditions, each peel off the first condition and delegate to the
 * overload one size smaller.
 */
package com.cydano.peputil

import scala.annotation.tailrec
import scala.concurrent.Future
import scala.util.{Failure, Success, Try}

object ControlUtil {

  /**
   * Returns the condition itself, not the action's result, so the caller learns whether the block
   * ran; the block's value is discarded.
   */
  def when[U](condition: Boolean)(action: => U): Boolean = {
    if (condition) {
      action
    }
    condition
  }

  /**
   * Also returns the condition unchanged, so here true means the block was skipped and false means
   * it ran.
   */
  def unless[U](condition: Boolean)(action: => U): Boolean = {
    if (!condition) {
      action
    }
    condition
  }

  /**
   * f runs at once on the calling thread inside Try, so a thrown non-fatal exception becomes a
   * failed Future rather than escaping.
   */
  def futurify[A, B](f: A => B): A => Future[B] =
    (ev: A) => scala.concurrent.Promise.fromTry(Try(f(ev))).future

  def complete[A](a: A): Future[A] =
    Future.successful(a)

  /**
   * Try catches only non-fatal exceptions, so a fatal error, or an exception thrown by onError
   * itself, leaves the loop; otherwise it never returns, and tailrec keeps the stack flat.
   */
  def forever(onError: Throwable => Unit)(action: => Unit): Nothing = {
    @tailrec def go(): Nothing = {
      Try(action) match {
        case Success(_) =>
        case Failure(exc) => onError(exc)
      }
      go()
    }
    go()
  }

  def endlessly(action: => Unit): Nothing = {
    @tailrec def go(): Nothing = {
      // Any exception from the action propagates and ends the loop.
      action
      go()
    }
    go()
  }

  /**
   * The seed itself is not emitted: iterate(_ + 1)(0) yields 1, 2, 3 and so on, with later
   * elements computed lazily because append takes its argument by name.
   */
  def iterate[A](f: A => A)(seed: A): Stream[A] = {
    val next = f(seed)
    Stream(next).append(iterate(f)(next))
  }

  /**
   * Conditions are by-name and evaluated left to right, stopping at the first false, so all(x !=
   * null, x.isEmpty) never touches a null x.
   */
  def all(c1: => Boolean,
          c2: => Boolean): Boolean = if (c1) c2 else false

  def all(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean): Boolean = if (c1) all(c2, c3) else false

  def all(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean): Boolean = if (c1) all(c2, c3, c4) else false

  def all(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean): Boolean = if (c1) all(c2, c3, c4, c5) else false

  def all(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean): Boolean = if (c1) all(c2, c3, c4, c5, c6) else false

  def all(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean,
          c7: => Boolean): Boolean = if (c1) all(c2, c3, c4, c5, c6, c7) else false

  def all(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean,
          c7: => Boolean,
          c8: => Boolean): Boolean = if (c1) all(c2, c3, c4, c5, c6, c7, c8) else false

  def all(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean,
          c7: => Boolean,
          c8: => Boolean,
          c9: => Boolean): Boolean = if (c1) all(c2, c3, c4, c5, c6, c7, c8, c9) else false

  def all(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean,
          c7: => Boolean,
          c8: => Boolean,
          c9: => Boolean,
          c10: => Boolean): Boolean = if (c1) all(c2, c3, c4, c5, c6, c7, c8, c9, c10) else false

  /**
   * Mirrors all: evaluation stops at the first true condition and later ones are never run.
   */
  def any(c1: => Boolean,
          c2: => Boolean): Boolean = if (c1) true else c2

  def any(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean): Boolean = if (c1) true else any(c2, c3)

  def any(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean): Boolean = if (c1) true else any(c2, c3, c4)

  def any(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean): Boolean = if (c1) true else any(c2, c3, c4, c5)

  def any(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean): Boolean = if (c1) true else any(c2, c3, c4, c5, c6)

  def any(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean,
          c7: => Boolean): Boolean = if (c1) true else any(c2, c3, c4, c5, c6, c7)

  def any(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean,
          c7: => Boolean,
          c8: => Boolean): Boolean = if (c1) true else any(c2, c3, c4, c5, c6, c7, c8)

  def any(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean,
          c7: => Boolean,
          c8: => Boolean,
          c9: => Boolean): Boolean = if (c1) true else any(c2, c3, c4, c5, c6, c7, c8, c9)

  def any(c1: => Boolean,
          c2: => Boolean,
          c3: => Boolean,
          c4: => Boolean,
          c5: => Boolean,
          c6: => Boolean,
          c7: => Boolean,
          c8: => Boolean,
          c9: => Boolean,
          c10: => Boolean): Boolean = if (c1) true else any(c2, c3, c4, c5, c6, c7, c8, c9, c10)

}
