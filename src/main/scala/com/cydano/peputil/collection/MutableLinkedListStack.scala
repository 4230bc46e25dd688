/*
 * Keeps a last-in-first-out stack in one immutable List whose head is the top, so push, peek and
 * pop each touch only the head in constant time.
 */
package com.cydano.peputil.collection

import java.util.EmptyStackException

final class MutableLinkedListStack[E] extends Stack[E] {

  private[this] var stack: List[E] = Nil

  override def isEmpty: Boolean = stack.isEmpty

  /**
   * On an empty stack this throws EmptyStackException, as pop does.
   */
  override def peek: E = stack.headOption.getOrElse(throw new EmptyStackException())

  override def peekOption: Option[E] = stack.headOption

  override def push(element: E): Unit = stack = element :: stack

  /**
   * Pop takes the head and replaces the list with its tail.
   */
  override def pop(): E = stack match {
    case element :: rest =>
      stack = rest
      element
    case Nil =>
      throw new EmptyStackException()
  }
}
