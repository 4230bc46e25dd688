/*
 * Runs a by-name block under the read or the write half of one fair reentrant lock, unlocking in
 * finally so an exception still releases it.
 */
package com.cydano.peputil.concurrent

import java.util.concurrent.locks.ReentrantReadWriteLock

final class FairReadWriteLock {

  /**
   * Passing true makes the lock fair, so waiting threads acquire it roughly in arrival order.
   */
  private[this] val lock = new ReentrantReadWriteLock(true)

  def withReadLock[Result](function: => Result): Result = {
    val readLock = lock.readLock()
    readLock.lock()
    try {
      function
    } finally {
      readLock.unlock()
    }
  }

  def withWriteLock[Result](function: => Result): Result = {
    val writeLock = lock.writeLock()
    writeLock.lock()
    try {
      function
    } finally {
      writeLock.unlock()
    }
  }

}
