/*
 * Wraps an id and an int array from a status reply, decoding one, two or four entries
 * little-endian into value and turning data back into bytes.
 */
package com.prinotra.sdk.connection.param;

public class StatusPacketParam {
	
	public int id = -1;
	public int[] data = null;
	public long value = -1;

	public StatusPacketParam(int id, int[] data) {
		this.id = id;
		this.data = data;

		if(data != null) {
			switch(data.length) {
			case 1:
				this.value = data[0];
				break;
			case 2:
				// Little-endian: data {0x10, 0x02} gives 0x10 | 0x200 = 528; each entry should fit
				// in eight bits, or its bits overlap the next one.
				this.value = data[0] | (data[1] << 8); 
				break;
			case 4:
				this.value = data[0] | (data[1] << 8) | (data[2] << 16) | (data[3] << 24); 
				break;
			// Any other length, including 0 and 3, leaves value at -1, as does a null array.
			default:
				break;
			}
		}
	}

	public byte[] getByteData() {

		byte[] returnValue = null;

		if(data != null) {
			returnValue = new byte[data.length];

			for(int i=0; i<data.length; i++) {
				// The cast keeps only the low eight bits of each entry.
				returnValue[i] = (byte)data[i];
			}
			return returnValue;
		} else
			return returnValue;
	}
}
