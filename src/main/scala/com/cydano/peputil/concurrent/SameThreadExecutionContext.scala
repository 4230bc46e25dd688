/*
 * Runs each submitted task at once on the calling thread. Failures go to onFailure, which by
 * default halts the JVM without running shutdown hooks.
 */
package com.cydano.peputil.concurrent

import scala.concurrent.ExecutionContext

sealed class SameThreadExecutionContext(onFailure: Throwable => Unit = _ => sys.runtime.halt(13))
  extends ExecutionContext {
  override def execute(runnable: Runnable): Unit =
    runnable.run()

  override def reportFailure(cause: Throwable): Unit =
    onFailure(cause)
}

object SameThreadExecutionContext extends SameThreadExecutionContext(_ => sys.runtime.halt(13))
