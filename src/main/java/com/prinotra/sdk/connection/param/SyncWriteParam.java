/*
 * Holder pairing a device id with the data bytes sent for it.
 */
package com.prinotra.sdk.connection.param;

public class SyncWriteParam {

	public int id;
	public byte[] data;

	public SyncWriteParam(int id, byte... data) {
		this.id = id;
		this.data = data;
	}
}
