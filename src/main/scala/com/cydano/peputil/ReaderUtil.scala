/*
 * Turns a BufferedReader into a lazy stream of non-blank lines and closes the reader when reading
 * ends or fails.
 */
package com.cydano.peputil

import java.io.BufferedReader
import scala.util.Try
import scala.util.control.NonFatal

object ReaderUtil {

  /**
   * Create stream from line reader and close reader at end or
   * on exceptions
   */
  def bufferedReaderToStream(bufferedReader : BufferedReader, whenDone : => Unit = ()) : Stream[String] = {

    Stream.continually {
      try {
        bufferedReader.readLine()
      } catch {
        case NonFatal(exc) =>
          Try(bufferedReader.close())
          throw exc
      }
    } takeWhile {
      // At end of input readLine returns null, so the reader is closed, whenDone runs with its
      // errors swallowed, and the stream stops.
      case null =>
        Try(bufferedReader.close())
        Try(whenDone)
        false
      case _ => true
    } flatMap { s: String =>
      if (s.trim.isEmpty) None else Some(s)
    }
  }
}
