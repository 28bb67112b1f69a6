// Stand-in for the repackaged beacon-scanning library's Region (the library itself is not
// available here).
package com.nortafen.notouch.altbeacon.beacon;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A set of beacons named by a unique id: each identifier given must match the beacon's identifier
 * at the same position; a null identifier matches anything. Two regions are equal when their
 * unique ids are.
 */
public class Region implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        if (uniqueId == null) {
            throw new NullPointerException("uniqueId may not be null");
        }
        this.uniqueId = uniqueId;
        this.identifiers = Arrays.asList(id1, id2, id3);
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public Identifier getId1() {
        return identifiers.get(0);
    }

    public Identifier getId2() {
        return identifiers.get(1);
    }

    public Identifier getId3() {
        return identifiers.get(2);
    }

    public boolean matchesBeacon(Beacon beacon) {
        for (int i = 0; i < identifiers.size(); i++) {
            Identifier wanted = identifiers.get(i);
            if (wanted != null && !wanted.equals(beacon.getIdentifier(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Region && uniqueId.equals(((Region) other).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "id1: " + getId1() + " id2: " + getId2() + " id3: " + getId3();
    }
}
