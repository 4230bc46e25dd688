/*
 * Implements Timer on one java.util.Timer thread. Each scheduling method wraps the by-name task in
 * a TimerTask that is also Cancellable, hands it to the matching java.util.Timer call, and returns
 * it as the handle. All tasks share that one thread, so a slow task delays the others. Non-fatal
 * exceptions go to onError so the thread keeps running.
 */
package com.cydano.peputil.concurrent

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import java.util.{Date, TimerTask}

import scala.concurrent.duration.FiniteDuration
import scala.util.control.NonFatal

final class SingleThreadedTimer(name: String,
                                onError: Throwable => Unit = _ => (),
                                isDaemon: Boolean = false) extends Timer {

  /**
   * Generates a name unique within the JVM, such as timer-1 or timer-2.
   */
  def this() =
    this(SingleThreadedTimer.name())

  private[this] val timer =
    // With isDaemon false, this thread keeps the JVM running while the timer is alive.
    new java.util.Timer(name, isDaemon)

  private[this] def timerTaskFrom[U](task: => U): TimerTask with Cancellable =
    new TimerTask with Cancellable {
      override def run(): Unit =
        try {
          // The trailing () discards the task's result of type U.
          task; ()
        } catch {
          case NonFatal(exc) =>
            onError(exc)
        }
    }

  override def scheduleOnce[U](delay: FiniteDuration)
                              (task: => U): Cancellable = {
    val timerTask = timerTaskFrom(task)
    // toMillis truncates, so a delay of 1500 microseconds becomes 1 ms.
    timer.schedule(timerTask, delay.toMillis)
    timerTask
  }

  override def scheduleAtFixedRate[U](firstTime: Instant, period: FiniteDuration)
                                     (task: => U): Cancellable = {
    val timerTask = timerTaskFrom(task)
    // Fixed rate: after a late run, later runs catch up to keep the average period.
    timer.scheduleAtFixedRate(timerTask, Date.from(firstTime), period.toMillis)
    timerTask
  }

  override def scheduleAtFixedRate[U](delay: FiniteDuration, period: FiniteDuration)
                                     (task: => U): Cancellable = {
    val timerTask = timerTaskFrom(task)
    timer.scheduleAtFixedRate(timerTask, delay.toMillis, period.toMillis)
    timerTask
  }

  override def scheduleOnce[U](time: Instant)
                              (task: => U): Cancellable = {
    val timerTask = timerTaskFrom(task)
    timer.schedule(timerTask, Date.from(time))
    timerTask
  }

  override def schedule[U](firstTime: Instant, period: FiniteDuration)
                          (task: => U): Cancellable = {
    val timerTask = timerTaskFrom(task)
    // Fixed delay: each run is timed from when the previous run actually ran.
    timer.schedule(timerTask, Date.from(firstTime), period.toMillis)
    timerTask
  }

  override def schedule[U](delay: FiniteDuration, period: FiniteDuration)
                          (task: => U): Cancellable = {
    val timerTask = timerTaskFrom(task)
    timer.schedule(timerTask, delay.toMillis, period.toMillis)
    timerTask
  }
}

object SingleThreadedTimer {
  /**
   * Shared by all instances; incrementAndGet makes the first name timer-1 and keeps names distinct
   * across threads.
   */
  private val nameCounter =
    new AtomicLong(0)

  private def name() =
    "timer-" + SingleThreadedTimer.nameCounter.incrementAndGet()
}
