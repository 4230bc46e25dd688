package com.cydano.peputil

import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.{Executors, Semaphore, SynchronousQueue, ThreadPoolExecutor}
import java.util.{ArrayList => JavaArrayList}

import com.cydano.peputil.collection.ArraySlice

import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService, Future}
import scala.reflect.ClassTag
import scala.util.Try
import scala.util.control.NonFatal

object ThreadUtil {

  def fixedThreadPoolExecutionContext(
    numberOfThreads: Int = Runtime.getRuntime.availableProcessors()
  ): ExecutionContextExecutorService = {
    ExecutionContext.fromExecutorService(Executors.newFixedThreadPool(numberOfThreads))
  }

  def cachedThreadPoolExecutionContext(
    corePoolSize: Int = 0,
    maxPoolSize: Int = Int.MaxValue,
    keepAliveTime: FiniteDuration = 60.seconds
  ): ExecutionContextExecutorService = {
    ExecutionContext.fromExecutorService(
      new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime.toSeconds, SECONDS, new SynchronousQueue[Runnable]())
    )
  }

  def parallelize[T, R](
    work: Array[T],
    parallelism: Int
  )(processor: ArraySlice[T] => R)(
    implicit
    classTag: ClassTag[T],
    executionContext: ExecutionContext
  ): Future[List[Either[Throwable, R]]] = {
    if (work.length <= 0) {
      Future.successful(List.empty)
    } else if (parallelism <= 1) {
      // Runs on the calling thread before the Future exists; Try turns non-fatal exceptions into a
      // Left, like the parallel branch.
      Future.successful(List(EitherUtil.fromTry(Try(processor(ArraySlice.wrap(work))))))
    } else {
      // Slice count can exceed parallelism when the length does not divide evenly: length 10,
      // parallelism 4 gives blockSize 2 and (10+1)/2 = 5 slices, the last one clamped by the min
      // below.
      val (numberOfThreads, blockSize) = if (work.length <= parallelism) {
        (work.length, 1)
      } else if (work.length % parallelism == 0) {
        (parallelism, work.length / parallelism)
      } else {
        // enough blocks of this size to cover the whole array
        val blockSize = work.length / parallelism
        ((work.length + blockSize - 1) / blockSize, blockSize)
      }
      val futures = (0 until numberOfThreads).toList.map { n =>
        val lowerIndex = n * blockSize
        val upperIndex = Math.min(work.length, (n + 1) * blockSize)
        val unitOfWork = ArraySlice.wrap(work, lowerIndex, upperIndex)
        // Each slice fails on its own, so one failing slice still leaves the others' Right results
        // in the list.
        Future(Right(processor(unitOfWork)): Either[Throwable, R]).recover {
          case NonFatal(exc) => Left(exc)
        }
      }
      Future.sequence(futures)
    }
  }

  /**
   * This function distributes work to a given number of threads.
   * All threads pull work from a common source until no work is left.
   *
   * @param work the work to do
   * @param function a function to run on each piece of work, which returns a sequence of results
   * @param parallelism the number of threads to run in parallel, defaults to twice the number of available processors
   * @param executionContext the thread pool to use, if none is provided a new one is created. If one is provided, it
   *                         must provide at least 'parallelism' number of threads
   * @tparam T the parameter type
   * @tparam R the result type
   * @return the concatenation of all the results returned by the invocations of 'function'
   */
  def runInParallel[T, R](
    work: Iterable[T],
    function: T => Iterable[R],
    parallelism: Int = SystemUtil.availableProcessors * 2,
    executionContext: Option[ExecutionContext] = None
  )(implicit classTag: ClassTag[R]): Array[R] = {

    // Left marks a caller-owned context, Right one created here, which the finally block alone
    // shuts down.
    val executorService = executionContext match {
      case Some(context) => Left(context)
      case None          => Right(fixedThreadPoolExecutionContext(parallelism))
    }

    val threadPool = executorService.fold[ExecutionContext](identity, identity)

    try {
      val iterator = work.iterator
      val lock = new Semaphore(0)

      val allResults = Array.ofDim[JavaArrayList[R]](parallelism)
      // The first failure of a runnable, rethrown here once all of them have finished.
      val failure = new AtomicReference[Throwable]()

      for(index <- 0 until parallelism) {

        threadPool.execute(
          new Runnable {

            val thisThreadsResults = new JavaArrayList[R]

            @scala.annotation.tailrec
            private def loop(): Unit = {
              // hasNext and next must run under one lock, or two runnables could both see hasNext
              // and one call next on an exhausted iterator.
              work.synchronized {
                if(iterator.hasNext) Some(iterator.next())
                else None
              } match {
                case None =>
                  allResults(index) = thisThreadsResults
                case Some(pieceOfWork) =>
                  function(pieceOfWork).foreach(thisThreadsResults.add)
                  loop()
              }
            }

            private def done(): Unit = {
              lock.release(1)
            }

            override def run(): Unit = {
              try {
                loop()
              } catch {
                case exc: Throwable => failure.compareAndSet(null, exc)
              } finally {
                // Releasing in finally keeps the acquire below from waiting forever when a
                // runnable throws.
                done()
              }
            }
          }
        )

      }

      // Blocks until every runnable has released; the semaphore also makes their writes to
      // allResults visible here.
      lock.acquire(parallelism)
      Option(failure.get).foreach(exc => throw exc)

      // Results are grouped by runnable index, not by the order of work.
      val resultsArray = Array.ofDim[R](allResults.map(_.size()).sum)
      var resultIndex = 0
      allResults.foreach { results =>
        import scala.collection.JavaConverters._
        results.asScala.foreach { result =>
          resultsArray(resultIndex) = result
          resultIndex += 1
        }
      }

      resultsArray
    } finally {
      executorService.right.foreach(_.shutdown())
    }
  }

}
