/*
 * Writes byte buffers to a TCP address over a blocking SocketChannel, connecting in the
 * constructor and reconnecting when a write fails. The initial connection and reconnection both go
 * through connectWithRetry, each with its own attempt count and delay.
 */
package com.cydano.peputil.net

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

import scala.concurrent.duration.{FiniteDuration, _}
import scala.util.control.NonFatal

final class TCPSender(targetAddress: InetSocketAddress,
                      socketTimeout: FiniteDuration = 5.seconds,
                      initialAttempts: Int = 2,
                      initialRetry: FiniteDuration = 5.seconds,
                      reconnectAttempts: Int = 2,
                      reconnectRetry: FiniteDuration = 5.seconds) extends Sender {

  /**
   * The constructor throws if the first connect and all its retries fail; with initialAttempts 2
   * that means up to three connects and two 5-second sleeps.
   */
  private[this] var socketChannel: SocketChannel =
    connectWithRetry(initialAttempts, initialRetry)

  private[this] def connect(): SocketChannel = {
    val ch = SocketChannel.open()
    ch.socket().setSoTimeout(socketTimeout.toMillis.toInt)
    // The channel's own connect ignores SO_TIMEOUT; the socket's connect is bounded by it.
    ch.socket().connect(targetAddress, socketTimeout.toMillis.toInt)
    ch
  }

  private[this] def connectWithRetry(remainingAttempts: Int,
                                     retryDelay: FiniteDuration): SocketChannel =
    try {
      connect()
    } catch {
      // remainingAttempts counts retries after the first try, so 0 means a single attempt; once it
      // is spent, the last exception propagates.
      case NonFatal(_) if remainingAttempts > 0 =>
        val retryMillis = retryDelay.toMillis
        if (retryMillis > 0L)
          Thread.sleep(retryMillis)
        connectWithRetry(remainingAttempts - 1, retryDelay)
    }

  override def send(src: ByteBuffer): Unit =
    try {
      socketChannel.write(src)
    } catch {
      case NonFatal(_) =>
        close()
        socketChannel = connectWithRetry(
          reconnectAttempts,
          reconnectRetry
        )
        // A second failure here is not caught and reaches the caller.
        socketChannel.write(src)
    }

  override def close(): Unit =
    try {
      socketChannel.close()
    } catch {
      case NonFatal(_) => ()
    }

}
