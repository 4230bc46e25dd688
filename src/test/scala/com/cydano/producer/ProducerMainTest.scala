/*
 * Runs ProducerMain as a separate JVM on the test's own classpath and checks its output over a
 * loopback TCP listener, a UDP socket and stdout; the network tests bind port 0 first, hand the
 * chosen port to the child and kill it in finally.
 */
package com.cydano.producer

import java.io.{BufferedReader, InputStreamReader}
import java.net.{DatagramPacket, DatagramSocket, InetAddress, ServerSocket}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.TimeUnit

import org.junit.Assert._
import org.junit.Test

class ProducerMainTest {

  /**
   * matches() in assertRecord needs the whole line to fit these five comma-separated fields, so
   * any extra text fails.
   */
  private val Record = """[0-9a-f-]{36},[A-Za-z0-9+/]{27}=,[0-9.E-]+,-?\d+,-?\d+""".r

  private def producer(args: String*): Process =
    // Merging stderr into stdout lets the usage test read everything the child prints from one
    // stream.
    new ProcessBuilder((Seq(s"${System.getProperty("java.home")}/bin/java", "-cp", System.getProperty("java.class.path"),
      "com.cydano.producer.ProducerMain") ++ args): _*).redirectErrorStream(true).start()

  private def assertRecord(line: String): Unit =
    assertTrue(line, Record.pattern.matcher(line).matches())

  @Test def streamsRecordsOverTcp(): Unit = {
    val server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    val process = producer("--tcp", server.getLocalPort.toString)
    try {
      // Set before accept, so a child that never connects fails after 20 seconds instead of
      // hanging.
      server.setSoTimeout(20000)
      val in = new BufferedReader(new InputStreamReader(server.accept().getInputStream, UTF_8))
      val lines = List.fill(5)(in.readLine())
      lines.foreach(assertRecord)
      // Five distinct lines shows the records are not repeats.
      assertEquals(5, lines.distinct.size)
    } finally { process.destroyForcibly(); server.close() }
  }

  @Test def sendsRecordsAsUdpDatagrams(): Unit = {
    val socket = new DatagramSocket(0, InetAddress.getLoopbackAddress)
    val process = producer("--udp", socket.getLocalPort.toString)
    try {
      socket.setSoTimeout(20000)
      for (_ <- 1 to 3) {
        // A datagram longer than 1024 bytes would arrive cut short and fail the match.
        val packet = new DatagramPacket(new Array[Byte](1024), 1024)
        socket.receive(packet)
        val text = new String(packet.getData, 0, packet.getLength, UTF_8)
        // Each datagram carries one newline-terminated record, and trim strips the newline before
        // matching.
        assertTrue(text.endsWith("\n"))
        assertRecord(text.trim)
      }
    } finally { process.destroyForcibly(); socket.close() }
  }

  @Test def printsUsageAndExitsZeroWithoutKnownArguments(): Unit =
    for (args <- Seq(Nil, Seq("--http"))) {
      val process = producer(args: _*)
      // waitFor gives false on timeout, which fails here before exitValue could throw on a
      // still-running child.
      assertTrue(process.waitFor(30, TimeUnit.SECONDS))
      assertEquals(0, process.exitValue())
      assertEquals("Usage: java -jar producer.jar --tcp|--udp [port]",
        new String(process.getInputStream.readAllBytes(), UTF_8).trim)
    }

  @Test def readsThePortOrDefaultsAndRejectsNonNumericPorts(): Unit = {
    assertEquals(9000, ProducerMain.readPort(Nil))
    assertEquals(1234, ProducerMain.readPort(List("1234")))
    // fail() catches a non-numeric port that is accepted without throwing.
    try { ProducerMain.readPort(List("abc")); fail() } catch { case _: NumberFormatException => }
  }
}
