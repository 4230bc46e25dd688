/*
 * Abstracts a closable sink that writes byte buffers to some destination.
 */
package com.cydano.peputil.net

import java.nio.ByteBuffer

trait Sender extends AutoCloseable {
  def send(src: ByteBuffer): Unit
  def close(): Unit
}
