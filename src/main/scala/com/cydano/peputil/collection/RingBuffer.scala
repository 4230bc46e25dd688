/*
 * Keeps the latest elements in a fixed-size array and overwrites the oldest once it is full;
 * foreach visits them newest first.
 */
package com.cydano.peputil.collection

import scala.annotation.tailrec
import scala.reflect.ClassTag

final class RingBuffer[Element] private[this] (baseArray: Array[Element]) extends Traversable[Element] {

  private[this] var currentIndex: Int = 0
  private[this] var length: Int = 0

  def this(size: Int)(implicit classTag: ClassTag[Element]) {
    this(new Array[Element](size))
  }

  def +=(element: Element): this.type = {
    baseArray.update(currentIndex, element)
    // The cursor wraps to 0 after the last slot, so later writes overwrite the oldest element.
    currentIndex = (currentIndex + 1) % baseArray.length
    length = Math.min(baseArray.length, length + 1)
    this
  }

  // Walks backwards from the most recently added element
  @tailrec
  private[this] def traverse[U](f: Element => U, current: Int, remaining: Int): Unit =
    if (remaining > 0) {
      f(baseArray(current))
      traverse(f, (current + baseArray.length - 1) % baseArray.length, remaining - 1)
    }

  override def foreach[U](f: Element => U): Unit =
    // Starts one slot behind the cursor. For example, with capacity 3 after adding a, b, c, d, the
    // cursor is 1, so foreach visits d, c, b.
    traverse(f, (currentIndex + baseArray.length - 1) % baseArray.length, length)

  override def isEmpty: Boolean = length == 0

  override def size: Int = length

}
