/*
 * Exercises the byte-level helpers end to end: UTF-8 conversion, gzip, Base64, ByteBuffer bit and
 * variable-length integer packing, byte size rendering, stream copying, digests, line streaming
 * from readers, classpath resources and UUID conversions. Each test compares a helper's output
 * with a value computed independently, either through the JDK or as a literal. Failure paths use
 * try/fail/catch, where reaching fail() means the expected exception was not thrown.
 */
package com.cydano.peputil

import java.io.{BufferedReader, ByteArrayInputStream, ByteArrayOutputStream, IOException, Reader, StringReader}
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.security.NoSuchAlgorithmException
import java.util.UUID

import org.junit.Assert._
import org.junit.Test

class BytesUtilTest {

  @Test def byteArrayAndEncodingUtilRoundTrip(): Unit = {
    val text = "h\u00e9llo " * 300
    assertArrayEquals(text.getBytes(UTF_8), ByteArrayUtil.toBytes(text))
    val zipped = ByteArrayUtil.gzip(ByteArrayUtil.toBytes(text))
    // Three hundred repeats of one short phrase compress to under 100 bytes, which shows that the
    // gzip output really is compressed rather than stored.
    assertTrue(zipped.length < 100)
    assertEquals(text, ByteArrayUtil.fromBytes(ByteArrayUtil.gunzip(zipped)))
    // Three bytes without a gzip header must raise IOException rather than return garbage.
    try { ByteArrayUtil.gunzip(Array[Byte](1, 2, 3)); fail() } catch { case _: IOException => }
    assertEquals("aMOp", ByteArrayUtil.base64encode("h\u00e9"))
    assertEquals("h\u00e9", ByteArrayUtil.base64decode("aMOp"))
    assertArrayEquals("aMOp".getBytes(UTF_8), ByteArrayUtil.base64encode("h\u00e9".getBytes(UTF_8)))
    assertArrayEquals("h\u00e9".getBytes(UTF_8), ByteArrayUtil.base64decode("aMOp".getBytes(UTF_8)))
    assertEquals("YQ==", EncodingUtil.encodeBase64("a"))
    assertEquals("AP8=", EncodingUtil.encodeBase64(Array[Byte](0, -1)))
    assertEquals("a", EncodingUtil.decodeBase64("YQ=="))
    assertArrayEquals(Array[Byte](0, -1), EncodingUtil.decodeBase64ToArray("AP8="))
    assertArrayEquals(Array[Byte](0, -1), EncodingUtil.decodeBase64ToArray("AP8=".getBytes(UTF_8)))
    try { EncodingUtil.decodeBase64("*"); fail() } catch { case _: IllegalArgumentException => }
  }

  @Test def byteBufferUtilWritesAndReadsBitsUuidsAndVarInts(): Unit = {
    // Arguments run from the most significant bit down, and any nonzero value sets its bit:
    // 1,0,0,0,0,0,0,7 becomes 1000 0001, which is 0x81.
    assertEquals(0x81.toByte, ByteBufferUtil.byte(1, 0, 0, 0, 0, 0, 0, 7))
    assertEquals(0x7e.toByte, ByteBufferUtil.byte(0, 1, 1, 1, 1, 1, 1, 0))
    val buffer = ByteBuffer.allocate(64)
    val uuid = UUID.randomUUID()
    ByteBufferUtil.writeUUID(buffer, uuid)
    val ints = Seq(0, 127, 128, 300, Int.MaxValue, -1, Int.MinValue)
    ints.foreach(ByteBufferUtil.writeVariableLengthInt(buffer, _))
    // Byte counts per value: 0 and 127 fit in 1 byte, 128 and 300 need 2, and Int.MaxValue and
    // both negatives take 5 each, so 16 for the UUID plus 21 gives 37.
    assertEquals(16 + 1 + 1 + 2 + 2 + 5 + 5 + 5, buffer.position())
    // The value 300 sits at offsets 20-21, after 16 UUID bytes and the 1+1+2 bytes before it.
    // Since 300 = 2*128 + 44, it is written high group first: 0x82 (continuation bit plus 2), then
    // 0x2C (44).
    assertEquals(0x82.toByte, buffer.get(20))
    assertEquals(0x2c.toByte, buffer.get(21))
    // flip() sets the limit to the written length and rewinds, so the reads below replay the
    // writes in the same order.
    buffer.flip()
    assertEquals(uuid, ByteBufferUtil.readUUID(buffer))
    assertEquals(ints, ints.map(_ => ByteBufferUtil.readVariableLengthInt(buffer)))
  }

