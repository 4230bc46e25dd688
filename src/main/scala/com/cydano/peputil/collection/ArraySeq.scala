/*
 * Presents an array as a Seq, passing length, indexing and iteration to it.
 */
package com.cydano.peputil.collection

final class ArraySeq[@specialized  E](array: Array[E]) extends Seq[E] {

  override def length: Int = array.length

  /**
   * Bad indices throw the array's ArrayIndexOutOfBoundsException.
   */
  override def apply(idx: Int): E = array(idx)

  override def iterator: Iterator[E] = array.iterator

}
