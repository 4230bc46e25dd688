/*
 * Implements the file-system abstraction by forwarding each query directly to java.nio.file.Files,
 * so paths refer to the real local disk.
 */
package com.cydano.peputil.io

import java.nio.file.{Files, Path}
import java.time.Instant

final class RealFileSystem extends VirtualFileSystem {

  override def getContents(path: Path): Array[Byte] = Files.readAllBytes(path)

  override def getLastModified(path: Path): Instant = Files.getLastModifiedTime(path).toInstant

  override def exists(path: Path): Boolean = Files.exists(path)

  override def isReadable(path: Path): Boolean = Files.isReadable(path)

  override def isDirectory(path: Path): Boolean = Files.isDirectory(path)
}
