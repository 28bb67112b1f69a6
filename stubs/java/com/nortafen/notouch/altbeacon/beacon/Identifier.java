// Stand-in for the repackaged beacon-scanning library's Identifier (the library itself is not
// available here); one beacon identifier held as big-endian bytes.
package com.nortafen.notouch.altbeacon.beacon;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/** A beacon identifier: a 16-byte UUID or a 2-byte unsigned number (major, minor). */
public class Identifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] value;

    private Identifier(byte[] value) {
        this.value = value;
    }

    public static Identifier fromUuid(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return new Identifier(buffer.array());
    }

    /** A 2-byte identifier; the value must be 0..65535. */
    public static Identifier fromInt(int intValue) {
        if (intValue < 0 || intValue > 0xFFFF) {
            throw new IllegalArgumentException("Identifiers can only be constructed from integers between 0 and 65535 (inclusive).");
        }
        return new Identifier(new byte[] {(byte) (intValue >> 8), (byte) intValue});
    }

    /** The bytes from[start, end) of an advert, most significant first. */
    static Identifier fromBytes(byte[] bytes, int start, int end) {
        return new Identifier(Arrays.copyOfRange(bytes, start, end));
    }

    /** The value as a number; only for identifiers of up to 2 bytes. */
    public int toInt() {
        if (value.length > 2) {
            throw new UnsupportedOperationException("Only supported for Identifiers with max byte length of 2");
        }
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /** A UUID in its usual lower-case form, a number of up to 2 bytes in decimal, else 0x-hex. */
    @Override
    public String toString() {
        if (value.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            return new UUID(buffer.getLong(), buffer.getLong()).toString();
        }
        if (value.length <= 2) {
            return Integer.toString(toInt());
        }
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier && Arrays.equals(value, ((Identifier) other).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
