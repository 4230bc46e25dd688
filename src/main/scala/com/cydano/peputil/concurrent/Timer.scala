/*
 * Defines timer scheduling: one-shot at an instant or after a delay, and repeated via schedule or
 * scheduleAtFixedRate from an instant or a delay. Implementers supply the six by-name variants.
 * Each Runnable overload forwards to its counterpart and passes task.run() as the by-name body, so
 * the Runnable runs on each firing rather than when it is scheduled.
 */
package com.cydano.peputil.concurrent

import java.time.Instant

import scala.concurrent.duration.FiniteDuration

trait Timer {

  def scheduleOnce[U](time: Instant)(task: => U): Cancellable

  /**
   * task.run() is evaluated only when the timer fires, not during this call.
   */
  def scheduleOnce(task: Runnable, time: Instant): Cancellable =
    scheduleOnce(time)(task.run())

  def scheduleOnce[U](delay: FiniteDuration)(task: => U): Cancellable

  def scheduleOnce(task: Runnable, delay: FiniteDuration): Cancellable =
    scheduleOnce(delay)(task.run())

  def schedule[U](firstTime: Instant, period: FiniteDuration)(task: => U): Cancellable

  def schedule(task: Runnable, firstTime: Instant, period: FiniteDuration): Cancellable =
    schedule(firstTime, period)(task.run())

  def schedule[U](delay: FiniteDuration, period: FiniteDuration)(task: => U): Cancellable

  def schedule(task: Runnable, delay: FiniteDuration, period: FiniteDuration): Cancellable =
    schedule(delay, period)(task.run())

  def scheduleAtFixedRate[U](firstTime: Instant, period: FiniteDuration)(task: => U): Cancellable

  def scheduleAtFixedRate(task: Runnable, firstTime: Instant, period: FiniteDuration): Cancellable =
    scheduleAtFixedRate(firstTime, period)(task.run())

  def scheduleAtFixedRate[U](delay: FiniteDuration, period: FiniteDuration)(task: => U): Cancellable

  def scheduleAtFixedRate(task: Runnable, delay: FiniteDuration, period: FiniteDuration): Cancellable =
    scheduleAtFixedRate(delay, period)(task.run())
}
