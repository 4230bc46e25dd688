/*
 * Sends each buffer as one datagram to the fixed target address through a channel opened at
 * construction.
 */
package com.cydano.peputil.net

import java.net.{InetSocketAddress, ProtocolFamily, StandardProtocolFamily}
import java.nio.ByteBuffer
import java.nio.channels._

import scala.util.control.NonFatal

final class UDPSender(targetAddress: InetSocketAddress,
                      protocolFamily: ProtocolFamily = StandardProtocolFamily.INET)
  extends Sender {

  private[this] val datagramChannel = DatagramChannel.open(protocolFamily)

  override def send(src: ByteBuffer): Unit = {
    datagramChannel.send(src, targetAddress)
  }

  /**
   * Any error while closing is swallowed, so close never throws.
   */
  override def close(): Unit =
    try {
      datagramChannel.close()
    } catch {
      case NonFatal(_) =>
        // swallow
    }

}
