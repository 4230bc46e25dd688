/*
 * A print stream whose output always goes into the discarding SilentOutputStream.
 */
package com.cydano.peputil.io

import java.io.PrintStream

sealed class SilentPrintStream extends PrintStream(SilentOutputStream)

object SilentPrintStream extends SilentPrintStream
