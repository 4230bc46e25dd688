/*
 * An output stream that discards every byte written to it.
 */
package com.cydano.peputil.io

import java.io.OutputStream

sealed class SilentOutputStream extends OutputStream {

  override def write(b: Int): Unit = {}
}

object SilentOutputStream extends SilentOutputStream
