package com.cydano.peputil.messages;

import java.nio.ByteBuffer;

/**
 * Reusable and not thread-safe. Each readMessage overwrites the previous result, and the getters
 * read the latest parse.
 */
public final class DogStatsdMessageReader {
    /**
     * Fixed buffers: the name plus tags are cut at 1024 chars, and value, type and rate at 32,
     * without any error.
     */
    private final char[] keyArray = new char[1024];
    private int keyIndex = 0;
    private int metricNameIndex = 0;
    private final char[] valueArray = new char[32];
    private int valueIndex = 0;
    private final char[] typeArray = new char[32];
    private int typeIndex = 0;

    private final char[] samplingArray = new char[32];
    private int samplingIndex = 0;

    public String getType() {
        return new String(typeArray, 0, typeIndex);
    }

    public String getKey() {
        return new String(keyArray, 0, keyIndex);
    }

    /**
     * @return The metric name part of the reading
     */
    public String getMetricName() {
        return new String(keyArray, 0, metricNameIndex);
    }

    /**
     * @return The tag part of the reading
     */
    public String getTags() {
        // The key holds the name, then '#' and the tags. For "a.b:1|c|#x:y", the key is "a.b#x:y",
        // the metric name "a.b" and the tags "x:y".
        return keyIndex > metricNameIndex ? new String(keyArray, metricNameIndex + 1, keyIndex - (metricNameIndex + 1)) : "";
    }

    public double getSamplingRate() {
        return samplingIndex > 0 ? Double.parseDouble(new String(samplingArray, 0, samplingIndex)) : 1.0;
    }

    /**
     * Do not use unless it really makes sense - only for metrics reported as gauges
     *
     * @return The integer value reported (not compensated for sampling - if sampling is used consider using getIntValue)
     */
    public int getUnsampledIntValue() {
        return Integer.parseInt(new String(valueArray, 0, valueIndex));
    }

    /**
     * Do not use unless it really makes sense - only for metrics reported as gauges
     *
     * @return The long value reported (not compensated for sampling - if sampling is used consider using getLongValue)
     */
    public long getUnsampledLongValue() {
        return Long.parseLong(new String(valueArray, 0, valueIndex));
    }

    /**
     * Do not use unless it really makes sense - only for metrics reported as gauges
     *
     * @return The double value reported (not compensated for sampling - if sampling is used consider using getDoubleValue)
     */
    public double getUnsampledDoubleValue() {
        return Double.parseDouble(new String(valueArray, 0, valueIndex));
    }

    /**
     * @return The integer value for the reported metric (compensated for sampling rate if reported using counter)
     */
    public int getIntValue() {
        int rawValue = Integer.parseInt(new String(valueArray, 0, valueIndex));
        // Counters are scaled up by the sampling rate and truncated: 3 at @0.7 gives 4.28, which
        // becomes 4. An empty value throws NumberFormatException.
        return samplingIndex > 0 && typeArray[0] == 'c' ? (int) (rawValue / Double.parseDouble(new String(samplingArray, 0, samplingIndex))) : rawValue;
    }

    /**
     * @return The long value for the reported metric (compensated for sampling rate if reported using counter)
     */
    public long getLongValue() {
        long rawValue = Long.parseLong(new String(valueArray, 0, valueIndex));
        return samplingIndex > 0 && typeArray[0] == 'c' ? (long) (rawValue / Double.parseDouble(new String(samplingArray, 0, samplingIndex))) : rawValue;
    }

    /**
     * @return The double value for the reported metric (compensated for sampling rate if reported using counter)
     */
    public double getDoubleValue() {
        double rawValue = Double.parseDouble(new String(valueArray, 0, valueIndex));
        return samplingIndex > 0 && typeArray[0] == 'c' ? rawValue / Double.parseDouble(new String(samplingArray, 0, samplingIndex)) : rawValue;
    }

    public void readMessage(ByteBuffer messageData) {
        keyIndex = 0;
        valueIndex = 0;
        typeIndex = 0;
        samplingIndex = 0;

        // Single-pass parser for name:value|type|@rate|#tags
        try {
            while (messageData.position() < messageData.limit()) {
                // Each byte becomes one char, so only single-byte characters come through intact.
                char messageDataChar = (char) messageData.get();
                switch (messageDataChar) {
                    case '\n':
                        return;

                    case ':':
                        while (messageData.position() < messageData.limit()) {
                            messageDataChar = (char) messageData.get();
                            switch (messageDataChar) {
                                case '\n':
                                    return;
                                case '|':
                                    break;
                                default:
                                    if (valueIndex < valueArray.length) {
                                        valueArray[valueIndex++] = messageDataChar;
                                    }
                                    continue;
                            }
                            break;
                        }
                        break;
                    case '|':
                        // A '|' before any ':' means the value is missing, so it defaults to "1".
                        valueArray[valueIndex++] = '1';
                        break;

                    default:
                        if (keyIndex < keyArray.length) {
                            keyArray[keyIndex++] = messageDataChar;
                        }
                        continue;
                }
                break;
            }
        } finally {
            // The finally also runs when a newline ends the message early, so metricNameIndex is
            // set on every path.
            metricNameIndex = keyIndex;
        }

        // The type runs up to the next '|'.
        while (messageData.position() < messageData.limit()) {
            char messageDataChar = (char) messageData.get();
            switch (messageDataChar) {
                case '\n':
                    return;
                case '|':
                    break;
                default:
                    if (typeIndex < typeArray.length) {
                        typeArray[typeIndex++] = messageDataChar;
                    }
                    continue;
            }
            break;
        }

        // Remaining '|'-separated fields: '#' appends tags to the key, '@' sets the rate, and any
        // other field is skipped. A newline returns with the buffer placed at the next message.
        fieldLoop:
        while (messageData.position() < messageData.limit()) {
            char messageDataChar = (char) messageData.get();

            switch (messageDataChar) {
                case '\n':
                    return;
                case '#':
                    if (keyIndex < keyArray.length) {
                        keyArray[keyIndex++] = messageDataChar;
                    }
                    while (messageData.position() < messageData.limit()) {

                        messageDataChar = (char) messageData.get();
                        switch (messageDataChar) {
                            case '\n':
                                return;
                            case '|':
                                continue fieldLoop;
                            default:
                                if (keyIndex < keyArray.length) {
                                    keyArray[keyIndex++] = messageDataChar;
                                }
                                continue;
                        }
                    }
                    break fieldLoop;
                case '@':
                    while (messageData.position() < messageData.limit()) {

                        messageDataChar = (char) messageData.get();
                        switch (messageDataChar) {
                            case '\n':
                                return;
                            case '|':
                                continue fieldLoop;
                            default:
                                if (samplingIndex < samplingArray.length) {
                                    samplingArray[samplingIndex++] = messageDataChar;
                                }
                                continue;
                        }
                    }
                    break fieldLoop;
            }

            while (messageData.position() < messageData.limit()) {
                messageDataChar = (char) messageData.get();

                switch (messageDataChar) {
                    case '\n':
                        return;
                    case '|':
                        continue fieldLoop;
                    default:
                        continue;
                }
            }
            break;
        }
    }
}
