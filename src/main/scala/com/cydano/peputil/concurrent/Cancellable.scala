package com.cydano.peputil.concurrent

/**
 * One abstract method, so a lambda can implement it where SAM conversion applies.
 */
trait Cancellable {

  /**
    * Tries to cancel the execution.
    * Returns true, if the operation was cancelled successfully, else false.
    * False usually means the execution was already finished.
    */
  def cancel(): Boolean

}
