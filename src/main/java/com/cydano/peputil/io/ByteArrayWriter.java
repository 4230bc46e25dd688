package com.cydano.peputil.io;

import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A {@link Writer} that encodes its content into a byte array.
 */
public class ByteArrayWriter extends Writer {

    private final Charset charset;
    private final ByteArrayOutputStream byteArrayOutputStream;

    /**
     * Constructs a ByteArrayWriter with the passed charset and initial size.
     *
     * @param charset     the charset to use
     * @param initialSize the initial size of the internal byte array
     */
    public ByteArrayWriter(final Charset charset, final int initialSize) {
        this.charset = charset;
        this.byteArrayOutputStream = new ByteArrayOutputStream(initialSize);
    }

    /**
     * Constructs a ByteArrayWriter with the passed charset and the default initial size.
     *
     * @param charset the charset to use
     */
    public ByteArrayWriter(final Charset charset) {
        this.charset = charset;
        this.byteArrayOutputStream = new ByteArrayOutputStream();
    }

    /**
     * Constructs a ByteArrayWriter with {@link StandardCharsets#UTF_8} and the passed initial size.
     *
     * @param initialSize the initial size of the internal byte array
     */
    public ByteArrayWriter(final int initialSize) {
        this(StandardCharsets.UTF_8, initialSize);
    }

    /**
     * Constructs a ByteArrayWriter with {@link StandardCharsets#UTF_8} and the default initial size.
     */
    public ByteArrayWriter() {
        this(StandardCharsets.UTF_8);
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) {
        // Charset.encode replaces unencodable characters instead of throwing. Each call encodes on
        // its own, so a surrogate pair split across two writes becomes replacement bytes.
        final ByteBuffer bb = this.charset.encode(CharBuffer.wrap(cbuf, off, len));
        final byte[] bytes = bb.array();
        // The backing array can be longer than the encoded content, so only bytes up to limit()
        // are copied.
        this.byteArrayOutputStream.write(bytes, 0, bb.limit());
    }

    @Override
    public void flush() {
    }

    /**
     * Closing does nothing; the bytes stay readable and later writes still append.
     */
    @Override
    public void close() {
    }

    public byte[] toByteArray() {
        return this.byteArrayOutputStream.toByteArray();
    }

    /**
     * This is the live stream: bytes written to it directly skip the charset and mix into the same
     * content.
     */
    public ByteArrayOutputStream getUnderlyingOutputStream() {
        return this.byteArrayOutputStream;
    }
}
