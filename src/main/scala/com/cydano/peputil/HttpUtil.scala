/*
 * Performs blocking HTTP GET and POST calls through HttpURLConnection, each returning the status
 * code paired with the whole response body as bytes. A response whose Content-Encoding is gzip is
 * decompressed while it is read, and POST can also gzip its request body. POST writes the body and
 * then hands the connection to getResponse. GET reads the response the same way inline, but if
 * that fails it falls back to the error stream.
 */
package com.cydano.peputil

import java.net.{HttpURLConnection, URL}
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import scala.util.Try
import scala.util.control.NonFatal

object HttpUtil {

  // This JVM-wide system property is set when the object is first used, and it lets headers that
  // HttpURLConnection normally restricts be set.
  System.setProperty("sun.net.http.allowRestrictedHeaders", "true")

  def GET(url: String, additionalHeaders: Map[String, String] = Map.empty, allowGzip: Boolean = true): (Int, Array[Byte]) = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    if(allowGzip) {
      connection.setRequestProperty("Accept-Encoding", "gzip")
    }
    for((k,v) <- additionalHeaders) {
      connection.setRequestProperty(k,v)
    }
    try {
      val statusCode = connection.getResponseCode
      val inputStream = Option(connection.getContentEncoding)
        .map(_.toLowerCase)
        .filter(_ == "gzip")
        .map(_ => new GZIPInputStream(connection.getInputStream))
        .getOrElse(connection.getInputStream)
      try {
        statusCode -> ByteStreamUtil.toByteArray(inputStream)
      } finally {
        Try { inputStream.close() }
      }
    } catch {
      // If reading fails, for example because a 4xx or 5xx status makes getInputStream throw, the
      // body comes from the error stream, or is empty when there is none.
      case NonFatal(e) =>
        val errorResponse = Option(connection.getErrorStream).map(ByteStreamUtil.toByteArray).getOrElse(Array.emptyByteArray)
        connection.getResponseCode -> errorResponse
    }
  }

  def POST(url: String, contentType: String, contentBody: Array[Byte], additionalHeaders: Map[String, String] = Map.empty, gzip: Boolean = true): (Int, Array[Byte]) = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("POST")
    connection.setDoOutput(true)

    for((k,v) <- additionalHeaders) {
      connection.setRequestProperty(k,v)
    }

    // The same flag both compresses the request body and asks the server for a gzip response.
    if(gzip) {
      connection.setRequestProperty("Accept-Encoding", "gzip")
      connection.setRequestProperty("Content-Encoding", "gzip")
    }
    connection.setRequestProperty("Content-Type", contentType)

    val outputStream =  if(gzip) new GZIPOutputStream(connection.getOutputStream) else connection.getOutputStream

    outputStream.write(contentBody)
    // Closing the stream writes the gzip trailer and completes the request body, so it has to
    // happen before getResponse reads the reply.
    outputStream.close()

    getResponse(connection)
  }

  def getResponse(connection: HttpURLConnection): (Int, Array[Byte]) = {
    val statusCode = connection.getResponseCode

    val inputStream = Option(connection.getContentEncoding)
      .map(_.toLowerCase)
      .filter(_ == "gzip")
      .map(_ => new GZIPInputStream(connection.getInputStream))
      .getOrElse(connection.getInputStream)

    try {
      statusCode -> ByteStreamUtil.toByteArray(inputStream)
    } finally {
      Try { inputStream.close() }
    }
  }
}
