/*
 * Small helpers over Either: turning an optional Either into an Either of options, collecting the
 * left or right values from a sequence of Eithers, and converting between Try and an Either with a
 * Throwable on the left.
 */
package com.cydano.peputil

import scala.util._
import scala.util.control._

object EitherUtil {

  /**
   * An absent value becomes Left(None), so it counts as a failure; a Right passes through
   * unchanged.
   */
  def leftOptionJoin[X, R](x: Option[Either[X, R]]): Either[Option[X], R] = {
    x.fold[Either[Option[X], R]](Left(None))(_.left.map(Some.apply))
  }

  /**
   * The mirror case: an absent value becomes Right(None), and a Left passes through unchanged.
   */
  def rightOptionJoin[L, X](x: Option[Either[L, X]]): Either[L, Option[X]] = {
    x.fold[Either[L, Option[X]]](Right(None))(_.right.map(Some.apply))
  }

  def lefts[L](es: Either[L, _]*): List[L] = {
    es.toList.flatMap(_.left.toOption)
  }

  def rights[R](es: Either[_, R]*): List[R] = {
    es.toList.flatMap(_.right.toOption)
  }

  def partition[L, R](es: Either[L, R]*): (List[L], List[R]) = {
    (lefts(es:_*), rights(es:_*))
  }

  def fromTry[T](tryResult: Try[T]): Either[Throwable, T] =
    tryResult match {
      case Success(result) => Right(result)
      case Failure(exc) => Left(exc)
    }

  def toTry[T](either: Either[Throwable, T]): Try[T] =
    either match {
      case Right(result) => Success(result)
      case Left(exc) => Failure(exc)
    }

  // Evaluates the by-name argument; non-fatal exceptions become a Left, fatal ones are rethrown.
  def `try`[T](thing: => T): Either[Throwable, T] =
    try {
      Right(thing)
    } catch {
      case NonFatal(e) => Left(e)
    }

}
