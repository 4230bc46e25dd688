/*
 * Abstracts file queries so callers can swap in real or simulated storage; getStringContents
 * decodes bytes with the platform default charset.
 */
package com.cydano.peputil.io

import java.nio.file.Path
import java.time.Instant

trait VirtualFileSystem {

  def getContents(path: Path): Array[Byte]

  def getStringContents(path: Path): String = new String(this.getContents(path))

  def getLastModified(path: Path): Instant

  def exists(path: Path): Boolean

  def isReadable(path: Path): Boolean

  def isDirectory(path: Path): Boolean
}
