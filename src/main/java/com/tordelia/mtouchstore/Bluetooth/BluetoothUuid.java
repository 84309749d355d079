/*
 * Reads a BLE advertisement, a run of [length][type][data] structures, far enough to tell a Kong
 * PCB beacon: the head of its service-data structure.
 */
package com.tordelia.mtouchstore.Bluetooth;

public class BluetoothUuid {

	/** AD type of service data with a 16-bit UUID. */
	private static final int DATA_TYPE_SERVICE_DATA_16_BIT = 0x16;

	/**
	 * Returns the first six bytes (length, type, UUID, two data bytes) of the first service-data
	 * structure as upper-case hex, such as "0E160A180200", or "" when there is none or the record
	 * ends early.
	 */
	public static String parseFromBytesForKong(byte[] scanRecord) {
		int pos = 0;
		while (scanRecord != null && pos + 1 < scanRecord.length && scanRecord[pos] != 0) {
			if (scanRecord[pos + 1] == DATA_TYPE_SERVICE_DATA_16_BIT) {
				if (pos + 6 > scanRecord.length) {
					break;
				}
				StringBuilder head = new StringBuilder();
				for (int i = pos; i < pos + 6; i++) {
					head.append(String.format("%02X", scanRecord[i]));
				}
				return head.toString();
			}
			pos += (scanRecord[pos] & 0xFF) + 1;
		}
		return "";
	}
}
