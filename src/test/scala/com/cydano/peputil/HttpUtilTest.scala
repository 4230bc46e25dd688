/*
 * Runs HttpUtil, the all-accepting SSL context and the termination notice checker against servers
 * started in-process on the loopback interface. Each server binds to port 0 so the OS picks a free
 * port, which the test reads back to build its URLs, and each server is stopped in a finally
 * block. The checker test drives an InstanceMetadataServer whose answer it changes between calls.
 * It also points a checker at a port that was bound and then closed.
 */
package com.cydano.peputil

import java.io.IOException
import java.net.{InetAddress, InetSocketAddress, ServerSocket, URL}
import java.nio.file.Files
import java.security.KeyStore
import java.time.Instant
import java.util.concurrent.{CountDownLatch, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import com.cydano.peputil.aws.SpotinstTerminationNoticeChecker
import com.cydano.peputil.aws.SpotinstTerminationNoticeResult.{CouldNotCheck, MarkedForTermination, Up}
import com.cydano.peputil.concurrent.SingleThreadedTimer
import com.cydano.peputil.net.AllAcceptingSSLContext
import com.sun.net.httpserver.{HttpExchange, HttpServer, HttpsConfigurator, HttpsServer}
import javax.net.ssl.{HttpsURLConnection, KeyManagerFactory, SSLContext}
import org.junit.Assert._
import org.junit.Test
import stubs.InstanceMetadataServer

import scala.concurrent.duration._

class HttpUtilTest {

  private def loopback = new InetSocketAddress(InetAddress.getLoopbackAddress, 0)

  /**
   * Sends the status and exact body length before the body, then closes the exchange to finish the
   * response.
   */
  private def respond(exchange: HttpExchange, status: Int, body: Array[Byte]): Unit = {
    exchange.sendResponseHeaders(status, body.length.toLong)
    exchange.getResponseBody.write(body)
    exchange.close()
  }

  @Test def getAndPostAgainstALocalServer(): Unit = {
    val server = HttpServer.create(loopback, 0)
    // The handler echoes the path, the method, the body (gunzipped when Content-Encoding says
    // gzip), Content-Encoding and Content-Type. The exceptions are /missing, which returns 404,
    // and /hello, which gzips a greeting when the request sends Accept-Encoding gzip.
    server.createContext("/", (exchange: HttpExchange) => {
      val headers = exchange.getRequestHeaders
      val body = ByteStreamUtil.toByteArray(exchange.getRequestBody)
      val encoding = Option(headers.getFirst("Content-Encoding"))
      val text = ByteArrayUtil.fromBytes(if (encoding.contains("gzip")) ByteArrayUtil.gunzip(body) else body)
      exchange.getRequestURI.getPath match {
        case "/missing" => respond(exchange, 404, ByteArrayUtil.toBytes("nope"))
        case "/hello" if headers.getFirst("Accept-Encoding") == "gzip" =>
          exchange.getResponseHeaders.add("Content-Encoding", "gzip")
          respond(exchange, 200, ByteArrayUtil.gzip(ByteArrayUtil.toBytes("hi " + headers.getFirst("X-Name"))))
        case path => respond(exchange, 200, ByteArrayUtil.toBytes(s"$path ${exchange.getRequestMethod} $text ${encoding.orNull} ${headers.getFirst("Content-Type")}"))
      }
    })
    server.start()
    val base = s"http://127.0.0.1:${server.getAddress.getPort}"
    def text(response: (Int, Array[Byte])) = response._1 -> ByteArrayUtil.fromBytes(response._2)
    try {
      // GET sends Accept-Encoding gzip by default and unpacks the gzipped reply. With allowGzip
      // off, the echo shows an empty body, hence the double space, and null for both headers.
      assertEquals(200 -> "hi x", text(HttpUtil.GET(s"$base/hello", Map("X-Name" -> "x"))))
      assertEquals(200 -> "/hello GET  null null", text(HttpUtil.GET(s"$base/hello", allowGzip = false)))
      // GET returns a 404 as a status code, whereas the same status on POST raises IOException.
      assertEquals(404 -> "nope", text(HttpUtil.GET(s"$base/missing")))
      // POST gzips the body by default and labels it as gzip; gzip = false sends it raw with no
      // Content-Encoding.
      assertEquals(200 -> "/p POST payload gzip text/plain", text(HttpUtil.POST(s"$base/p", "text/plain", ByteArrayUtil.toBytes("payload"))))
      assertEquals(200 -> "/p POST payload null a/b", text(HttpUtil.POST(s"$base/p", "a/b", ByteArrayUtil.toBytes("payload"), gzip = false)))
      try { HttpUtil.POST(s"$base/missing", "a/b", Array.emptyByteArray); fail() } catch { case _: IOException => }
    } finally server.stop(0)
  }

  @Test def allAcceptingSslContextReachesASelfSignedServer(): Unit = {
    val keyStoreFile = Files.createTempDirectory("peputil-tls").resolve("ks.p12")
    val keytool = s"${System.getProperty("java.home")}/bin/keytool"
    // keytool creates a self-signed RSA key pair in a PKCS12 store; runCommand's first result is
    // the exit code, which is 0 on success.
    assertEquals(0, SystemUtil.runCommand(keytool, "-genkeypair", "-alias", "a", "-keyalg", "RSA", "-dname", "CN=localhost",
      "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.toString, "-storepass", "secret")._1)
    val keyStore = KeyStore.getInstance("PKCS12")
    keyStore.load(Files.newInputStream(keyStoreFile), "secret".toCharArray)
    val keyManagers = KeyManagerFactory.getInstance("SunX509")
    keyManagers.init(keyStore, "secret".toCharArray)
    val context = SSLContext.getInstance("TLS")
    context.init(keyManagers.getKeyManagers, null, null)
    val server = HttpsServer.create(loopback, 0)
    server.setHttpsConfigurator(new HttpsConfigurator(context))
    server.createContext("/", (exchange: HttpExchange) => respond(exchange, 200, ByteArrayUtil.toBytes("secure")))
    server.start()
    val url = new URL(s"https://127.0.0.1:${server.getAddress.getPort}/")
    try {
      // augmentConnection lets this HTTPS connection accept the self-signed certificate. A plain
      // connection opened from the same URL fails with IOException.
      val connection = AllAcceptingSSLContext.augmentConnection(url.openConnection()).asInstanceOf[HttpsURLConnection]
      assertEquals(200, connection.getResponseCode)
      assertEquals("secure", ByteStreamUtil.toString(connection.getInputStream))
      try { url.openConnection().getInputStream; fail() } catch { case _: IOException => }
      val plain = new URL("http://127.0.0.1/").openConnection()
      // A non-HTTPS connection comes back as the very same object.
      assertSame(plain, AllAcceptingSSLContext.augmentConnection(plain))
    } finally server.stop(0)
  }

  @Test def terminationNoticeCheckerAgainstTheMetadataStandIn(): Unit = {
    val metadata = new InstanceMetadataServer()
    try {
      val checker = new SpotinstTerminationNoticeChecker(20.millis, metadata.address)
      // The checker reports Up until the metadata answer parses as an instant: "soon" still gives
      // Up, and a timestamp with a trailing newline is parsed.
      assertEquals(Up, checker.checkNow())
      metadata.markForTermination("soon")
      assertEquals(Up, checker.checkNow())
      metadata.markForTermination("2026-12-15T10:00:00Z\n")
      assertEquals(MarkedForTermination(Instant.parse("2026-12-15T10:00:00Z")), checker.checkNow())

      val terminations = new AtomicInteger()
      val terminated = new CountDownLatch(1)
      // checkRegularly polls on the timer every 20 ms, and the latch waits for the callback. After
      // a further 200 ms the counter is still 1, so the callback fires once despite many elapsed
      // intervals.
      checker.checkRegularly(new SingleThreadedTimer("spot", isDaemon = true)) { terminations.incrementAndGet(); terminated.countDown() }
      assertTrue(terminated.await(10, TimeUnit.SECONDS))
      Thread.sleep(200)
      assertEquals(1, terminations.get)
    } finally metadata.close()

    // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
    // check fails and reports CouldNotCheck.
    val unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    unused.close()
    assertTrue(new SpotinstTerminationNoticeChecker(1.second, s"127.0.0.1:${unused.getLocalPort}").checkNow().isInstanceOf[CouldNotCheck])
  }
}
