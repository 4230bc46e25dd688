/*
 * Runs each action immediately, synchronously, on the caller's thread.
 */
package com.cydano.peputil.concurrent

final class SameThreadExecutioner extends Executioner {
  override def execute(action: => Unit): Unit = action
}
