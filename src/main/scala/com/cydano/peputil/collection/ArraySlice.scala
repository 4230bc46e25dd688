/*
 * Presents the range [lowerBoundIncl, upperBoundExcl) of an existing array as a mutable
 * WrappedArray, shifting each index by the lower bound so reads and writes reach the shared
 * backing array. The companion's wrap overloads build slices over the whole array, a suffix, or an
 * explicit range.
 */
package com.cydano.peputil.collection

import scala.collection.mutable
import scala.collection.parallel.mutable.ParArray
import scala.reflect.ClassTag

class ArraySlice[@specialized T](
  override val array: Array[T],
  lowerBoundIncl: Int,
  upperBoundExcl: Int
)(implicit classTag: ClassTag[T]) extends mutable.WrappedArray[T]
{
  // Together these keep the window inside the array; equal bounds give an empty slice.
  require(lowerBoundIncl >= 0)
  require(upperBoundExcl <= array.length)
  require(upperBoundExcl >= lowerBoundIncl)

  override def elemTag: ClassTag[T] = classTag

  override def length: Int = upperBoundExcl - lowerBoundIncl

  /**
   * With bounds 2 and 5, index 1 reads array(3).
   */
  override def apply(index: Int): T = array(index + lowerBoundIncl)
  override def update(index: Int, elem: T): Unit = {
    array(index + lowerBoundIncl) = elem
  }

  // WrappedArray's own toArray, clone and par read the whole backing array; these copy the slice.
  override def toArray[U >: T : ClassTag]: Array[U] = { val result = new Array[U](length); copyToArray(result, 0); result }
  /**
   * Copies only the slice, so edits to the clone never reach the backing array.
   */
  override def clone(): mutable.WrappedArray[T] = mutable.WrappedArray.make(toArray[T])
  override def par: ParArray[T] = ParArray.handoff(toArray[T])

}

object ArraySlice {

  def wrap[@specialized T](array: Array[T])(implicit classTag: ClassTag[T]): ArraySlice[T] =
    new ArraySlice(array, 0, array.length)

  def wrap[@specialized T](array: Array[T], begin: Int)(implicit classTag: ClassTag[T]): ArraySlice[T] =
    new ArraySlice(array, begin, array.length)

  def wrap[@specialized T](array: Array[T], begin: Int, end: Int)(implicit classTag: ClassTag[T]): ArraySlice[T] =
    new ArraySlice(array, begin, end)

}
