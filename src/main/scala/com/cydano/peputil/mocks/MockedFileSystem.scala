/*
 * Serves fixed text as a read-only virtual file system built from a list of regex-to-string
 * entries. A path is looked up by its string form against each regex in list order.
 */
package com.cydano.peputil.mocks

import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.time.Instant

import com.cydano.peputil.io.VirtualFileSystem

import scala.util.matching.Regex

final class MockedFileSystem(files: List[(Regex, String)], lastModified: Instant = Instant.now) extends VirtualFileSystem {
  override def getContents(path: Path): Array[Byte] =
    getStringContents(path).getBytes(StandardCharsets.UTF_8)

  override def getStringContents(path: Path): String = {
    val filepath = path.toString
    // The first matching entry wins, so specific patterns must come before broader ones; a path
    // that matches nothing is reported as missing.
    files.find(_._1.findFirstIn(filepath).isDefined) match {
      case Some((_, contents)) => contents
      case None                => throw new FileNotFoundException(filepath)
    }
  }

  /**
   * Every path reports the same timestamp, which by default is fixed when the object is built.
   */
  override def getLastModified(path: Path): Instant = lastModified

  override def exists(path: Path): Boolean = {
    val filepath = path.toString
    files.exists(_._1.findFirstIn(filepath).isDefined)
  }

  override def isReadable(path: Path): Boolean =
    exists(path)

  override def isDirectory(path: Path): Boolean = false
}
