/*
 * Stack contract whose default isEmpty comes from peekOption, so implementers supply peek, push
 * and pop.
 */
package com.cydano.peputil.collection

import java.util.EmptyStackException

trait Stack[E] {
  def isEmpty: Boolean = peekOption.isEmpty

  @throws[EmptyStackException]
  def peek: E

  def peekOption: Option[E]

  def push(element: E): Unit

  def pop(): E
}
