package com.zentetor.thermalsdk.meterlink;

/**
 * Custom exception type for MeterLink.
 */
public final class MeterlinkException extends Exception {

    /**
     * Every MeterLink failure carries a type, so callers can switch on getType instead of parsing
     * the message.
     */
    private final MeterlinkExceptionType mType;

    /**
     * Constructor for a MeterlinkException of the specified MeterlinkExceptionType.
     *
     * @param type MeterlinkExceptionType
     */
    public MeterlinkException(final MeterlinkExceptionType type) {
        // No message is given, so getMessage returns null for this constructor.
        super();
        mType = type;
    }

    /**
     * Constructor for a MeterlinkException of the specified MeterlinkExceptionType and an additional description message.
     *
     * @param type    MeterlinkExceptionType
     * @param message Explanatory message for the exception being generated.
     */
    public MeterlinkException(final MeterlinkExceptionType type, final String message) {
        super(message);
        mType = type;
    }

    /**
     * Gets the specific MeterlinkExceptionType of this exception.
     *
     * @return MeterlinkExceptionType that belongs to this exception
     */
    public MeterlinkExceptionType getType() {
        return mType;
    }
}
