/*
 * Runs by-name actions asynchronously on numThreads workers that drain a deque bounded to
 * queueSize thunks. Each worker loops forever, taking the next thunk and running it inside Try, so
 * an action that throws is swallowed and the worker carries on. When the deque is full, execute
 * first hands the thunk to onOverflow, then either drops it or blocks the caller until there is
 * space, depending on overflowStrategy.
 */
package com.cydano.peputil.concurrent

import java.util.concurrent.{ExecutorService, Executors, LinkedBlockingDeque}

import scala.util.Try

final class DelayedExecutioner(
  numThreads: Int,
  queueSize: Int,
  overflowStrategy: DelayedExecutioner.OverflowStrategy,
  onOverflow: (() => Unit) => Unit = (_: () => Unit) => {}
)
  extends Executioner {

  import DelayedExecutioner._

  private[this] val transferQueue = new LinkedBlockingDeque[() => Unit](queueSize)
  private[this] val threadPool: ExecutorService = Executors.newFixedThreadPool(numThreads)

  (1 to numThreads).foreach { _ =>
    threadPool.submit(
      new Runnable {
        override def run(): Unit = {
          while (true) {
            val nextAction = transferQueue.take()
            Try(nextAction())
            ()
          }
        }
      }
    )
  }

  def execute(action: => Unit): Unit = {
    val delayedAction = () => action
    if (!transferQueue.offer(delayedAction)) {
      onOverflow(delayedAction)
      overflowStrategy match {
        case OverflowStrategy.Discard => ()
        case OverflowStrategy.Wait => transferQueue.put(delayedAction)
      }
    }
  }
}

object DelayedExecutioner {

  sealed trait OverflowStrategy

  object OverflowStrategy {
    final case object Discard extends OverflowStrategy
    final case object Wait extends OverflowStrategy
  }

  final class OverflowException extends RuntimeException

}