  @Test def byteSizeUtilRendersSizes(): Unit = {
    // Units step by 1000, and leading zero units are dropped while inner zero units stay. So
    // 1000500 reads as 1MB 0kB 500Bytes, and 0 renders as the empty string.
    assertEquals("1MB 0kB 500Bytes", ByteSizeUtil.toString(1000500))
    assertEquals("2kB", ByteSizeUtil.toString(2000L))
    assertEquals("", ByteSizeUtil.toString(0))
    // The second argument sets the unit base: 2049 = 2*1024 + 1 gives 2kB and 1Bytes as the two
    // smallest units. toList(0) still lists nine units, all of them zero.
    assertEquals((2L, "kB") :: (1L, "Bytes") :: Nil, ByteSizeUtil.toList(2049, 1024).takeRight(2))
    assertEquals(List.fill(9)(0L), ByteSizeUtil.toList(0).map(_._1))
    // render keeps only the largest nonzero unit, formatted with two decimals in the default
    // locale; plain bytes get no decimals, and zero renders as 0.
    assertEquals(String.format("%.2fkB", Double.box(1.5)), ByteSizeUtil.render(1500))
    assertEquals("5Bytes", ByteSizeUtil.render(5))
    assertEquals("0", ByteSizeUtil.render(0))
    assertTrue(ByteSizeUtil.usedMemoryBytes() > 0)
    assertTrue(ByteSizeUtil.usedMemory().nonEmpty)
  }

  @Test def byteStreamUtilCopiesStreams(): Unit = {
    val bytes = Array.tabulate[Byte](100)(_.toByte)
    // A 7-byte buffer does not divide 100 evenly, so copying must handle a short final chunk.
    val util = ByteStreamUtil(bufferSize = 7)
    val (a, b) = (new ByteArrayOutputStream(), new ByteArrayOutputStream())
    assertEquals(100, util.copy(new ByteArrayInputStream(bytes), a))
    // copyTo writes each chunk to both outputs and returns the byte count; a already holds one
    // copy, so it ends with two.
    assertEquals(100, util.copyTo(new ByteArrayInputStream(bytes), a, b))
    assertArrayEquals(bytes ++ bytes, a.toByteArray)
    assertArrayEquals(bytes, b.toByteArray)
    assertEquals(3, ByteStreamUtil.copyTo(new ByteArrayInputStream(bytes.take(3))))
    assertArrayEquals(bytes, ByteStreamUtil.toByteArray(new ByteArrayInputStream(bytes)))
    assertEquals("h\u00e9", ByteStreamUtil.toString(new ByteArrayInputStream("h\u00e9".getBytes(UTF_8))))
  }

  @Test def hashUtilGivesBase64Digests(): Unit = {
    assertEquals("47DEQpj8HBSa+/TImW+5JCeuQeRkm5NMpJWZG3hSuFU=", HashUtil.sha256(""))
    assertEquals("1B2M2Y8AsgTpgAmY7PhCfg==", HashUtil.md5(""))
    assertEquals("2jmj7l5rSw0yVb/vlWAYkK/YBwk=", HashUtil.sha1(""))
    try { HashUtil.hashValue("", "NOPE"); fail() } catch { case _: NoSuchAlgorithmException => }
  }

