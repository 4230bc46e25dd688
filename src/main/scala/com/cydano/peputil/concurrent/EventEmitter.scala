package com.cydano.peputil.concurrent

import scala.reflect.ClassTag
import scala.util.Try
import scala.util.control.NonFatal

final class EventEmitter[Event](
  debugHandler: Option[(String, Seq[Any]) => Unit] = None,
  traceHandler: Option[(String, Event) => Unit] = None
)(implicit classTag: ClassTag[Event]) {

  // Volatile, because emit reads the list without the lock that subscribe and clear take.
  @volatile private[this] var subscribers = List.empty[Event => Unit]

  def subscribe(listener: Event => Unit): Unit = this.synchronized {
    // Prepending means the most recent subscriber is notified first.
    subscribers ::= listener
    debugHandler.foreach { handler =>
      try {
        // skip the frames of Thread.getStackTrace, of this emitter and of Option.foreach to reach the
        // subscribing caller
        val callers = Thread.currentThread().getStackTrace.dropWhile(element =>
          element.getClassName == getClass.getName || element.getClassName == classOf[Thread].getName ||
            element.getClassName == classOf[Option[_]].getName)
        handler("{} subscribed to {}/{}", Seq(callers(1).getClassName, callers(0).getClassName, classTag.runtimeClass.getName))
      } catch {
        // If the stack is shorter than expected, callers(1) throws, and the message falls back to
        // omitting the caller names.
        case NonFatal(_) =>
          handler("subscribed for {}", Seq(classTag.runtimeClass.getName))
      }
    }
  }

  def clear(): Unit = this.synchronized {
    subscribers = Nil
  }

  def emit(event: Event): Unit = {
    traceHandler.foreach(handler => handler("Emitting event {}", event))
    // Exceptions thrown by a subscriber are discarded, so the remaining subscribers still get the
    // event.
    subscribers.foreach(subscriber => Try(subscriber(event)))
  }
}
