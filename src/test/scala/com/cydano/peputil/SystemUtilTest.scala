/*
 * Exercises the general system helpers against the real machine: launching processes, host and
 * clock figures, the thread-pool helpers and directory watching. The checks run real commands such
 * as pwd and sh and read live memory and clock values. They also require a Linux host, as
 * systemFiguresAnswer asserts. Tests that install a security manager or create pools undo that in
 * finally blocks, so later tests start from the default state.
 */
package com.cydano.peputil

import java.nio.file.{Files, Path}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import com.cydano.peputil.SystemUtil.Environment
import com.cydano.peputil.control.NoChecksSecurityManager
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

class SystemUtilTest {

  @Test def pepUtilInitTouchesEveryUtilityAndCanInstallTheOpenSecurityManager(): Unit = {
    PepUtil.init()
    // A plain init must leave no security manager in place; only the flag on the next call
    // installs one.
    assertNull(System.getSecurityManager)
    PepUtil.init(disableSecurityManager = true)
    // The manager is cleared in finally, so a failed assertion cannot leave it installed for the
    // rest of the JVM.
    try {
      assertSame(NoChecksSecurityManager, System.getSecurityManager)
      // Reading a property goes through the installed manager's check, so this line fails if the
      // manager refuses anything.
      System.getProperty("user.home")
    } finally System.setSecurityManager(null)
  }

  @Test def runCommandUsesTheEnvironmentsDirectoryAndVariables(): Unit = {
    // toRealPath resolves symbolic links, so the compared text matches the directory the child
    // process reports.
    val dir = Files.createTempDirectory("peputil").toRealPath()
    assertEquals((0, s"$dir\n"), SystemUtil.runCommand("pwd")(Environment(workingDirectory = dir)))
    // The string has no s prefix, so Scala leaves $FOO alone and sh expands it from the Map given
    // to Environment.
    assertEquals((0, "bar\n"), SystemUtil.runCommand("sh", "-c", "echo $FOO")(Environment(Map("FOO" -> "bar"))))
    assertEquals((0, "in"), SystemUtil.runCommandWithInputFromString("cat", Nil, "in"))
    // A non-zero exit code is returned in the pair rather than thrown.
    assertEquals((4, "out\n"), SystemUtil.runCommandWithArgs("sh", Seq("-c", "echo out; exit 4")))
    // The expected text holds both lines, so runBashScript merges stderr into stdout and does not
    // fail on exit code 3.
    assertEquals("a\nerr\n", SystemUtil.runBashScript("echo a; echo err >&2; exit 3"))
    assertTrue(SystemUtil.environment.variables.contains("PATH"))
  }

  @Test def systemFiguresAnswer(): Unit = {
    assertTrue(SystemUtil.isLinux && !SystemUtil.isMac && !SystemUtil.isWindows)
    assertTrue(SystemUtil.availableProcessors > 0)
    assertTrue(SystemUtil.workingDirectory.isAbsolute)
    assertTrue(SystemUtil.usedMemory > 0 && SystemUtil.totalMemory >= SystemUtil.usedMemory)
    assertTrue(SystemUtil.freeMemory > 0 && SystemUtil.freeMemory <= SystemUtil.availableMemory)
    val (nanos, micros, millis, seconds) = (SystemUtil.currentNanosecond(), SystemUtil.currentMicrosecond(), SystemUtil.currentMillisecond(), SystemUtil.currentSecond())
    // The readings are taken from finest to coarsest, so each later, coarser one must be at least
    // the nanosecond reading scaled down. For example, 5000000000 nanos gives a floor of 5
    // seconds.
    assertTrue(micros >= nanos / 1000 && millis >= nanos / 1000000 && seconds >= nanos / 1000000000L)
  }

  @Test def threadUtilParallelizesSlicesAndRunsInParallel(): Unit = {
    // A two-thread pool, shut down in the finally at the end of the test.
    implicit val context = ThreadUtil.fixedThreadPoolExecutionContext(2)
    try {
      val work = (1 to 10).toArray
      def sums(parallelism: Int) = Await.result(ThreadUtil.parallelize(work, parallelism)(_.sum), 5.seconds)
      // The expected sums match slices of 10 / 4 = 2 elements, giving five pairs summing to 3, 7,
      // 11, 15 and 19 rather than four slices.
      assertEquals((3 to 19 by 4).map(Right(_)).toList, sums(4))
      assertEquals(List(Right(55)), sums(1))
      // Parallelism above the element count yields ten single-element slices, never empty ones.
      assertEquals((1 to 10).map(Right(_)).toList, sums(20))
      // An empty input gives an empty result list rather than one empty slice.
      assertEquals(Nil, Await.result(ThreadUtil.parallelize(Array.empty[Int], 2)(_.sum), 5.seconds))
      // With parallelism 2 the slices are 1 to 5 and 6 to 10. The first slice throws and becomes a
      // Left in its place, while the second still sums to 40.
      val failed = Await.result(ThreadUtil.parallelize(work, 2)(s => if (s.head == 1) sys.error("x") else s.sum), 5.seconds)
      assertTrue(failed.head.isLeft && failed(1) == Right(40))

      val results = ThreadUtil.runInParallel(1 to 100, (x: Int) => List(x, -x), parallelism = 3)
      // Result order across workers is not fixed, so both sides are sorted before comparing.
      assertEquals((1 to 100).flatMap(x => List(x, -x)).sorted, results.toList.sorted)
      assertEquals(List(2), ThreadUtil.runInParallel(List(1), (x: Int) => List(x + 1), 2, Some(context)).toList)
      // The worker's exception reaches the caller with its message intact.
      try { ThreadUtil.runInParallel(1 to 3, (x: Int) => if (x == 2) sys.error("boom") else List(x), 2); fail() }
      catch { case e: RuntimeException => assertEquals("boom", e.getMessage) }
      val cached = ThreadUtil.cachedThreadPoolExecutionContext()
      try assertEquals(1, Await.result(Future(1)(cached), 5.seconds)) finally cached.shutdown()
    } finally context.shutdown()
  }

  @Test def watchUtilReportsEveryLaterChange(): Unit = {
    val dir = Files.createTempDirectory("peputil-watch")
    val seen = new LinkedBlockingQueue[String]()
    // The file is created right after this call and still reported, so watch returns with the
    // watcher already registered.
    WatchUtil.watch(dir, _.foreach(e => seen.add(e.context().toString)))(_ => ())
    // poll gives up with null after 20 seconds, so a missing event fails the equality check
    // instead of hanging.
    def next() = seen.poll(20, TimeUnit.SECONDS)
    Files.createFile(dir.resolve("one"))
    assertEquals("one", next())
    Files.createFile(dir.resolve("two"))
    assertEquals("two", next())

    val paused = WatchUtil.watchPaused(dir, _.foreach(e => seen.add(e.context().toString)))(_ => ())
    // watchPaused hands back a thread that has not been started.
    assertEquals(Thread.State.NEW, paused.getState)
    Files.delete(dir.resolve("one"))
    paused.setDaemon(true)
    paused.start()
    // Both watchers now see the deletion, so "one" arrives twice. The paused watcher reports the
    // deletion even though it happened before the watcher was started.
    assertEquals(List("one", "one"), List(next(), next()))
  }
}
