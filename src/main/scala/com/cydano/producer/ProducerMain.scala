/*
 * Endless load generator that picks a TCP or UDP sender from the first argument and builds 1000
 * user UUIDs from a seeded Random. It then sends one comma-separated, newline-terminated UTF-8
 * record per loop: a random user, the Base64 of 20 random bytes, a double, an int and a long.
 */
package com.cydano.producer

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.{Random, UUID}

import com.cydano.peputil.net._
import com.cydano.peputil._

object ProducerMain {

  final val DefaultPort = 9000

  /**
   * The port is the first argument after the mode flag, or DefaultPort when none is given; a
   * non-numeric value makes toInt throw.
   */
  def readPort(args: List[String]): Int = args match {
    case h :: _ => h.toInt
    case _ => DefaultPort
  }

  /**
   * The recursive call is in tail position, so it becomes a loop and sending forever does not grow
   * the stack.
   */
  @scala.annotation.tailrec
  def run(sender: Sender, random: Random, users: Array[UUID]): Unit = {
    val id = new Array[Byte](20)
    random.nextBytes(id)

    val data: List[Any] = List(users(random.nextInt(users.length)), EncodingUtil.encodeBase64(id), Math.abs(random.nextDouble()), Math.abs(random.nextInt()), Math.abs(random.nextLong()))
    val string = data.mkString(",") + "\n"

    sender.send(ByteBuffer.wrap(string.getBytes(StandardCharsets.UTF_8)))

    run(sender = sender, random = random, users = users)
  }

  def main(args: Array[String]): Unit = {
    val sender = args.toList match {
      case "--tcp" :: tail =>
        new TCPSender(new InetSocketAddress(readPort(tail)))
      case "--udp" :: tail =>
        new UDPSender(new InetSocketAddress(readPort(tail)))
      case _ =>
        println("Usage: java -jar producer.jar --tcp|--udp [port]")
        sys.exit(0)
    }

    // The fixed seed makes the user list and the sequence of records the same on every run.
    val random = new Random(43856736L)

    val users = new Array[UUID](1000)
    for(i <- users.indices) {
      val id = new Array[Byte](20)
      random.nextBytes(id)
      users(i) = UUID.nameUUIDFromBytes(id)
    }

    run(sender, random, users)
  }

}
