/*
 * Watches one directory for create, delete and modify events on a background thread and hands each
 * batch of non-overflow events to onUpdate; watch starts that thread itself, while watchPaused
 * leaves starting it to the caller.
 */
package com.cydano.peputil

import java.nio.file._

import scala.collection.JavaConverters._

object WatchUtil {

  /**
   * The directory is registered before the thread exists, so changes made before start() are
   * queued. The returned thread is not started.
   */
  def watchPaused(
    directory: Path,
    onUpdate: List[WatchEvent[_]] => Unit
  )(onError: Throwable => Unit): Thread = {
    val watcherService = FileSystems.getDefault.newWatchService()

    directory.register(
      watcherService,
      StandardWatchEventKinds.ENTRY_CREATE,
      StandardWatchEventKinds.ENTRY_DELETE,
      StandardWatchEventKinds.ENTRY_MODIFY
    )

    val watcherThread = new Thread(
      new Runnable() {
        @SuppressWarnings(Array("org.wartremover.warts.TraversableOps"))
        override def run(): Unit = ControlUtil.forever(onError) {
          // Blocks until the directory's key is signalled with pending events.
          val key = watcherService.take()
          val nonOverflowEvents = key
            .pollEvents()
            .asScala
            .toList
            .filterNot(_.kind() == StandardWatchEventKinds.OVERFLOW)
          // A batch made up only of OVERFLOW events produces no callback.
          if (nonOverflowEvents.nonEmpty) {
            onUpdate(nonOverflowEvents)
          }
          // The key must be reset after each batch, or it stays unsignalled and later changes are
          // never delivered.
          key.reset()
        }
      }
    )
    watcherThread
  }

  def watch(
    directory: Path,
    onUpdate: List[WatchEvent[_]] => Unit
  )(onError: Throwable => Unit): Thread = {
    val watcherThread = watchPaused(directory, onUpdate)(onError)
    watcherThread.start()
    watcherThread
  }
}
