/*
 * A fixed pool of capacity threads from a LabeledThreadFactory with the given label, whose queue
 * holds at most capacity tasks; once it is full, the submitting thread runs the task itself.
 */
package com.cydano.peputil.concurrent

import java.util.concurrent.{ArrayBlockingQueue, ThreadPoolExecutor, TimeUnit}

final class BoundedLabeledFixedThreadPool(capacity: Int, label: String)
  extends ThreadPoolExecutor(
    capacity, //corePoolSize
    capacity, //maximumPoolSize
    0, //keepAliveTime
    TimeUnit.MILLISECONDS, //timeUnit,
    new ArrayBlockingQueue[Runnable](capacity),
    new LabeledThreadFactory(label),
    new ThreadPoolExecutor.CallerRunsPolicy()
  )
