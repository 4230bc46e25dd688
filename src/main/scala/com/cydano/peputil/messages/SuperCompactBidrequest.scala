/*
 * Encodes and decodes compact bid request records in a ByteBuffer, and the case class answers
 * questions about a record from its metadata bit flags and its UUID version. A record is laid out
 * as an ssp id short, a metadata short, a UUID, a variable-length campaign count, then each
 * campaign id as a variable-length int. writeSingleBidrequest writes one record with no version or
 * count header. readMultiplexed expects a version short and an entry count first, then decodes
 * each record through readBidrequestFromMultiplexedV1.
 */
package com.cydano.peputil.messages

import java.nio.{BufferUnderflowException, ByteBuffer}
import java.util.UUID

import com.cydano.peputil.ByteBufferUtil._
import com.cydano.peputil.collection.ArraySeq
import com.cydano.peputil.messages.SuperCompactBidrequest._

final case class SuperCompactBidrequest(sspId: Short, metadata: Short, externalId: UUID, campaignIds: Seq[Int]) {

  def isMobileRequest: Boolean = externalId.version() == 4

  def isBrowserRequest: Boolean = externalId.version() == 3

  def isMale: Boolean = (metadata & GenderMale) != 0

  def isFemale: Boolean = (metadata & GenderFemale) != 0

  def isFirstPartyData: Boolean = (metadata & FirstPartyData) != 0

  def isSecondPartyData: Boolean = (metadata & SecondPartyData) != 0

  def isGamingBundle: Boolean = (metadata & KnownGamingBundle) != 0

  def isNotGamingBundle: Boolean = (metadata & KnownNotGamingBundle) != 0

  /**
   * Unknown only when neither gaming bit is set; for example, metadata 256 gives isGamingBundle
   * true and isUnknownBundle false.
   */
  def isUnknownBundle: Boolean = (metadata & (KnownNotGamingBundle | KnownGamingBundle)) == 0

  def isDefinitelyKnown: Boolean = (metadata & DefinitelyKnown) != 0

  def isDefinitelyNotKnown: Boolean = (metadata & DefinitelyNotKnown) != 0

  def isDefinitelyTargeted: Boolean = (metadata & DefinitelyTargeted) != 0

  def isDefinitelyNotTargeted: Boolean = (metadata & DefinitelyNotTargeted) != 0

  def wasBidding: Boolean = (metadata & Bidding) != 0
}

object SuperCompactBidrequest {

  /**
   * Each flag is a distinct power of two so flags combine with bitwise OR, e.g. GenderMale |
   * Bidding = 1040.
   */
  final val DefinitelyKnown: Short = 1
  final val DefinitelyNotKnown: Short = 2
  final val DefinitelyTargeted: Short = 4
  final val DefinitelyNotTargeted: Short = 8
  final val GenderMale: Short = 16
  final val GenderFemale: Short = 32
  final val FirstPartyData: Short = 64
  final val SecondPartyData: Short = 128
  final val KnownGamingBundle: Short = 256
  final val KnownNotGamingBundle: Short = 512
  final val Bidding: Short = 1024

  final case class UnsupportedVersionException(version: Int)
    extends Exception(s"Unsupported version: $version")

  def writeSingleBidrequest(
    byteBuffer: ByteBuffer,
    sspId: Short,
    metadata: Short,
    externalId: UUID,
    campaignIds: Int*
  ): Unit = {
    // Field order here must match the order readBidrequestFromMultiplexedV1 reads them in.
    byteBuffer.putShort(sspId)
    byteBuffer.putShort(metadata)
    writeUUID(byteBuffer, externalId)
    writeVariableLengthInt(byteBuffer, campaignIds.size)
    for (campaignId ← campaignIds) {
      writeVariableLengthInt(byteBuffer, campaignId)
    }
  }

  def readMultiplexed(byteBuffer: ByteBuffer): Seq[SuperCompactBidrequest] = {
    // Version 1 is the only layout accepted; any other value throws UnsupportedVersionException.
    val version = byteBuffer.getShort()
    version match {
      case 1 => {
        // The count is a signed short, so a negative value makes Array.ofDim throw
        // NegativeArraySizeException.
        val numberOfEntries = byteBuffer.getShort()
        val entries = Array.ofDim[SuperCompactBidrequest](numberOfEntries)
        for (index ← 0 until numberOfEntries) {
          entries(index) = readBidrequestFromMultiplexedV1(byteBuffer)
        }
        new ArraySeq(entries)
      }
      case unsupportedVersion =>
        throw UnsupportedVersionException(unsupportedVersion)
    }
  }

  def readBidrequestFromMultiplexedV1(byteBuffer: ByteBuffer): SuperCompactBidrequest = {
    val sspId = byteBuffer.getShort()
    val metadata = byteBuffer.getShort()
    val externalId = readUUID(byteBuffer)
    val numberOfCampaigns = readVariableLengthInt(byteBuffer)
    if (numberOfCampaigns < 0) {
      throw new IllegalArgumentException(s"Invalid number of campaigns: $numberOfCampaigns")
    }
    // Rejecting counts larger than the remaining bytes happens before allocation, so a corrupt
    // count cannot force a huge array.
    if (numberOfCampaigns > byteBuffer.remaining()) {
      throw new BufferUnderflowException
    }
    val campaigns = Array.ofDim[Int](numberOfCampaigns)
    for (index ← 0 until numberOfCampaigns) {
      campaigns(index) = readVariableLengthInt(byteBuffer)
    }
    SuperCompactBidrequest(sspId, metadata, externalId, new ArraySeq(campaigns))
  }
}
