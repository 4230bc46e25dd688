/*
 * Runs a single-threaded non-blocking TCP server: run binds the port, registers for accepts with a
 * selector, then loops on select, passing accepts and reads to the callbacks until stopped. Each
 * connection's key carries a HandleImpl for later writes or close. Every read goes through one
 * shared buffer and one reused Receive, so handleMessage must use the data before returning. A
 * semaphore orders the lifecycle: init releases a permit, stop takes it before closing the
 * selector and interrupting the loop thread, and done releases it so waitFor callers return.
 */
package com.cydano.peputil.net

import java.io.IOException
import java.net.{InetSocketAddress, SocketAddress}
import java.nio.ByteBuffer
import java.nio.channels._
import java.nio.charset.{Charset, StandardCharsets}
import java.util.concurrent.Semaphore

import com.cydano.peputil.net.TCPService.{Handle, Receive}

import scala.annotation.tailrec
import scala.util.Try
import scala.util.control.NonFatal

sealed class TCPService(val listeningPort: Int,
                        bufferSize: Int,
                        onConnect: SocketAddress => Unit,
                        onClose: SocketAddress => Unit,
                        handleMessage: Receive => Unit,
                        handleError: Throwable => Unit)
  extends Service {

  private[this] val socketChannel: ServerSocketChannel = ServerSocketChannel.open()
  private[this] val receiveBuffer = ByteBuffer.allocateDirect(bufferSize)
  private[this] var selector: Selector = _
  private[this] var thread: Thread = _
  /**
   * Starts at zero permits, so waitFor blocks before init and between stop and done, and returns
   * at once while running or after done.
   */
  private[this] val lifecycleSemaphore = new Semaphore(0)
  // Set by the first stop, so a second one fails instead of waiting for the permit that done needs.
  private[this] var stopping = false
  // reused for every read; key and channel are set before each handleMessage call
  private[this] val receive = new ReceiveImpl()

  /**
   * The remote address is read first because a closed channel can no longer report it; cancelling
   * the key keeps the selector from reporting this connection again.
   */
  @inline
  private def close(key: SelectionKey, channel: SocketChannel) = {

    val remoteAddress = channel.getRemoteAddress
    key.cancel()
    channel.close()
    onClose(remoteAddress)

  }

  override def run(): Unit = {
    init()
    try {
      loop()
    } finally {
      done()
    }
  }

  /**
   * The thread calling run becomes the loop thread that stop interrupts; a second run while one is
   * active throws.
   */
  private[this] def init(): Unit = synchronized {
    if (thread != null) {
      throw new IllegalStateException("already running")
    }
    val address = new InetSocketAddress(listeningPort)
    this.selector = Selector.open()
    try {
      this.socketChannel.bind(address)
      this.socketChannel.configureBlocking(false)
      this.socketChannel.register(this.selector, SelectionKey.OP_ACCEPT)
    } catch {
      // A failed bind runs done, so what init opened is closed and waitFor callers are released.
      case NonFatal(exc) =>
        done()
        throw exc
    }
    this.thread = Thread.currentThread()
    lifecycleSemaphore.release()
  }

  /**
   * Ends both run and a failed init; clearing thread and stopping makes a later stop throw "not
   * running".
   */
  private[this] def done(): Unit = synchronized {
    selector.close()
    Try(socketChannel.close())
    thread = null
    stopping = false
    lifecycleSemaphore.release()
  }

  /**
   * The attached HandleImpl is what receive.handle() returns for this connection.
   */
  private[this] def accept(key: SelectionKey): Unit = {
    val serverChannel = key.channel.asInstanceOf[ServerSocketChannel]
    val channel = serverChannel.accept()
    channel.configureBlocking(false)
    val channelKey = channel.register(this.selector, SelectionKey.OP_READ)
    channelKey.attach(new HandleImpl(channelKey, channel))
    onConnect(channel.getRemoteAddress)
  }

  private[this] def handle(key: SelectionKey): Unit = {
    val channel = key.channel.asInstanceOf[SocketChannel]
    // Clear, then flip after the read, gives position 0 and limit equal to the bytes read, e.g. 12
    // bytes read gives limit 12.
    receiveBuffer.clear()
    val bytesRead = try {
      channel.read(receiveBuffer)
    } catch {
      // A reset connection is closed, so the selector stops reporting it; the error still reaches
      // handleError.
      case exc: IOException =>
        close(key, channel)
        throw exc
    }
    receive.key = key
    receive.channel = channel
    receiveBuffer.flip()
    // -1 means the peer ended the stream, so the connection is closed and handleMessage is not
    // called.
    if(bytesRead == -1) {
      receive.close()
    } else {
      handleMessage(receive)
    }
  }

  @tailrec
  private[this] def loop(): Unit = {
    if (Thread.interrupted()) {
      // done
    }
    else {
      val keepRunning = try {
        this.selector.select()
        val keys = this.selector.selectedKeys().iterator()
        while (keys.hasNext) {
          val key = keys.next()
          // The selector never clears its selected set, so without this remove the key would be
          // handled again on the next select.
          keys.remove()
          try {
            if (key.isValid) {
              if (key.isAcceptable()) {
                accept(key)
              } else if (key.isReadable()) {
                handle(key)
              }
            }
          } catch {
            case NonFatal(exc) =>
              handleError(exc)
          }
        }
        true // continue
      } catch {
        // Thrown by select or selectedKeys once stop has closed the selector, which ends the loop.
        case _: ClosedSelectorException =>
          false
        case _: InterruptedException =>
          false
        case NonFatal(exc) =>
          handleError(exc)
          true // continue
      }
      if (keepRunning) {
        loop()
      }
    }
  }

  /**
   * Returns right after the interrupt without waiting for done; waitFor does that wait.
   */
  override def stop(): Unit = this.synchronized {
    if (this.thread == null || stopping) {
      throw new IllegalStateException("not running")
    }
    stopping = true
    lifecycleSemaphore.acquire()
    selector.close()
    this.thread.interrupt()
  }

  override def waitFor(): Unit = {
    lifecycleSemaphore.acquire()
    lifecycleSemaphore.release()
  }

  private[this] class ReceiveImpl(var key: SelectionKey = null,
                                  var channel: SocketChannel = null) extends Receive {

    override def buffer(): ByteBuffer = receiveBuffer

    override def close(): Unit = TCPService.this.close(key, channel)

    override def remote(): SocketAddress = channel.getRemoteAddress

    /**
     * On this non-blocking channel write may take only part of the buffer; unwritten bytes stay
     * between position and limit.
     */
    override def respond(byteBuffer: ByteBuffer): Unit = {
      channel.write(byteBuffer)
    }

    override def handle(): TCPService.Handle =
      key.attachment().asInstanceOf[HandleImpl]

  }

  private class HandleImpl(key: SelectionKey,
                           channel: SocketChannel) extends Handle {

    override def write(byteBuffer: ByteBuffer): Unit = {
      channel.write(byteBuffer)
    }

    override def close(): Unit = TCPService.this.close(key, channel)

  }

}
object TCPService {

  trait Handle {
    def write(byteBuffer: ByteBuffer): Unit
    def writeString(string: String, charset: Charset = StandardCharsets.UTF_8): Unit =
      write(ByteBuffer.wrap(string.getBytes(charset)))
    def close(): Unit
  }

  trait Receive {
    def remote(): SocketAddress
    def buffer(): ByteBuffer
    def close(): Unit
    def respond(byteBuffer: ByteBuffer): Unit
    def respondString(string: String, charset: Charset = StandardCharsets.UTF_8): Unit =
      respond(ByteBuffer.wrap(string.getBytes(charset)))
    /**
     * Copies from position up to limit into an array sized by limit at the same indices, leaving
     * position at limit; after a 5-byte read it decodes all 5 bytes.
     */
    def readString(charset: Charset = StandardCharsets.UTF_8): String = {
      val byteBuffer = buffer()
      val array = Array.ofDim[Byte](byteBuffer.limit())
      while(byteBuffer.position() < byteBuffer.limit()){
        array.update(byteBuffer.position(), byteBuffer.get)
      }
      new String(array, charset)
    }
    def handle(): Handle
  }

}