  @Test def readerUtilStreamsNonBlankLinesAndCloses(): Unit = {
    var closed = 0
    var done = 0
    // close() is overridden to count calls, which lets the test see that the stream closes the
    // reader once it is exhausted.
    val reader = new BufferedReader(new StringReader("a\n\n  \nb\n")) { override def close(): Unit = closed += 1 }
    // Empty and whitespace-only lines are dropped, and the second argument runs once after the
    // last line.
    assertEquals(List("a", "b"), ReaderUtil.bufferedReaderToStream(reader, done += 1).toList)
    assertEquals((1, 1), (closed, done))

    val failing = new BufferedReader(new Reader {
      def read(cbuf: Array[Char], off: Int, len: Int): Int = throw new IOException("broken")
      def close(): Unit = closed += 1
    })
    // A read failure reaches the caller unchanged through toList, and the reader is still closed,
    // which raises the count to 2.
    try { ReaderUtil.bufferedReaderToStream(failing).toList; fail() } catch { case e: IOException => assertEquals("broken", e.getMessage) }
    assertEquals(2, closed)
  }

  @Test def resourceUtilLoadsFromTheClasspath(): Unit = {
    // Paths with no leading slash, with doubled slashes or with one leading slash all resolve to
    // the same resource. Its 7 bytes are h, the two-byte UTF-8 é, l, l, o and the newline.
    assertEquals("h\u00e9llo\n", ResourceUtil.loadString(this, "peputil/hello.txt"))
    assertEquals(7, ResourceUtil.loadByteArray(this, "//peputil//hello.txt").length)
    assertNotNull(ResourceUtil.load(this, "/peputil/hello.txt"))
    // A missing resource gives null rather than an exception.
    assertNull(ResourceUtil.load(this, "peputil/missing.txt"))
  }

  @Test def uuidUtilMakesNameUuidsAndConvertsThem(): Unit = {
    // nameUUIDFromString matches the JDK's name-based UUID built from the UTF-8 bytes, while the
    // v5 variant yields version 5, variant 2.
    assertEquals(UUID.nameUUIDFromBytes("x".getBytes(UTF_8)), UUIDUtil.nameUUIDFromString("x"))
    val v5 = UUIDUtil.nameUUIDv5FromString("x")
    assertEquals((UUID.fromString("11f6ad8e-c52a-5984-abaa-fd7c3b516503"), 5, 2), (v5, v5.version, v5.variant))
    val random = UUIDUtil.randomUUID(new scala.util.Random(1))
    assertEquals((4, 2), (random.version, random.variant))
    assertTrue(UUIDUtil.isValidUUIDv4(random.toString) && !UUIDUtil.isValidUUIDv4(v5.toString))
    assertTrue(UUIDUtil.isValidUUID(v5.toString) && !UUIDUtil.isValidUUID("nope"))
    // uuidFromBytes reads the first 16 bytes and ignores any trailing ones; fewer than 16 raises
    // IllegalArgumentException.
    assertEquals(random, UUIDUtil.uuidFromBytes(UUIDUtil.uuidToBytes(random) ++ Array[Byte](9, 9)))
    assertEquals(Some(random), UUIDUtil.uuidFromBase64(UUIDUtil.uuidToBase64(random)))
    assertEquals(UUIDUtil.uuidToBase64(v5).length, UUIDUtil.uuidToBase64(v5.toString).get.length)
    // Each malformed input gives None: a non-UUID string, four Base64 characters holding only 3
    // bytes instead of 16, and text that isn't Base64 at all.
    assertEquals((None, None, None), (UUIDUtil.uuidToBase64("nope"), UUIDUtil.uuidFromBase64("AAAA"), UUIDUtil.uuidFromBase64("*")))
    try { UUIDUtil.uuidFromBytes(new Array[Byte](15)); fail() } catch { case _: IllegalArgumentException => }
    assertTrue(UUIDUtil.isNull(UUIDUtil.empty) && !UUIDUtil.isNull(random))
  }
}
