/*
 * Tests the TCP and UDP services and senders over loopback. Each service runs on its own daemon
 * thread, and waitFor blocks until it is ready. After that a second service on the same port must
 * fail to bind. Callback events are gathered in blocking queues and read with timeouts.
 * stopAndCheck drives the stop sequence, including a competing second stop and a stop after
 * shutdown.
 */
package com.cydano.peputil.net

import java.io.{BufferedReader, InputStreamReader}
import java.net.{BindException, InetAddress, InetSocketAddress, ServerSocket, Socket, SocketTimeoutException}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import org.junit.Assert._
import org.junit.Test

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.util.Try

class NetTest {

  /**
   * Binds port 0 so the OS picks a free port, then releases it for the service to take.
   */
  private def freePort(): Int = { val s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress); try s.getLocalPort finally s.close() }

  private def start(service: Service): Unit = {
    val thread = new Thread(service)
    thread.setDaemon(true)
    thread.start()
    // The service is only used once waitFor returns.
    service.waitFor()
  }

  private def bytes(text: String) = ByteBuffer.wrap(text.getBytes(UTF_8))

  private def stopAndCheck(service: Service): Unit = {
    // Holding the service's lock keeps it from cleaning up, so the second stop meets a stop underway.
    assertTrue(Await.result(Future(service.synchronized { service.stop(); Try(service.stop()) }), 10.seconds).isFailure)
    service.waitFor()
    // After cleanup, waitFor returns and any further stop throws IllegalStateException.
    try { service.stop(); fail() } catch { case _: IllegalStateException => }
  }

  private def failsToBindThenFreesWaiters(service: Service): Unit = {
    // The port is taken, so run throws BindException. waitFor must still return, or the 10-second
    // wait fails.
    try { service.run(); fail() } catch { case _: BindException => }
    Await.result(Future(service.waitFor()), 10.seconds)
  }

  @Test def tcpSenderTalksToTcpService(): Unit = {
    val port = freePort()
    val events = new LinkedBlockingQueue[String]()
    // The arguments are callbacks for connect, close, receive and error, each recording into
    // events.
    val service = new TCPService(port, 1024, _ => events.add("connect"), _ => events.add("close"), receive => {
      val message = receive.readString()
      events.add(message)
      // "bye" closes the connection from the server side. "ping" gets a response plus a further
      // write through the handle.
      if (message == "bye") receive.close()
      else if (message == "ping") { receive.respondString(s"ack $message\n"); receive.handle().writeString("more\n") }
    }, e => events.add(s"error $e"))
    start(service)
    // Running an already-running service is refused.
    try { service.run(); fail() } catch { case _: IllegalStateException => }
    failsToBindThenFreesWaiters(new TCPService(port, 1024, _ => (), _ => (), _ => (), _ => ()))
    def next() = events.poll(10, TimeUnit.SECONDS)

    val sender = new TCPSender(new InetSocketAddress("127.0.0.1", port))
    sender.send(bytes("hello"))
    // The connect event comes first, then the message.
    assertEquals(List("connect", "hello"), List(next(), next()))
    sender.close()
    assertEquals("close", next())

    val client = new Socket("127.0.0.1", port)
    val in = new BufferedReader(new InputStreamReader(client.getInputStream, UTF_8))
    client.getOutputStream.write("ping".getBytes(UTF_8))
    // The response line arrives before the line written through the handle.
    assertEquals(List("ack ping", "more"), List(in.readLine(), in.readLine()))
    client.getOutputStream.write("bye".getBytes(UTF_8))
    // The server closed after "bye", so the stream ends and readLine returns null.
    assertEquals(null, in.readLine())
    assertEquals(List("connect", "ping", "bye", "close"), List.fill(4)(next()))
    val reset = new Socket("127.0.0.1", port)
    assertEquals("connect", next())
    // A linger time of 0 makes close send a reset, which the service reports as a close and then
    // an error.
    reset.setSoLinger(true, 0)
    reset.close()
    assertEquals("close", next())
    assertTrue(next().startsWith("error"))
    // No further events may arrive within 200 ms.
    assertNull(events.poll(200, TimeUnit.MILLISECONDS))
    stopAndCheck(service)
    // Nothing listens any more, so with one attempt and a 1 ms retry the constructor throws.
    try { new TCPSender(new InetSocketAddress("127.0.0.1", port), initialAttempts = 1, initialRetry = 1.milli); fail() }
    catch { case _: java.io.IOException => }
    // A listener whose backlog is full leaves further connects unanswered.
    val silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    // Nothing accepts on this backlog-1 listener, so these connects fill its queue. Each try is
    // capped at 200 ms, and Try swallows its failures.
    List.fill(4)(Try(new Socket().connect(silent.getLocalSocketAddress, 200)))
    val slow = Future(new TCPSender(silent.getLocalSocketAddress.asInstanceOf[InetSocketAddress], 300.millis, initialAttempts = 0))
    // With 300.millis passed and no initial attempts, the constructor must fail with
    // SocketTimeoutException rather than hang.
    assertTrue(Await.ready(slow, 10.seconds).value.get.failed.get.isInstanceOf[SocketTimeoutException])
    silent.close()
  }

  @Test def udpSenderReachesUdpService(): Unit = {
    val port = freePort()
    val received = new LinkedBlockingQueue[String]()
    // Each datagram is read into a buffer of 8 bytes and decoded in the receive callback.
    val service = new UDPService(port, 8, (_, buffer) => received.add(UTF_8.decode(buffer).toString), e => received.add(s"error $e"))
    start(service)
    failsToBindThenFreesWaiters(new UDPService(port, 8, (_, _) => (), _ => ()))
    val sender = new UDPSender(new InetSocketAddress("127.0.0.1", port))
    sender.send(bytes("one"))
    sender.send(bytes("0123456789"))
    // The ten-byte datagram is cut to the buffer's 8 bytes.
    assertEquals(List("one", "01234567"), List.fill(2)(received.poll(10, TimeUnit.SECONDS)))
    sender.close()
    // A second close must not throw.
    sender.close()
    stopAndCheck(service)
  }
}
