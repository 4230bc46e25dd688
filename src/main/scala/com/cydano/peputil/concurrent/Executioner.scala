/*
 * Declares one method that runs a by-name action, leaving when and where to implementations.
 */
package com.cydano.peputil.concurrent

trait Executioner {
  def execute(action: => Unit): Unit
}
