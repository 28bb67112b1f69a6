/*
 * Holds one sighting of a proximity beacon: its UUID, major and minor identity, its MAC address,
 * and signal readings with a timestamp, a count and a region. Instances are built empty, copied
 * from another instance, or taken from a scanned library Beacon, and fields can also be filled
 * from strings through Field. Identity for equals and hashCode is UUID, major, minor and MAC,
 * while keyFor groups by UUID, major and minor only. The UUID is upper-cased on every path except
 * Field.apply.
 */
package com.nortafen.m2m.internal.data;

import com.nortafen.notouch.altbeacon.beacon.Beacon;
import com.nortafen.notouch.altbeacon.beacon.Region;

import java.io.Serializable;

public class IBeacon implements Serializable {
//region STATIC PROPERTIES
	private static final long serialVersionUID = 20170809162032L;
//endregion STATIC PROPERTIES

//region PROPERTIES
	private String proximityUuid;
	/**
	 * Starts at -1 from the no-argument constructor rather than the int default 0.
	 */
	private int major;
	private int minor;
	private int rssi;
	private int txPower;
	private String macAddress;
	private long timestamp;

	/**
	 * Starts at 1 from every constructor.
	 */
	private long count;
	private Region region;
//endregion PROPERTIES

//region CONSTRUCTORS
	public IBeacon() {
		this.major = -1;
		this.minor = -1;
		this.count = 1L;
	}

	/**
	 * Copies identity and signal fields only; timestamp and region start at their defaults
	 * (0, null) and count at 1, and a null UUID on the source throws.
	 */
	public IBeacon(IBeacon other) {
		proximityUuid = other.getProximityUuid().toUpperCase();
		major = other.getMajor();
		minor = other.getMinor();
		txPower = other.getTxPower();
		rssi = other.getRssi();
		macAddress = other.getMacAddress();
		count = 1;
	}

	/**
	 * Reads the first three identifiers as UUID, major and minor, so the scanned beacon must carry
	 * at least three.
	 */
	public IBeacon(final Beacon rnBeacon) {
		proximityUuid = rnBeacon.getIdentifier(0).toString().toUpperCase();
		major = rnBeacon.getIdentifier(1).toInt();
		minor = rnBeacon.getIdentifier(2).toInt();
		txPower = rnBeacon.getTxPower();
		rssi = rnBeacon.getRssi();
		macAddress = rnBeacon.getBluetoothAddress();
		count = 1;
	}
//endregion CONSTRUCTORS

//region EQUALITY AND DISPLAY
	public int hashCode() {
		// Both proximityUuid and macAddress must be non-null here, and equals calls this first.
		// Equal objects give equal hashes because the same four fields feed both methods.
		return proximityUuid.hashCode() ^ major ^ minor ^ macAddress.hashCode();
	}

	public boolean equals(Object that) {
		boolean match = false;
		// Unequal hashes reject early. Equal hashes can still collide, so the four fields are
		// compared in full below. RSSI, txPower, timestamp, count and region are ignored.
		if (that instanceof IBeacon && that.hashCode() == hashCode()) {
			IBeacon thatIBeacon = (IBeacon)that;
			match = thatIBeacon.getMajor() == getMajor() &&
					thatIBeacon.getMinor() == getMinor() &&
					thatIBeacon.getProximityUuid().equals(getProximityUuid()) &&
					thatIBeacon.getMacAddress().equals(getMacAddress());
		}
		return match;
	}

	public String toString() {
		return
			"i.b{" + proximityUuid + "-" + major + "-" + minor + "-" + macAddress + "}";
	}

	/**
	 * Leaves out the MAC, so two beacons with UUID "E2C5", major 100 and minor 7 but different
	 * MACs both give "E2C5-100-7" yet are not equals.
	 */
	public String keyFor() {
		return String.format("%s-%d-%d", proximityUuid, major, minor);
	}
//endregion EQUALITY AND DISPLAY

//region ACCESSORS
	public String getProximityUuid() {
		return proximityUuid;
	}

	public void setProximityUuid(String proximityUuid) {
		this.proximityUuid = proximityUuid.toUpperCase();
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getTxPower() {
		return txPower;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public void setRegion(final Region region) {
		this.region = region;
	}

	public Region getRegion() {
		return region;
	}
//endregion ACCESSORS

//region UTILITY
	/*
	 * Beacon fields that can be set from a string value
	 */
	public enum Field {
		proximity_uuid,
		major,
		minor;

		/**
		 * The literal text "null" is treated as a real null.
		 */
		public void apply(String value, IBeacon out) {
			if ("null".equals(value)) {
				value = null;
			}
			switch (this) {
				case proximity_uuid:
					// Stored as given, with no upper-casing, unlike setProximityUuid.
					out.proximityUuid = value;
					break;
				case minor:
					// Parsed as a long and then narrowed, so out-of-range text wraps: "4294967297"
					// becomes 1. A null value makes Long.parseLong throw NumberFormatException.
					out.minor = (int)Long.parseLong(value);
					break;
				case major:
					out.major = (int)Long.parseLong(value);
					break;
			}
		}
	}
//endregion UTILITY
}
