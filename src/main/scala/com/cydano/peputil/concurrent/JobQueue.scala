/*
 * Schedules jobs by id and run time. A map gives lookup and cancellation by id, and a priority
 * queue ordered by runAt yields the earliest job. Enqueue, cancel and poll update both, so an id
 * is in the map exactly when its job is queued.
 */
package com.cydano.peputil.concurrent

import java.time.Instant
import java.util.{Comparator, PriorityQueue}

import scala.collection.JavaConverters._

final class JobQueue[Id, JobSpec] extends PartialFunction[Id, JobSpec] {

  private[this] case class Job(id: Id, runAt: Instant, jobSpec: JobSpec)

  private[this] val jobs = scala.collection.mutable.HashMap[Id, Job]()

  private[this] val queue = new PriorityQueue[Job](
    new Comparator[Job] {
      override def compare(left: Job, right: Job): Int =
        left.runAt.compareTo(right.runAt)
    }
  )

  def enqueue(id: Id, runAt: Instant, jobSpec: JobSpec): Unit = {
    val job = Job(id, runAt, jobSpec)
    // Dropping any earlier job with this id from both structures keeps one queued job per id.
    cancel(id)
    jobs += (id -> job)
    queue.add(job)
  }

  def cancel(id: Id): Option[JobSpec] =
    jobs.remove(id).map { job =>
      // PriorityQueue.remove scans linearly, matching by the case class's field equality.
      queue.remove(job)
      job.jobSpec
    }

  override def isDefinedAt(id: Id): Boolean = jobs.contains(id)

  override def apply(id: Id): JobSpec = jobs(id).jobSpec

  def get(id: Id): Option[JobSpec] = jobs.get(id).map(_.jobSpec)

  def peek: Option[JobSpec] = Option(queue.peek()).map(_.jobSpec)

  def poll(): Option[JobSpec] = Option(queue.poll()).map { job =>
    // Also removing from the map keeps both in step; an empty queue gives None.
    jobs.remove(job.id)
    job.jobSpec
  }

  def hasPendingJobs(time: Instant): Boolean =
    Option(queue.peek()).exists(_.runAt.compareTo(time) <= 0)

  /**
   * Drains due jobs in runAt order; for jobs due at 10 and 20, time 15 returns only the first.
   */
  def pollTill(time: Instant): List[JobSpec] = {
    val builder = List.newBuilder[JobSpec]
    // A job whose runAt equals time counts as due.
    while (Option(queue.peek()).exists(_.runAt.compareTo(time) <= 0)) {
      val job = poll()
      job.foreach(builder += _)
    }
    builder.result()
  }

  def size: Int = queue.size()

  def toList: List[(Instant, JobSpec)] =
    // A PriorityQueue iterator has no guaranteed order, so this list is not sorted by runAt.
    queue.asScala.toList.map { job =>
      job.runAt -> job.jobSpec
    }

  def toMap: Map[Id, (Instant, JobSpec)] =
    jobs.mapValues { job =>
      job.runAt -> job.jobSpec
    }.toMap

}
