/*
 * Presents a slice of an existing array, from an inclusive lower bound to an exclusive upper
 * bound, as a read-only WrappedArray without copying: reads shift the index by the lower bound,
 * writes throw, and the companion's wrap overloads default the bounds to the whole array or to its
 * end.
 */
package com.cydano.peputil.collection

import scala.collection.mutable.WrappedArray
import scala.collection.parallel.mutable.ParArray
import scala.reflect.ClassTag

class ArrayView[@specialized T](override val array: Array[T], lowerBoundIncl: Int, upperBoundExcl: Int)(implicit classTag: ClassTag[T])
  extends WrappedArray[T] {

  // These checks keep 0 <= lower <= upper <= array.length, so an empty view is allowed; bounds 3
  // and 7 on a length-10 array give length 4.
  require(lowerBoundIncl >= 0)
  require(upperBoundExcl <= array.length)
  require(upperBoundExcl >= lowerBoundIncl)

  override def elemTag: ClassTag[T] = classTag

  override def length: Int = upperBoundExcl - lowerBoundIncl

  /**
   * The index is offset by the lower bound, so with bounds 3 and 7, apply(1) reads array(4).
   */
  override def apply(index: Int): T = array.apply(index + lowerBoundIncl)

  override def update(index: Int, elem: T): Unit = throw new UnsupportedOperationException("This is an unmodifiable view.")

  // WrappedArray's own toArray, clone and par read the whole backing array; these copy the view.
  override def toArray[U >: T : ClassTag]: Array[U] = { val result = new Array[U](length); copyToArray(result, 0); result }
  override def clone(): WrappedArray[T] = WrappedArray.make(toArray[T])
  override def par: ParArray[T] = ParArray.handoff(toArray[T])
}

object ArrayView {
  def wrap[@specialized T](array: Array[T])(implicit classTag: ClassTag[T]): ArrayView[T] = new ArrayView(array, 0, array.length)

  def wrap[@specialized T](array: Array[T], begin: Int)(implicit classTag: ClassTag[T]): ArrayView[T] = new ArrayView(array, begin, array.length)

  def wrap[@specialized T](array: Array[T], begin: Int, end: Int)(implicit classTag: ClassTag[T]): ArrayView[T] = new ArrayView(array, begin, end)
}
