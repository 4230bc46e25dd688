/*
 * Checks assorted components, one test each: Lazy caching, PepEncrypt round trips and builder
 * failures, ByteArrayWriter charset handling, real versus mocked file systems, silent streams,
 * DogStatsd line parsing and the compact bid request binary format. Failures are asserted through
 * the local throws helper. It runs the body and passes only if the body throws an instance of the
 * requested class. Any other throwable, including the AssertionError from fail(), escapes and
 * fails the test.
 */
package com.cydano.peputil

import java.io.FileNotFoundException
import java.nio.{BufferUnderflowException, ByteBuffer}
import java.nio.charset.StandardCharsets.{ISO_8859_1, UTF_8}
import java.nio.file.{Files, NoSuchFileException}
import java.security.{NoSuchAlgorithmException, NoSuchProviderException}
import java.time.Instant
import java.util.UUID

import com.cydano.peputil.control.Lazy
import com.cydano.peputil.encrypt.PepEncrypt
import com.cydano.peputil.io.{ByteArrayWriter, RealFileSystem, SilentOutputStream, SilentPrintStream}
import com.cydano.peputil.messages.{DogStatsdMessageReader, SuperCompactBidrequest}
import com.cydano.peputil.messages.SuperCompactBidrequest._
import com.cydano.peputil.mocks.MockedFileSystem
import javax.crypto.NoSuchPaddingException
import org.junit.Assert._
import org.junit.Test

class ComponentsTest {

  private def throws[E <: Throwable](body: => Any)(implicit tag: reflect.ClassTag[E]): Unit =
    try { body; fail(s"expected ${tag.runtimeClass}") } catch { case e: Throwable if tag.runtimeClass.isInstance(e) => }

  /**
   * Lazy defers the body until get() and caches a non-null result. A null result is not cached, so
   * two gets on the null case run the body twice and take calls from 1 to 3.
   */
  @Test def lazyEvaluatesOnceUnlessNull(): Unit = {
    var calls = 0
    val value = Lazy { calls += 1; "v" }
    assertEquals(0, calls)
    assertEquals(List("v", "v"), List(value.get(), value.get()))
    assertEquals(1, calls)
    val nothing = Lazy[String] { calls += 1; null }
    nothing.get(); nothing.get()
    assertEquals(3, calls)
  }

  /**
   * Encrypting the same text twice must give different ciphertexts, yet both decrypt, even through
   * a second instance built from the same key. Whatever varies per call must therefore travel
   * inside the ciphertext.
   */
  @Test def pepEncryptRoundTripsWithAFreshIvPerCall(): Unit = {
    val key = PepEncrypt.generateKey()
    assertEquals(16, EncodingUtil.decodeBase64ToArray(key).length)
    val encrypt = PepEncrypt.getInstance(key)
    val (a, b) = (encrypt.encrypt("h\u00e9llo"), encrypt.encrypt("h\u00e9llo"))
    assertNotEquals(a, b)
    assertEquals(44, a.length)
    assertEquals(List("h\u00e9llo", "h\u00e9llo"), List(encrypt.decrypt(a), PepEncrypt.getInstance(key).decrypt(b)))
    val long = "x" * 100
    // A 32-byte key also round-trips a 100-character message that spans several blocks.
    val aes256 = PepEncrypt.defaultBuilder().withKeyAsByteArray(new Array[Byte](32)).build()
    assertEquals(long, aes256.decrypt(aes256.encrypt(long)))

    val sealedWithZeroKey = "C8YUmjFePbmSq3UMM+X9yVj99sBlwuWYqvFDElqbQ7w="
    assertEquals("secret", PepEncrypt.getInstance("AAAAAAAAAAAAAAAAAAAAAA==").decrypt(sealedWithZeroKey))
    throws[RuntimeException](PepEncrypt.getInstance("AQEBAQEBAQEBAQEBAQEBAQ==").decrypt(sealedWithZeroKey))
    throws[RuntimeException](PepEncrypt.getInstance("AQID").encrypt("short key"))
    // Each bad transformation or provider surfaces as its JCE exception from the builder chain. A
    // builder given no key at all fails with IllegalArgumentException.
    val builder = PepEncrypt.defaultBuilder().withBase64EncodedKey(key)
    throws[NoSuchAlgorithmException](builder.withTransformation("NOPE/CBC/PKCS5Padding").build())
    throws[NoSuchPaddingException](builder.withTransformation("AES/CBC/NoPaddingAtAll").build())
    throws[NoSuchProviderException](builder.withProvider("Nobody").build())
    throws[IllegalArgumentException](PepEncrypt.builder().build())
  }

