package com.cydano.peputil.control

final class Lazy[T](value: => T) {

  // null marks a value that has not been evaluated yet
  private[this] var evaluatedValue: T =
    null.asInstanceOf[T]

  def get(): T = {
    val e = evaluatedValue
    // A value that evaluates to null is never cached, so each get re-evaluates it.
    if (e != null) {
      e
    } else {
      evaluatedValue = value
      evaluatedValue
    }
  }
}

object Lazy {

  def apply[T](value: => T): Lazy[T] =
    new Lazy[T](value)

}
