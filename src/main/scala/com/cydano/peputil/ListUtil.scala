/*
 * List helpers: a fallback for empty lists, a builder that keeps insertion order, random picks
 * from a shared or supplied Random, grouping of adjacent runs, and removal of the first matching
 * element.
 */
package com.cydano.peputil

import scala.annotation.tailrec
import scala.util.Random

object ListUtil {

  /**
   * orElse is by-name, so it is evaluated only when the list is empty.
   */
  def nonEmptyListOr[E](list: List[E], orElse: => E): List[E] =
    if (list == Nil)
      orElse :: Nil
    else
      list

  // Prepends each element; result() reverses, so it lists them in order of insertion.
  final class ListBuilder[E]() {
    private[this] var list = List.empty[E]

    def +=(elem: E): Unit = list = elem :: list

    def result(): List[E] = list.reverse
  }

  def builder[E](): ListBuilder[E] = new ListBuilder

  def pickOneRandomly[E](xs: Seq[E]): E =
    // An empty xs makes nextInt(0) throw IllegalArgumentException.
    xs(Random.nextInt(xs.size))

  def pickSomeRandomly[E](xs: Seq[E], howMany: Int): List[E] =
    // Shuffling indices picks distinct positions; a howMany above the size returns every element
    // in random order.
    Random.shuffle(xs.indices.toList).take(howMany).map(xs.apply)

  def pickOneRandomlyBy[E](xs: Seq[E])(implicit random: Random = Random): E =
    xs(random.nextInt(xs.size))

  def pickSomeRandomlyBy[E](xs: Seq[E], howMany: Int)(implicit random: Random = Random): List[E] =
    random.shuffle(xs.indices.toList).take(howMany).map(xs.apply)

  def groupBy[A](f: (A, A) => Boolean)(as: List[A]): List[List[A]] = {
    @tailrec
    def groupByRec(
        as: List[A],
        acc: scala.collection.mutable.Builder[List[A], List[List[A]]]
    ): List[List[A]] = {
      as match {
        case Nil => acc.result()
        case x :: xs =>
          // Each element is compared with the group's first element x, and span stops at the first
          // miss, so only adjacent runs group: group(List(1,1,2,1)) gives List(List(1,1), List(2),
          // List(1)).
          val (sameGroup, rest) = xs.span(f(x, _))
          acc += (x :: sameGroup)
          groupByRec(rest, acc)
      }
    }

    groupByRec(as, List.newBuilder[List[A]])
  }

  def group[A](as: List[A]): List[List[A]] =
    groupBy[A]((a, b) => a == b)(as)

  def deleteBy[A](eq: (A, A) => Boolean)(x: A, xs: List[A]): List[A] = {
    @tailrec
    def deleteRec(xs: List[A], acc: List[A]): List[A] = {
      if (xs.isEmpty)
        acc.reverse
      else if (eq(xs.head, x))
        acc.reverse ++ xs.tail
      else
        deleteRec(xs.tail, xs.head :: acc)
    }

    deleteRec(xs, Nil)
  }

  def delete[A](x: A, xs: List[A]): List[A] =
    deleteBy[A]((a, b) => a == b)(x, xs)

}
