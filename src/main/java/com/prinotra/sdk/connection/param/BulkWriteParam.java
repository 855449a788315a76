/*
 * Mutable holder pairing a device id and start address with the data bytes to write there.
 */
package com.prinotra.sdk.connection.param;

public class BulkWriteParam {

	public int id;
	public int address;
	public byte[] data;

	/**
	 * The varargs array is stored as given, so later changes by the caller show through.
	 */
	public BulkWriteParam(int id, int address, byte... data) {
		this.id = id;
		this.address = address;
		this.data = data;
	}
}
