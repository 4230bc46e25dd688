/*
 * Creates threads named by the label and a counter starting at 1, e.g. worker-1, then worker-2.
 */
package com.cydano.peputil.concurrent

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicLong

final class LabeledThreadFactory(label: String) extends ThreadFactory {

  private[this] val counter = new AtomicLong(0)

  override def newThread(target: Runnable): Thread = {
    new Thread(target, label + "-" + counter.incrementAndGet())
  }

}
