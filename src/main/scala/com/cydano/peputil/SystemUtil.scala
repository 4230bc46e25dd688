/*
 * Queries the JVM for the OS family, processor count, memory figures and a monotonic clock, and
 * runs external programs synchronously. Every run variant ends in runCommandInternal, which builds
 * a ProcessBuilder from an Environment, merges stderr into stdout and returns the exit code with
 * the combined output once the process ends. String input is first written to a temporary file,
 * which is then deleted.
 */
package com.cydano.peputil

import java.io.ByteArrayOutputStream
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.{Files, Path, Paths}

object SystemUtil {

  type ExitCode = Int

  /**
   * Matches a lowercased substring of os.name, so a missing property yields false.
   */
  def isLinux: Boolean = sys
    .props
    .get("os.name")
    .map(_.toLowerCase)
    .exists(_.contains("linux"))

  def isMac: Boolean = sys
    .props
    .get("os.name")
    .map(_.toLowerCase)
    .exists(_.contains("mac"))

  def isWindows: Boolean = sys
    .props
    .get("os.name")
    .map(_.toLowerCase)
    .exists(_.contains("windows"))

  def availableProcessors: Int = Runtime.getRuntime.availableProcessors

  def workingDirectory: Path = Paths.get("").toAbsolutePath

  def availableMemory: Long = Runtime.getRuntime.maxMemory

  /**
   * Counts heap the JVM may still grow into as well as free space in the current heap: with max
   * 1024, total 256 and free 56 MB the result is 824 MB.
   */
  def freeMemory: Long = {
    val runtime = Runtime.getRuntime
    runtime.maxMemory - runtime.totalMemory + runtime.freeMemory
  }

  def currentNanosecond(): Long = System.nanoTime()

  /**
   * All clock readings come from nanoTime, so only differences between two readings mean anything;
   * they are not wall-clock times.
   */
  def currentMicrosecond(): Long = System.nanoTime() / 1000L

  def currentMillisecond(): Long = System.nanoTime() / 1000000L

  def currentSecond(): Long = System.nanoTime() / 1000000000L

  def usedMemory: Long = {
    val runtime = Runtime.getRuntime
    runtime.totalMemory - runtime.freeMemory
  }

  def totalMemory: Long = Runtime.getRuntime.totalMemory

  /**
   * The default working directory is read when each instance is built. An empty variables map adds
   * nothing, so the child keeps the environment it inherits.
   */
  final case class Environment(
    variables: Map[String, String] = Map.empty,
    workingDirectory: Path = workingDirectory
  )

  def environment: Environment = Environment(variables = sys.env)

  private def runCommandInternal(command: String, arguments: Seq[String], environment: Environment,
    augment: ProcessBuilder => Unit): (ExitCode, String) = {
    val commandArray = Array.ofDim[String](arguments.length + 1)
    commandArray(0) = command
    var i = 1
    arguments.foreach { argument =>
      commandArray(i) = argument
      i += 1
    }
    val processBuilder = new ProcessBuilder()
    val env = processBuilder.environment
    // Entries are put over the inherited environment, so a given key replaces the parent's value.
    for ((key, value) <- environment.variables) {
      env.put(key, value)
    }
    processBuilder.command(commandArray: _*)
    processBuilder.directory(environment.workingDirectory.toFile)
    processBuilder.redirectErrorStream(true)
    // Runs after the defaults are set, so augment can override any of them.
    augment(processBuilder)
    val process = processBuilder.start()
    val byteArrayOutputStream = new ByteArrayOutputStream
    // Output is copied before waitFor and decoded as UTF-8 whatever charset the program writes.
    ByteStreamUtil.copy(process.getInputStream, byteArrayOutputStream)
    process.waitFor()
    process.exitValue() -> byteArrayOutputStream.toString(StandardCharsets.UTF_8.name)
  }

  def runCommandWithArgs(command: String, arguments: Seq[String])(implicit environment: Environment = Environment()): (ExitCode, String) = {
    runCommandInternal(command, arguments, environment, _ => ())
  }

  def runCommand(command: String, arguments: String*)(implicit environment: Environment = Environment()): (ExitCode, String) = {
    runCommandWithArgs(command, arguments)
  }

  def runCommandWithInputFromFile(command: String, arguments: Seq[String], stdin: Path)(implicit environment: Environment = Environment()): (ExitCode, String) = {
    runCommandInternal(
      command, arguments, environment, (pb: ProcessBuilder) => {
        val _ = pb.redirectInput(stdin.toFile)
      }
    )
  }

  def runCommandWithInputFromString(command: String, arguments: Seq[String], stdin: String, charset: Charset = StandardCharsets.UTF_8)(implicit environment: Environment = Environment()): (ExitCode, String) = {
    val tempFile = Files.createTempFile("peputil-run-command-", s"-${java.util.UUID.randomUUID.toString}")
    try {
      val _ = Files.write(tempFile, stdin.getBytes(charset))
      runCommandWithInputFromFile(command, arguments, tempFile)
    } finally {
      // The finally block deletes the temporary file even when the command throws.
      Files.delete(tempFile)
    }
  }

  def runBashScript(script: String): String = {
    // With -s, bash reads the script from stdin; only the output is returned and the exit code is
    // dropped.
    runCommandWithInputFromString("bash", Seq("-s"), script)._2
  }

}
