// Stand-in for the AltBeacon library's org.altbeacon.beacon.BeaconParser (android-beacon-library is
// not served): reads a beacon's identifiers from an advertisement by a layout such as
// "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24" (m: bytes that must match, i: an identifier; other
// terms are not read).
package org.altbeacon.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconParser {
    private int matcherStart;
    private byte[] matcherValue = new byte[0];
    private final List<int[]> identifierRanges = new ArrayList<int[]>();

    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            String[] kindAndRange = term.trim().split(":", 2);
            String[] rangeAndValue = kindAndRange[1].split("=", 2);
            String[] range = rangeAndValue[0].split("-");
            int start = Integer.parseInt(range[0]);
            int end = Integer.parseInt(range[1]);
            if (kindAndRange[0].equals("m")) {
                matcherStart = start;
                matcherValue = new byte[end - start + 1];
                for (int i = 0; i < matcherValue.length; i++) {
                    matcherValue[i] = (byte) Integer.parseInt(rangeAndValue[1].substring(2 * i, 2 * i + 2), 16);
                }
            } else if (kindAndRange[0].equals("i")) {
                identifierRanges.add(new int[] {start, end});
            }
        }
        return this;
    }

    public Beacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device) {
        return fromScanData(scanData, rssi, device, new Beacon());
    }

    /**
     * Looks for the matcher bytes anywhere in scanData; the layout's offsets count from where they
     * are found. Fills beacon's identifiers and returns it, or null when the layout does not match.
     */
    protected Beacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device, Beacon beacon) {
        int length = matcherStart + matcherValue.length;
        for (int[] range : identifierRanges) {
            length = Math.max(length, range[1] + 1);
        }
        for (int offset = 0; offset + length <= scanData.length; offset++) {
            int from = offset + matcherStart;
            if (Arrays.equals(matcherValue, Arrays.copyOfRange(scanData, from, from + matcherValue.length))) {
                beacon.identifiers.clear();
                for (int[] range : identifierRanges) {
                    beacon.identifiers.add(new Identifier(Arrays.copyOfRange(scanData, offset + range[0], offset + range[1] + 1)));
                }
                return beacon;
            }
        }
        return null;
    }
}
