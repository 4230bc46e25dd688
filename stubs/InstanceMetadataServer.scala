// Stand-in for the cloud's instance-metadata server, which can't be had here; tests only.
// An HTTP server on 127.0.0.1 serving GET /latest/meta-data/spot/termination-time: 404 until
// markForTermination gives it a body, then 200 with that body.
package stubs

import java.net.{InetAddress, InetSocketAddress}
import java.nio.charset.StandardCharsets.US_ASCII

import com.sun.net.httpserver.{HttpExchange, HttpServer}

final class InstanceMetadataServer(port: Int = 0) extends AutoCloseable {

  @volatile private[this] var terminationTime: Option[String] = None

  private[this] val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)

  server.createContext("/latest/meta-data/spot/termination-time", (exchange: HttpExchange) => {
    val (status, body) = terminationTime.fold(404 -> "Not Found")(200 -> _)
    val bytes = body.getBytes(US_ASCII)
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  })
  server.start()

  /** host:port, as SpotinstTerminationNoticeChecker takes its address. */
  def address: String = s"127.0.0.1:${server.getAddress.getPort}"

  def markForTermination(body: String): Unit = terminationTime = Some(body)

  override def close(): Unit = server.stop(0)
}