  /**
   * close() does not stop later writes: the character appended after it and the byte written
   * straight to the underlying stream both land in toByteArray, in call order.
   */
  @Test def byteArrayWriterEncodesWithItsCharset(): Unit = {
    val writer = new ByteArrayWriter()
    writer.write("h\u00e9")
    writer.close()
    writer.append('!')
    writer.getUnderlyingOutputStream.write('?')
    assertArrayEquals("h\u00e9!?".getBytes(UTF_8), writer.toByteArray)
    val latin = new ByteArrayWriter(ISO_8859_1, 4)
    // Only the first two characters are written. é has a Latin-1 byte, 0xE9, while the CJK
    // character has none and is replaced by '?'.
    latin.write("\u00e9\u4e16", 0, 2)
    assertArrayEquals(Array[Byte](0xe9.toByte, '?'), latin.toByteArray)
  }

  /**
   * Both file system implementations are asked the same questions, with a real temporary file
   * supplying the expected answers.
   */
  @Test def realAndMockedFileSystemsAnswerTheSameQuestions(): Unit = {
    val dir = Files.createTempDirectory("peputil-fs")
    val file = Files.write(dir.resolve("a.txt"), "h\u00e9".getBytes(UTF_8))
    val real = new RealFileSystem
    assertArrayEquals("h\u00e9".getBytes(UTF_8), real.getContents(file))
    assertEquals(Files.getLastModifiedTime(file).toInstant, real.getLastModified(file))
    assertTrue(real.exists(file) && real.isReadable(file) && !real.isDirectory(file) && real.isDirectory(dir))
    assertFalse(real.exists(dir.resolve("b")))
    throws[NoSuchFileException](real.getContents(dir.resolve("b")))

    val time = Instant.parse("2026-01-01T00:00:00Z")
    // The mocked file system answers from regex rules matched against the path: a.txt matches the
    // first rule and conf.d the second. The matched file reports the fixed modification time.
    val mocked = new MockedFileSystem(List("""\.txt$""".r -> "h\u00e9", "conf".r -> "c"), time)
    assertEquals("h\u00e9", mocked.getStringContents(file))
    assertArrayEquals("c".getBytes(UTF_8), mocked.getContents(dir.resolve("conf.d")))
    assertEquals(time, mocked.getLastModified(file))
    assertTrue(mocked.exists(file) && mocked.isReadable(file) && !mocked.isDirectory(dir))
    // A path that no rule matches counts as absent. Reading it raises FileNotFoundException, where
    // the real file system raises NoSuchFileException.
    assertFalse(mocked.exists(dir))
    throws[FileNotFoundException](mocked.getContents(dir))
  }

  /**
   * The silent streams discard output without error, so checkError stays false after both writes
   * and formatting.
   */
  @Test def silentStreamsSwallowEverything(): Unit = {
    SilentOutputStream.write(Array.fill[Byte](10)(1))
    SilentPrintStream.println("nothing")
    new SilentPrintStream().printf("%s", "x")
    assertFalse(SilentPrintStream.checkError())
  }

