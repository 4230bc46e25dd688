/*
 * Encrypts and decrypts strings with a symmetric cipher, producing Base64 text whose decoded bytes
 * are the random IV followed by the ciphertext. The immutable Builder collects the key, key
 * algorithm, transformation, provider and IV length, and build() wraps the key in a SecretKeySpec.
 * The constructor checks once that a Cipher can be obtained. encrypt and decrypt each take their
 * own Cipher from the stored supplier and initialise it with the shared key and an IV. decrypt
 * reads the IV back from the first ivLength bytes, so both sides must use the same ivLength.
 */
package com.cydano.peputil.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple symmetric encryption (AES by default) with a random initialization vector
 * prepended to the ciphertext.
 */
@SuppressWarnings({"WeakerAccess", "unused", "UnusedReturnValue"})
public final class PepEncrypt {

    private static final Base64.Decoder base64decoder = Base64.getDecoder();
    private static final Base64.Encoder base64encoder = Base64.getEncoder();
    // Produces a new Cipher on each get(), so no cipher state carries over between encrypt and
    // decrypt calls.
    private final Supplier<Cipher> cipherSupplier;
    private final int ivLength;
    private final SecretKeySpec key;

    private PepEncrypt(final int ivLength,
                       final SecretKeySpec key,
                       final Supplier<Cipher> cipherSupplier)
        throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
        // Fetching one Cipher up front makes an unknown algorithm, provider or padding fail here,
        // at build time, rather than on the first encrypt or decrypt.
        try {
            cipherSupplier.get();
        } catch (final RuntimeException e) {
            // The supplier can only throw unchecked exceptions, so checked lookup failures arrive
            // wrapped; they are unwrapped to the checked types this constructor declares, and
            // anything else is rethrown unchanged.
            if (e.getCause() instanceof NoSuchAlgorithmException) {
                throw (NoSuchAlgorithmException) e.getCause();
            } else if (e.getCause() instanceof NoSuchProviderException) {
                throw (NoSuchProviderException) e.getCause();
            } else if (e.getCause() instanceof NoSuchPaddingException) {
                throw (NoSuchPaddingException) e.getCause();
            } else {
                throw e;
            }
        }
        this.ivLength = ivLength;
        this.key = key;
        this.cipherSupplier = cipherSupplier;
    }

    private PepEncrypt(final int ivLength,
                       final SecretKeySpec key,
                       final String transformation,
                       final String provider)
        throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {

        // Lookup failures are wrapped so they fit Supplier; the constructor's eager call turns
        // them back into checked exceptions.
        this(ivLength, key, () -> {
            try {
                return Cipher.getInstance(transformation, provider);
            } catch (final NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static PepEncrypt getInstance(final String base64EncodedKey)
        throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
        return defaultBuilder().withBase64EncodedKey(base64EncodedKey).build();
    }

    // Every with* method returns a new Builder and leaves this one unchanged, so a shared base
    // such as defaultBuilder() can be specialised repeatedly.
    public static class Builder {

        private final byte[] keyBytes;
        private final String keyAlgorithm;
        private final int ivLength;
        private final String transformation;
        private final String provider;


        private Builder(final byte[] keyBytes,
                        final String keyAlgorithm,
                        final int ivLength,
                        final String transformation,
                        final String provider) {
            this.keyBytes = keyBytes;
            this.keyAlgorithm = keyAlgorithm;
            this.ivLength = ivLength;
            this.transformation = transformation;
            this.provider = provider;
        }

        public Builder withBase64EncodedKey(final String base64EncodedKey) {
            final byte[] keyBytes = base64decoder.decode(base64EncodedKey);
            return new Builder(keyBytes, this.keyAlgorithm, this.ivLength, this.transformation, this.provider);
        }

        public Builder withKeyAsByteArray(final byte[] keyBytes) {
            return new Builder(keyBytes, this.keyAlgorithm, this.ivLength, this.transformation, this.provider);
        }

        public Builder withKeyAlgorithm(final String keyAlgorithm) {
            return new Builder(keyBytes, keyAlgorithm, this.ivLength, this.transformation, this.provider);
        }

        public Builder withInitializationVectorLength(final int ivLength) {
            return new Builder(this.keyBytes, this.keyAlgorithm, ivLength, this.transformation, this.provider);
        }

        public Builder withTransformation(final String transformation) {
            return new Builder(this.keyBytes, this.keyAlgorithm, this.ivLength, transformation, this.provider);
        }

        public Builder withProvider(final String provider) {
            return new Builder(this.keyBytes, this.keyAlgorithm, this.ivLength, this.transformation, provider);
        }

        public PepEncrypt build()
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
            // SecretKeySpec rejects a null or empty key and a null algorithm with
            // IllegalArgumentException, so build() fails if no key was set, or if builder() was
            // used without withKeyAlgorithm.
            final SecretKeySpec key = new SecretKeySpec(this.keyBytes, this.keyAlgorithm);
            return new PepEncrypt(this.ivLength, key, this.transformation, this.provider);
        }
    }

    // An IV length of 16 matches the AES block size that CBC uses; a different length makes
    // encrypt and decrypt fail when initialising the cipher.
    public static Builder defaultBuilder() {
        return builder()
            .withKeyAlgorithm("AES")
            .withTransformation("AES/CBC/PKCS5Padding")
            .withInitializationVectorLength(16)
            .withProvider("SunJCE");
    }

    public static Builder builder() {
        // All fields start empty, so the key, key algorithm, transformation, provider and IV
        // length must each be supplied before an instance can be built and used.
        return new Builder(null, null, 0, null, null);
    }

    // Example with the defaults: "abc" is 3 UTF-8 bytes, and PKCS5 padding rounds that up to one
    // 16-byte block. The output is then 16 IV bytes plus 16 ciphertext bytes, which is 32 bytes or
    // 44 Base64 characters. A 16-byte input gains a full padding block and gives 48 bytes.
    public String encrypt(final String str) {
        final byte[] strBytes = str.getBytes(StandardCharsets.UTF_8);
        final Cipher cipher = cipherSupplier.get();
        // A fresh random IV on every call makes equal plaintexts encrypt to different outputs
        // under the same key.
        final byte[] initializationVector = getRandomInitializationVector();
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(initializationVector));
        } catch (final InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
        // The IV and the ciphertext share one array, and doFinal writes straight into it at offset
        // ivLength.
        final int encryptedStrBytesLength = cipher.getOutputSize(strBytes.length);
        final byte[] outputBytes = new byte[initializationVector.length + encryptedStrBytesLength];
        System.arraycopy(initializationVector, 0, outputBytes, 0, ivLength);
        try {
            cipher.doFinal(strBytes, 0, strBytes.length, outputBytes, initializationVector.length);
        } catch (final IllegalBlockSizeException | BadPaddingException | ShortBufferException e) {
            throw new RuntimeException(e);
        }
        return base64encoder.encodeToString(outputBytes);
    }

    public String decrypt(final String encodedString) {
        final byte[] encodedBytes = base64decoder.decode(encodedString);
        final Cipher cipher = cipherSupplier.get();
        try {
            // The first ivLength decoded bytes are the IV that encrypt wrote; input shorter than
            // that makes IvParameterSpec throw IllegalArgumentException.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encodedBytes, 0, ivLength));
        } catch (final InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
        // The buffer is sized for the padded length; doFinal tells how much of it is plaintext.
        final int ciphertextBytesLength = cipher.getOutputSize(encodedBytes.length - ivLength);
        final byte[] messageBytes = new byte[ciphertextBytesLength];
        final int len;
        try {
            // A wrong key or altered ciphertext usually shows up here as BadPaddingException,
            // rethrown as RuntimeException; len leaves out the padding bytes that were removed.
            len = cipher.doFinal(encodedBytes, ivLength, ciphertextBytesLength, messageBytes, 0);
        } catch (final ShortBufferException | BadPaddingException | IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        }
        return new String(messageBytes, 0, len, StandardCharsets.UTF_8);
    }

    private byte[] getRandomInitializationVector() {
        final SecureRandom random = new SecureRandom();
        final byte[] iv = new byte[ivLength];
        random.nextBytes(iv);
        return iv;
    }

    // Returns 16 random bytes, an AES-128 key, as 24 Base64 characters, the form that
    // getInstance(String) accepts.
    public static String generateKey() {
        final SecureRandom random = new SecureRandom();
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return base64encoder.encodeToString(bytes);
    }
}
