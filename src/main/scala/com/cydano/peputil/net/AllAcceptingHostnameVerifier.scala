/*
 * Provides a HostnameVerifier that accepts every hostname for any session, either as a shared
 * object or as a new instance.
 */
package com.cydano.peputil.net

import javax.net.ssl.{HostnameVerifier, SSLSession}

object AllAcceptingHostnameVerifier extends AllAcceptingHostnameVerifier()

class AllAcceptingHostnameVerifier extends HostnameVerifier {
  override def verify(hostname: String, sslSession: SSLSession): Boolean = true
}
