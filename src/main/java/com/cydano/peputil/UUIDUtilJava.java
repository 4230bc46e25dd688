/*
 * Builds a version-5 style UUID by hashing the input with SHA-1, setting the version nibble to 5
 * and the variant bits to binary 10, then passing all 20 hash bytes to the subclass's
 * uuidFromBytes.
 */
package com.cydano.peputil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

abstract class UUIDUtilJava {

    protected final UUID uuidV5(final byte[] arrayToHash) throws NoSuchAlgorithmException {
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        final byte[] hash = messageDigest.digest(arrayToHash);
        // set the version and variant bits of the hash
        hash[6] &= 0x0f;
        hash[6] |= 0x50;
        hash[8] &= 0x3f;
        hash[8] |= 0x80;
        return uuidFromBytes(hash);
    }

    abstract UUID uuidFromBytes(final byte[] bytes);
}
