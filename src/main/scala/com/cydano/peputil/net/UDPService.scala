/*
 * Runs a blocking UDP receiver on the thread that calls run: init binds the port, then the loop
 * waits for each datagram and passes its sender and the shared buffer to handleMessage. Any other
 * Exception goes to handleError and the loop continues. stop interrupts that thread, which closes
 * the blocking channel and ends the loop; done then releases the permit that waitFor waits on,
 * following the same semaphore order as TCPService.
 */
package com.cydano.peputil.net

import java.net.{InetSocketAddress, SocketAddress, StandardProtocolFamily}
import java.nio.ByteBuffer
import java.nio.channels._
import java.util.concurrent.Semaphore

import scala.annotation.tailrec
import scala.util.control.NonFatal

sealed class UDPService(listeningPort: Int,
                        bufferSize: Int,
                        handleMessage: (SocketAddress, ByteBuffer) => Unit,
                        handleError: Exception => Unit)
  extends Service {

  private[this] val datagramChannel = DatagramChannel.open(StandardProtocolFamily.INET)
  private[this] val receiveBuffer = ByteBuffer.allocateDirect(bufferSize)
  private[this] var thread: Thread = _
  private[this] val lifecycleSemaphore = new Semaphore(0)
  // Set by the first stop, so a second one fails instead of waiting for the permit that done needs.
  private[this] var stopping = false

  override def run(): Unit = {
    init()
    try {
      loop()
    } finally {
      done()
    }
  }

  private[this] def init(): Unit = synchronized {
    if (thread != null) {
      throw new IllegalStateException("already running")
    }
    val address = new InetSocketAddress(listeningPort)
    try {
      this.datagramChannel.bind(address)
      this.datagramChannel.configureBlocking(true)
    } catch {
      // A failed bind runs done, so what init opened is closed and waitFor callers are released.
      case NonFatal(exc) =>
        done()
        throw exc
    }
    this.thread = Thread.currentThread()
    lifecycleSemaphore.release()
  }

  private[this] def done(): Unit = synchronized {
    datagramChannel.close()
    thread = null
    stopping = false
    lifecycleSemaphore.release()
  }

  private[this] def receive(): Unit = {
    receiveBuffer.clear()
    // Blocks until a datagram arrives; a longer datagram than the buffer is cut, e.g. 600 bytes
    // into a 512-byte buffer delivers the first 512.
    val source = datagramChannel.receive(receiveBuffer)
    receiveBuffer.flip()
    handleMessage(source, receiveBuffer)
  }

  @tailrec
  private[this] def loop(): Unit = {
    if (Thread.interrupted()) {
      // done
    }
    else {
      val keepRunning = try {
        receive()
        true // continue
      } catch {
        // Interrupting a thread blocked in receive closes the channel and throws this, which is
        // how stop ends the loop.
        case _: ClosedByInterruptException =>
          false
        case exc: Exception =>
          handleError(exc)
          true
      }
      if (keepRunning) {
        loop()
      }
    }
  }

  /**
   * Nothing is closed here; the interrupt alone ends the blocking receive.
   */
  override def stop(): Unit = this.synchronized {
    if (this.thread == null || stopping) {
      throw new IllegalStateException("not running")
    }
    stopping = true
    lifecycleSemaphore.acquire()
    this.thread.interrupt()
  }

  override def waitFor(): Unit = {
    lifecycleSemaphore.acquire()
    lifecycleSemaphore.release()
  }
}