  /**
   * Each readMessage consumes one newline-terminated message from the buffer and replaces the
   * reader's state, so the getters describe only the latest message.
   */
  @Test def dogStatsdReaderParsesMessagesInTurn(): Unit = {
    val buffer = ByteBuffer.wrap("page.views:3|c|@0.5|#env:prod,a:b\nsize:2.5|g\nhits|c|x|@0.25\nnothing".getBytes(UTF_8))
    val reader = new DogStatsdMessageReader
    reader.readMessage(buffer)
    // Fields are name:value|type|@rate|#tags, and the key joins name and tags with '#'. The
    // sampled value is divided by the rate, so 3 at @0.5 reads as 6, while the unsampled getters
    // return the raw 3.
    assertEquals(("page.views", "page.views#env:prod,a:b", "env:prod,a:b", "c", 0.5), (reader.getMetricName, reader.getKey, reader.getTags, reader.getType, reader.getSamplingRate))
    assertEquals((6, 3, 6L, 3L, 6.0, 3.0), (reader.getIntValue, reader.getUnsampledIntValue, reader.getLongValue, reader.getUnsampledLongValue, reader.getDoubleValue, reader.getUnsampledDoubleValue))
    reader.readMessage(buffer)
    // Without tags or a rate, the tags are empty and the rate defaults to 1.0.
    assertEquals(("size", "", "g", 1.0, 2.5), (reader.getMetricName, reader.getTags, reader.getType, reader.getSamplingRate, reader.getDoubleValue))
    reader.readMessage(buffer)
    // With no value after the name, an unrecognised field x and @0.25, the int value still comes
    // out as 4.
    assertEquals(("hits", "c", 4), (reader.getMetricName, reader.getType, reader.getIntValue))
    reader.readMessage(buffer)
    // The last message has no trailing newline and only a name, which leaves the type empty; its
    // int value can't be parsed.
    assertEquals(("nothing", ""), (reader.getMetricName, reader.getType))
    throws[NumberFormatException](reader.getIntValue)
  }

  /**
   * Builds a version-1 stream by hand: the two shorts are the version and a count of 2. Each
   * request then adds its SSP id, its flag bits, a UUID and optional campaign ids.
   */
  @Test def superCompactBidrequestsRoundTrip(): Unit = {
    val (mobile, browser) = (UUID.randomUUID(), UUID.nameUUIDFromBytes(Array[Byte](1)))
    val buffer = ByteBuffer.allocate(128)
    buffer.putShort(1).putShort(2)
    writeSingleBidrequest(buffer, 7, (GenderMale | Bidding | KnownGamingBundle | DefinitelyKnown).toShort, mobile, 1, 300)
    writeSingleBidrequest(buffer, 8, (GenderFemale | FirstPartyData | SecondPartyData | DefinitelyTargeted).toShort, browser)
    buffer.flip()
    val List(first, second) = readMultiplexed(buffer).toList
    assertEquals((7.toShort, mobile, List(1, 300)), (first.sspId, first.externalId, first.campaignIds.toList))
    // Flags read back one by one: the first request's male, bidding and gaming-bundle bits are set
    // and their opposites are clear.
    assertEquals(List(true, false, true, false, true, false, true, false), List(first.isMobileRequest, first.isBrowserRequest, first.isMale,
      first.isFemale, first.wasBidding, first.isUnknownBundle, first.isGamingBundle, first.isNotGamingBundle))
    assertTrue(first.isDefinitelyKnown && !first.isDefinitelyNotKnown && !first.isDefinitelyTargeted)
    assertEquals((8.toShort, Nil), (second.sspId, second.campaignIds.toList))
    assertTrue(second.isBrowserRequest && second.isFemale && second.isFirstPartyData && second.isSecondPartyData && second.isUnknownBundle)
    assertTrue(second.isDefinitelyTargeted && !second.isDefinitelyNotTargeted && !second.wasBidding)

    // A version of 2 is rejected with UnsupportedVersionException carrying that version, which is
    // compared here by equality.
    assertEquals(UnsupportedVersionException(2), try { readMultiplexed(ByteBuffer.wrap(Array[Byte](0, 2))); null } catch { case e: Exception => e })
    // corrupt writes a valid header and one request with zero id, flags and UUID, then the given
    // campaign count followed by only two bytes of data.
    def corrupt(count: Int) = {
      val bad = ByteBuffer.allocate(64).putShort(1).putShort(1).putShort(0).putShort(0).putLong(0).putLong(0)
      ByteBufferUtil.writeVariableLengthInt(bad, count)
      bad.put(Array[Byte](1, 2)).flip()
      readMultiplexed(bad)
    }
    // A count of 1000 runs past the two bytes and underflows the buffer, while a negative count
    // raises IllegalArgumentException.
    throws[BufferUnderflowException](corrupt(1000))
    throws[IllegalArgumentException](corrupt(-1))
  }
}
