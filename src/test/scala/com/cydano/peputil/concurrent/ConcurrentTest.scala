/*
 * Tests the concurrency tools: a bounded pool with labeled threads, queued executioners with
 * overflow strategies, an event emitter, a fair read-write lock, a time-ordered job queue, a
 * same-thread execution context and a single-threaded timer. Work across threads is coordinated
 * with latches and blocking queues. Each wait is bounded at 10 seconds, so a hang becomes a failed
 * assertion rather than a stuck build. Helper threads are daemons, so any left blocked do not keep
 * the JVM alive.
 */
package com.cydano.peputil.concurrent

import java.time.Instant
import java.util.concurrent.{Callable, CountDownLatch, LinkedBlockingQueue, TimeUnit}

import com.cydano.peputil.concurrent.DelayedExecutioner.OverflowStrategy
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class ConcurrentTest {

  /**
   * Fails the test if the latch is not released within 10 seconds.
   */
  private def await(latch: CountDownLatch): Unit = assertTrue(latch.await(10, TimeUnit.SECONDS))

  /**
   * Starts body on a fresh daemon thread and returns the thread for join or state checks.
   */
  private def thread(body: => Unit): Thread = { val t = new Thread(() => body); t.setDaemon(true); t.start(); t }

  /**
   * Spins until t is parked in WAITING, which shows it is blocked. TIMED_WAITING or BLOCKED do not
   * count, and the last assert fails after 10 seconds.
   */
  private def waitUntilBlocked(t: Thread): Unit = {
    val deadline = System.nanoTime() + 10.seconds.toNanos
    while (t.getState != Thread.State.WAITING && System.nanoTime() < deadline) Thread.`yield`()
    assertEquals(Thread.State.WAITING, t.getState)
  }

  @Test def boundedPoolLabelsThreadsAndRunsOverflowOnTheCaller(): Unit = {
    val factory = new LabeledThreadFactory("x")
    // Each name is the label, a dash and a counter that starts at 1 for each factory.
    assertEquals(List("x-1", "x-2"), List.fill(2)(factory.newThread(() => ()).getName))
    val pool = new BoundedLabeledFixedThreadPool(1, "io")
    val release = new CountDownLatch(1)
    try {
      val first = pool.submit(new Callable[String] { def call() = { await(release); Thread.currentThread.getName } })
      pool.submit(new Callable[String] { def call() = Thread.currentThread.getName })
      // The first task holds the only thread and the second is queued, so this third one finds the
      // pool full and runs on the submitting thread.
      val overflow = pool.submit(new Callable[String] { def call() = Thread.currentThread.getName })
      assertEquals(Thread.currentThread.getName, overflow.get)
      release.countDown()
      // The held task ran on the pool's first thread.
      assertEquals("io-1", first.get(10, TimeUnit.SECONDS))
    } finally pool.shutdown()
  }

  @Test def delayedExecutionerDiscardsOrWaitsOnAFullQueue(): Unit = {
    // The same scenario runs on a fresh executioner for each strategy.
    for (strategy <- List(OverflowStrategy.Discard, OverflowStrategy.Wait)) {
      val ran = new LinkedBlockingQueue[String]()
      var overflows = 0
      val executioner = new DelayedExecutioner(1, 1, strategy, _ => overflows += 1)
      val (started, release) = (new CountDownLatch(1), new CountDownLatch(1))
      executioner.execute { started.countDown(); await(release) }
      await(started)
      // The first action holds the consumer until release, so "queued" fills the queue and the
      // next submission overflows.
      executioner.execute(ran.add("queued"))
      val submitter = thread(executioner.execute(ran.add("overflow")))
      // With Wait the submitter blocks until space frees, so the test waits for WAITING. With
      // Discard the submitter returns, so joining it is enough.
      if (strategy == OverflowStrategy.Wait) waitUntilBlocked(submitter) else submitter.join(10000)
      // In both cases the overflow callback ran exactly once before release.
      assertEquals(1, overflows)
      release.countDown()
      val expected = if (strategy == OverflowStrategy.Wait) List("queued", "overflow") else List("queued")
      // Discard loses "overflow", while Wait delivers it after "queued".
      assertEquals(expected, expected.map(_ => ran.poll(10, TimeUnit.SECONDS)))
      // The consumer must survive a throwing action: with Wait, a later action still runs.
      executioner.execute(sys.error("a failing action keeps the consumer"))
      if (strategy == OverflowStrategy.Wait) {
        executioner.execute(ran.add("last"))
        assertEquals("last", ran.poll(10, TimeUnit.SECONDS))
      }
    }
    var ranOn: Thread = null
    new SameThreadExecutioner().execute(ranOn = Thread.currentThread)
    // SameThreadExecutioner runs the action inline on the caller.
    assertSame(Thread.currentThread, ranOn)
    // It also lets the action's exception reach the caller.
    try { new SameThreadExecutioner().execute(sys.error("to caller")); fail() } catch { case e: RuntimeException => assertEquals("to caller", e.getMessage) }
  }

  @Test def eventEmitterNotifiesEverySubscriber(): Unit = {
    var log = List.empty[String]
    var args = Seq.empty[Any]
    // Both callbacks prepend to log, so the list reads newest first. Going by the expected
    // entries, the first callback gets the subscription messages with their arguments and the
    // second gets the emit message with the event.
    val emitter = new EventEmitter[String](Some { (message, a) => log ::= message; args = a }, Some((message, e) => log ::= s"$message $e"))
    emitter.subscribe(e => log ::= s"first $e")
    // This subscriber throws, yet the next one still runs and no log entry records the failure.
    emitter.subscribe(_ => sys.error("ignored"))
    emitter.subscribe(e => log ::= s"third $e")
    emitter.emit("x")
    // The last subscription's arguments end with this test's class name and the event type's name.
    assertEquals(Seq(classOf[ConcurrentTest].getName, classOf[String].getName), args.tail)
    // In time order: three subscriptions, the emit message, then "third x" before "first x", so
    // subscribers are called newest first.
    assertEquals(List("first x", "third x", "Emitting event {} x") ++ List.fill(3)("{} subscribed to {}/{}"), log)
    emitter.clear()
    log = Nil
    emitter.emit("y")
    // After clear no subscriber runs, but the emit message is still logged.
    assertEquals(List("Emitting event {} y"), log)
  }

  @Test def fairReadWriteLockSharesReadsAndExcludesWrites(): Unit = {
    val lock = new FairReadWriteLock
    val writerDone = new CountDownLatch(1)
    var writer: Thread = null
    // While this thread holds a read lock, a second reader gets in and finishes, but a writer
    // stays parked.
    assertEquals("read", lock.withReadLock {
      val reader = thread(lock.withReadLock(()))
      reader.join(10000)
      assertFalse(reader.isAlive)
      writer = thread(lock.withWriteLock(writerDone.countDown()))
      waitUntilBlocked(writer)
      "read"
    })
    // Leaving withReadLock lets the waiting writer through.
    await(writerDone)
    // The same thread can take a read lock while holding the write lock, and the inner value is
    // returned.
    assertEquals(2, lock.withWriteLock(lock.withReadLock(2)))
  }

  @Test def jobQueueOrdersJobsByTime(): Unit = {
    val queue = new JobQueue[String, String]
    val t0 = Instant.parse("2026-01-01T00:00:00Z")
    queue.enqueue("a", t0.plusSeconds(30), "A")
    queue.enqueue("b", t0.plusSeconds(10), "B")
    queue.enqueue("c", t0.plusSeconds(20), "C")
    // Enqueueing an existing key replaces its job and time, so "a" now comes first with A2 and the
    // size stays 3.
    queue.enqueue("a", t0.plusSeconds(5), "A2")
    // peek gives the earliest job's value, while apply and get look up by key.
    assertEquals((3, Some("A2"), "B", Some("C"), None), (queue.size, queue.peek, queue("b"), queue.get("c"), queue.get("x")))
    assertTrue(queue.isDefinedAt("a") && !queue.isDefinedAt("x"))
    assertEquals(Map("a" -> (t0.plusSeconds(5) -> "A2"), "b" -> (t0.plusSeconds(10) -> "B"), "c" -> (t0.plusSeconds(20) -> "C")), queue.toMap)
    assertEquals(Set("A2", "B", "C"), queue.toList.map(_._2).toSet)
    assertEquals(Some("C"), queue.cancel("c"))
    // cancel returns the removed value once, then None.
    assertEquals(None, queue.cancel("c"))
    assertFalse(queue.hasPendingJobs(t0))
    // A job is pending once its time is at or before the given instant: nothing is due at t0, and
    // A2 is due at t0 + 5s.
    assertTrue(queue.hasPendingJobs(t0.plusSeconds(5)))
    // Every job due by t0 + 10s is removed and returned in time order, which empties the queue
    // since C was cancelled.
    assertEquals(List("A2", "B"), queue.pollTill(t0.plusSeconds(10)))
    assertEquals((0, None), (queue.size, queue.poll()))
  }

  @Test def sameThreadExecutionContextRunsOnTheCallerAndReportsFailures(): Unit = {
    val failures = new LinkedBlockingQueue[Throwable]()
    // Failures thrown by callbacks are handed to this reporter.
    val context = new SameThreadExecutionContext(failures.add(_))
    // The body already ran on this thread, so the Future is complete when Future() returns.
    assertSame(Thread.currentThread, Future(Thread.currentThread)(context).value.get.get)
    Future.successful(1).foreach(_ => sys.error("callback"))(context)
    // The throwing callback did not escape foreach; it reached the reporter before foreach
    // returned.
    assertEquals("callback", failures.poll().getMessage)
    // The companion object can also serve as an execution context without a reporter.
    assertSame(Thread.currentThread, Await.result(Future(Thread.currentThread)(SameThreadExecutionContext), 1.second))
  }

  @Test def singleThreadedTimerSchedulesCancelsAndReportsErrors(): Unit = {
    val errors = new LinkedBlockingQueue[Throwable]()
    // Task failures go to the errors queue.
    val timer = new SingleThreadedTimer("t", errors.add(_), isDaemon = true)
    val ran = new LinkedBlockingQueue[String]()
    timer.scheduleOnce(1.millis)(sys.error("boom"))
    timer.scheduleOnce(new Runnable { def run(): Unit = ran.add("once") }, 2.millis)
    timer.scheduleOnce(Instant.now())(ran.add("at"))
    val cancelled = timer.scheduleOnce(1.hour)(ran.add("never"))
    // cancel returns true for a task that has not run yet.
    assertTrue(cancelled.cancel())
    // Each repeating variant must run at least three times before it is cancelled. The finally
    // counts the latch down even if add threw.
    def repeats(name: String, schedule: (=> Boolean) => Cancellable): Unit = {
      val latch = new CountDownLatch(3)
      val task = schedule { try ran.add(name) finally latch.countDown() }
      await(latch)
      assertTrue(task.cancel())
    }
    repeats("delay", timer.schedule(1.millis, 5.millis)(_))
    repeats("delayFrom", timer.schedule(Instant.now(), 5.millis)(_))
    repeats("rate", timer.scheduleAtFixedRate(1.millis, 5.millis)(_))
    repeats("rateFrom", timer.scheduleAtFixedRate(Instant.now(), 5.millis)(_))
    // The failing one-off task reached the error handler without stopping the timer, since the
    // later tasks still ran.
    assertEquals("boom", errors.poll(10, TimeUnit.SECONDS).getMessage)
    // Drains what was recorded without blocking; poll returns null once the queue is empty.
    val names = Iterator.continually(ran.poll()).takeWhile(_ != null).toList
    // The two one-off tasks may run in either order, so they are compared sorted.
    assertEquals(List("at", "once"), names.filter(n => n == "once" || n == "at").sorted)
    // A repeat can run again between cancel and the drain, so the check asks for at least three
    // runs.
    assertEquals(List("delay", "delayFrom", "rate", "rateFrom").map(n => n -> true), List("delay", "delayFrom", "rate", "rateFrom").map(n => n -> (names.count(_ == n) >= 3)))
    assertFalse(names.contains("never"))
  }
}
