/*
 * Formats an exception as its class name, the class name of its root cause and its message, then
 * prints that to stderr, optionally ending the JVM.
 */
package com.cydano.peputil

import scala.annotation.tailrec

object ExceptionUtil {

  @tailrec
  def getRootCause(exception: Throwable): Throwable =
    // Follows getCause until it returns null, so an exception with no cause is its own root cause.
    Option(exception.getCause) match {
      case None => exception
      case Some(cause) => getRootCause(cause)
    }

  def format(exception: Throwable): String = {

    val name = ReflectionUtil.getClassName(exception)

    val rootCauseName = ReflectionUtil.getClassName(getRootCause(exception))

    val message = exception.getMessage

    s"$name caused by $rootCauseName: $message"
  }

  def printErr(exception: Throwable): Unit =
    System.err.println(format(exception))

  // Prints the exception to stderr and terminates the JVM with exit code 1.
  def error(exception: Throwable): Unit = {
    printErr(exception)
    sys.exit(1)
  }

}
