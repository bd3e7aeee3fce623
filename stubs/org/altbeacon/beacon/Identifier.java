// Stand-in for the AltBeacon library's org.altbeacon.beacon.Identifier (android-beacon-library is
// not served): one beacon identifier held as its bytes.
package org.altbeacon.beacon;

import java.util.Arrays;

public class Identifier {
    private final byte[] value;

    Identifier(byte[] value) {
        this.value = value.clone();
    }

    byte[] toByteArray() {
        return value.clone();
    }

    /** The bytes read as one unsigned big-endian number. */
    public int toInt() {
        // This reads any length, losing bytes past four, while AltBeacon's Identifier throws
        // beyond two bytes.
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    /** A 16-byte identifier reads as a UUID, a 1- or 2-byte one as a decimal number, any other as hex. */
    @Override
    public String toString() {
        if (value.length <= 2) {
            return Integer.toString(toInt());
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            if (value.length == 16 && (i == 4 || i == 6 || i == 8 || i == 10)) {
                hex.append('-');
            }
            hex.append(String.format("%02x", value[i] & 0xff));
        }
        return value.length == 16 ? hex.toString() : "0x" + hex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
