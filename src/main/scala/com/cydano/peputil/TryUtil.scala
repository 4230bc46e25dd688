/*
 * Helpers that pull failures or successes out of Try values and run cleanup after a block, whether
 * it returns or throws.
 */
package com.cydano.peputil

import scala.util.{Failure, Try}

object TryUtil {

  def extractFailure[A](result: Try[A]): Option[Throwable] =
    result match {
      case Failure(exc) => Some(exc)
      case _ => None
    }

  def extractFailures[A](result: Try[A]*): List[Throwable] =
    // Keeps argument order, and all-success input gives Nil.
    result.flatMap(TryUtil.extractFailure(_)).toList

  def extractSuccesses[A](result: Try[A]*): List[A] =
    result.flatMap(_.toOption).toList

  /**
   * If action throws, its exception replaces block's.
   */
  def ensuring[U](action: => Unit)(block: => U): U = {
    try {
      block
    } finally {
      action
    }
  }

  /**
   * Closes in argument order, not reverse.
   */
  def tryWith[U](closables: AutoCloseable*)(block: => U): U = {
    try {
      block
    } finally {
      // Try keeps one failing close from skipping the rest or hiding block's outcome.
      closables.foreach(closable => Try(closable.close()))
    }
  }
}
