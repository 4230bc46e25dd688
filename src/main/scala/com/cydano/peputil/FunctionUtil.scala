/*
 * Builds new functions from existing ones: composition applied right to left, observing each call,
 * flipping curried arguments, and joining predicates with or/and.
 */
package com.cydano.peputil

import scala.util.Try

object FunctionUtil {

  /**
   * compose(g, f)(x) evaluates f first, then g.
   */
  @inline def compose[A, B, C](f2: B => C, f1: A => B): A => C = {
    A => f2(f1(A))
  }

  @inline def compose[A, B, C, D](f3: C => D, f2: B => C, f1: A => B): A => D = {
    A => f3(f2(f1(A)))
  }

  @inline def compose[A, B, C, D, E](f4: D => E, f3: C => D, f2: B => C, f1: A => B): A => E = {
    A => f4(f3(f2(f1(A))))
  }

  /**
   * A non-fatal exception from spy is discarded by Try, so f's result is still returned.
   */
  def spying[A, B](f: A => B)(spy: (A, B) => Unit): A => B = (x: A) => {
    val result = f(x)
    Try { spy(x, result) }
    result
  }

  def flip[A, B, C](f: A => B => C): B => A => C = b => a => f(a)(b)

  /**
   * With no predicates at all, any yields false and all yields true.
   */
  def any[T](predicates: (T => Boolean)*): T => Boolean = value =>
    predicates.exists(p => p(value))

  def all[T](predicates: (T => Boolean)*): T => Boolean = value =>
    predicates.forall(p => p(value))
}
