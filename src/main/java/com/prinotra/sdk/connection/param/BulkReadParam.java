/*
 * Plain mutable holder for one bulk-read entry: a device id, a start address and a length to read.
 */
package com.prinotra.sdk.connection.param;

public class BulkReadParam {

	public int id;
	public int address;
	public int lengthToRead;

	public BulkReadParam(int id, int address, int lengthToRead) {
		this.id = id;
		this.address = address;
		this.lengthToRead = lengthToRead;
	}
}
