/*
 * X509 trust manager whose client and server checks return without throwing for any chain and
 * which lists no accepted issuers; the companion object provides one shared instance.
 */
package com.cydano.peputil.net

import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

object AllAcceptingTrustManager extends AllAcceptingTrustManager()

class AllAcceptingTrustManager extends X509TrustManager {
  override def checkClientTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
  override def checkServerTrusted(chain: Array[X509Certificate], authType: String): Unit = ()
  override def getAcceptedIssuers: Array[X509Certificate] = Array.empty
}
