// Stand-in for the repackaged beacon-scanning library's BeaconParser (the library itself is not
// available here): parses a BLE advert by a beacon layout.
package com.nortafen.notouch.altbeacon.beacon;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads beacons out of raw adverts by a layout such as the iBeacon one the m2m code sets,
 * "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24": "m" the matching bytes, "i" identifiers in order,
 * "p" the signed tx power byte, "d" data bytes (only their length counts here). Offsets are from
 * the start of the manufacturer data (its 2-byte company id); like the library, the layout is
 * tried at offsets 0..5 of the scan record, so a record may carry the flags and length/type bytes
 * in front (02 01 06 1A FF 4C 00 02 15 ... matches at offset 5).
 */
public class BeaconParser {
    /**
     * Only m, i, p and d terms of plain start-end form; terms the library accepts, such as s or x,
     * an l or v suffix, or a power correction, throw here.
     */
    private static final Pattern TERM = Pattern.compile("([mipd]):(\\d+)-(\\d+)(?:=([0-9a-fA-F]+))?");
    private static final int MAX_START_OFFSET = 5;

    private final String identifier;
    private int matchStart = -1;
    private byte[] matchBytes;
    private final List<int[]> identifierRanges = new ArrayList<>();
    private int powerStart = -1;
    private int layoutEnd = -1;

    public BeaconParser(String identifier) {
        this.identifier = identifier;
    }

    public BeaconParser setBeaconLayout(String beaconLayout) {
        matchStart = -1;
        powerStart = -1;
        layoutEnd = -1;
        identifierRanges.clear();
        for (String term : beaconLayout.split(",")) {
            Matcher m = TERM.matcher(term.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Cannot parse beacon layout term: " + term);
            }
            int start = Integer.parseInt(m.group(2));
            int end = Integer.parseInt(m.group(3));
            layoutEnd = Math.max(layoutEnd, end);
            switch (m.group(1)) {
                case "m":
                    String hex = m.group(4);
                    if (hex == null || hex.length() != (end - start + 1) * 2) {
                        throw new IllegalArgumentException("Matching bytes do not fit " + term);
                    }
                    matchStart = start;
                    matchBytes = new byte[end - start + 1];
                    for (int i = 0; i < matchBytes.length; i++) {
                        matchBytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                    }
                    break;
                case "i":
                    identifierRanges.add(new int[] {start, end});
                    break;
                case "p":
                    powerStart = start;
                    break;
                default:
                    break;
            }
        }
        if (matchStart < 0 || identifierRanges.isEmpty()) {
            throw new IllegalArgumentException("A beacon layout needs an m: and at least one i: term");
        }
        return this;
    }

    /** The beacon in the advert, or null when the advert does not match this layout. */
    public Beacon fromScanData(byte[] scanData, int rssi, BluetoothDevice device) {
        if (scanData == null || matchBytes == null) {
            return null;
        }
        for (int offset = 0; offset <= MAX_START_OFFSET; offset++) {
            if (offset + layoutEnd >= scanData.length || !matchesAt(scanData, offset + matchStart)) {
                continue;
            }
            List<Identifier> ids = new ArrayList<>();
            for (int[] range : identifierRanges) {
                ids.add(Identifier.fromBytes(scanData, offset + range[0], offset + range[1] + 1));
            }
            int txPower = powerStart >= 0 ? scanData[offset + powerStart] : 0;
            return new Beacon(ids, txPower, rssi, device != null ? device.getAddress() : null);
        }
        return null;
    }

    private boolean matchesAt(byte[] scanData, int position) {
        for (int i = 0; i < matchBytes.length; i++) {
            if (scanData[position + i] != matchBytes[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "BeaconParser(" + identifier + ")";
    }
}
