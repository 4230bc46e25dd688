/*
 * Reconfigures HTTPS connections to use an SSL context built on AllAcceptingTrustManager together
 * with AllAcceptingHostnameVerifier, and leaves other connection types untouched.
 */
package com.cydano.peputil.net

import java.net.URLConnection
import java.security.SecureRandom

import com.cydano.peputil.EitherUtil.`try`
import javax.net.ssl.{HttpsURLConnection, SSLContext, TrustManager}

object AllAcceptingSSLContext {

  /**
   * The context is built once, when the object is initialised. A failure is kept as a Left and
   * rethrown on each later HTTPS connection rather than at startup.
   */
  private[this] val sslContext = `try` {
    val sslContext = SSLContext.getInstance("SSL")
    sslContext.init(null, Array[TrustManager](new AllAcceptingTrustManager), new SecureRandom)
    sslContext
  }

  def augmentConnection(urlConnection: URLConnection): URLConnection =
    urlConnection match {
      case httpsUrlConnection: HttpsURLConnection =>
        sslContext match {
          case Left(exc) =>
            throw exc
          case Right(ctx) =>
            httpsUrlConnection.setSSLSocketFactory(ctx.getSocketFactory)
            httpsUrlConnection.setHostnameVerifier(new AllAcceptingHostnameVerifier())
            httpsUrlConnection
        }
      case other => other
    }

}
