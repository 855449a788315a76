/*
 * Builds framed packets for devices on a Connection, sends them and parses their status replies.
 * Every packet starts with FF FF FD 00, followed by an ID, a little-endian length, an instruction,
 * the parameters and a CRC16 computed over all bytes before it. The static *Packet methods only
 * build byte arrays, and the instance methods send those arrays. Each read-type request runs in
 * the same order: clear stale input, write, wait with sleep(mDelay), collect bytes with
 * readInputStream, then match headers at the offsets in PKT. mDelay and mTimeOut bound every wait,
 * and mNeedStatus decides whether write and writeStream read back a status reply.
 */
package com.prinotra.sdk.connection;

import android.util.Log;

import com.prinotra.sdk.connection.param.BulkReadParam;
import com.prinotra.sdk.connection.param.BulkWriteParam;
import com.prinotra.sdk.connection.param.StatusPacketParam;
import com.prinotra.sdk.connection.param.SyncWriteParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds one Connection and the timing settings used by every request made through it. The
 * synchronized request methods lock this object, so one request's write and reply read are not
 * interleaved with another's on the same instance.
 */
public class Dynamixel {
	// Error flags
	public static final int ERRBIT_VOLTAGE = 1;
	public static final int ERRBIT_ANGLE = 2;
	public static final int ERRBIT_OVERHEAT = 4;
	public static final int ERRBIT_RANGE = 8;
	public static final int ERRBIT_CHECKSUM = 16;
	public static final int ERRBIT_OVERLOAD = 32;
	public static final int ERRBIT_INSTRUCTION = 64;
	/**
	 * Milliseconds; the starting value of mDelay, the pause after each send.
	 */
	public static final int DEFAULT_DELAY = 500;
	public static final int MAXNUM_TXPARAM = 500;
	public static final int MAXNUM_RXPARAM = 500;
	/**
	 * Unlike the ERRBIT flags, these are plain sequential codes, not bits.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_RESULT_FAIL = 1;
	public static final int ERROR_INSTRUCTION_ERROR = 2;
	public static final int ERROR_CRC_ERROR = 3;
	public static final int ERROR_DATA_RANGE_ERROR = 4;
	public static final int ERROR_DATA_LENGTH_ERROR = 5;
	public static final int ERROR_DATA_LIMIT_ERROR = 6;

	// Instructions code value
	public static final int INST_PING = 1;
	public static final int INST_READ = 2;
	public static final int INST_WRITE = 3;
	public static final int INST_REG_WRITE = 4;
	public static final int INST_ACTION = 5;
	public static final int INST_RESET = 6;
	public static final int INST_SYNC_READ = 130;
	public static final int INST_SYNC_WRITE = 131;
	public static final int INST_BULK_READ = 146;
	public static final int INST_BULK_WRITE = 147;
	public static final int INST_STATUS = 85;
	public static final int INST_READ_STREAM = 114;
	public static final int INST_WRITE_STREAM = 115;
	
	// Packet offset index
	public enum PKT
	{
		/**
		 * Byte offsets shared by request and status packets. PARAMETER is where parameters start
		 * in a request and where the error byte sits in a status reply, which is why the readers
		 * take data from PARAMETER + 1.
		 */
		HEADER0(0), HEADER1(1), HEADER2(2), RESERVED(3),
		ID(4),
		LENGTH_L(5), LENGTH_H(6),
		INSTRUCTION(7),
		PARAMETER(8);
		
		public int idx;
		private PKT(int idx)
		{
			this.idx = idx;
		}
	}
	
	/**
	 * Size of a status reply with no data: offsets 0 to 7, the error byte at 8 and two CRC bytes.
	 * Readers add the requested count, so reading 2 bytes expects 13.
	 */
	static final int DEFAULT_STATUS_PACKET_LENGTH = 11;
	/**
	 * Static, so every instance shares it. read, syncRead, bulkRead and readStream each declare a
	 * local of the same name, which shadows this field inside them.
	 */
	static int readInputStreamLength = 0;
	
	/**
	 * Upper bound in milliseconds for the draining and reading loops; setDelay can raise it, but
	 * nothing here lowers it.
	 */
	int mTimeOut = 1000;
	/**
	 * Pause after each send; sleep ends it early as soon as any input is available.
	 */
	int mDelay = DEFAULT_DELAY;
	
	private Connection mConnection;

	/**
	 * Read only by write(byte[]) and writeStream. When true, they clear input first and return the
	 * reply's error byte instead of -1.
	 */
	boolean mNeedStatus = false;
	
	/**
	 * Leaves mConnection null. Until setConnection is called, nothing is sent, write returns -1,
	 * and read, syncRead, bulkRead and readStream return null.
	 */
	public Dynamixel(){
	}
	
	public Dynamixel(Connection connection){
		mConnection = connection;
	}

	public void setConnection(Connection connection)
	{
		mConnection = connection;
	}
	
	/**
	 * @param delay in millisecond
	 */
	public void setDelay(int delay)
	{
		// Keeps the timeout at least as large as one delay; for example, setDelay(1500) raises a
		// 1000 ms timeout to 1500.
		mDelay = delay;
		if(mDelay > mTimeOut)
			mTimeOut = mDelay;
	}
	
	public int getDelay()
	{
		return mDelay;
	}

	/**
	 * @param needStatus read back a status packet after each write
	 * 
	 * If there is an error in the input stream, -1 occurs and is returned for Error Code.
	 */
	public void errorCheck(boolean needStatus) {
		// Takes effect on the next write. Read-type requests always clear input and parse the
		// reply, whatever this is set to.
		this.mNeedStatus = needStatus;
	}

	public static byte getLowByte(int word) {
		// The cast keeps the low 8 bits; for example, 0x1234 gives 0x34.
		return (byte) (word & 0xFF);
	}
	
	public static byte getHighByte(int word) {
		// For example, 0x1234 gives 0x12; the mask drops bits above 15.
		return (byte) ((word >> 8) & 0xFF);
	}
	
	public static int getLowWord(int dword) {
		return dword & 0xFFFF;
	}
	
	public static int getHighWord(int dword) {
		// The mask removes the sign bits that the arithmetic shift brings in; for example,
		// 0x12345678 gives 0x1234, while getLowWord gives 0x5678.
		return (dword >> 16) & 0xFFFF;
	}
	
	public static int makeWord(byte lowByte, byte highByte) {
		// Each byte is masked first because Java bytes are signed; for example, low 0xFE with high
		// 0x00 gives 254, not -2.
		return (lowByte&0xFF) | ((highByte&0xFF) << 8);
	}
	
	public int writeByte(int id, int addr, int data) throws IOException {
		// Returns the status error byte when errorCheck(true) is set and a matching reply arrives,
		// otherwise -1.
		byte[] buffer = writeBytePacket(id, addr, data);
		return write(buffer);
	}
	
	public static byte[] writeBytePacket(int id, int addr, int data) {
		// 13 bytes: 8 framing bytes up to the instruction, 2 address bytes, 1 data byte and 2 CRC
		// bytes.
		byte[] buffer = new byte[3+2+8];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (id);
		// The length field counts the instruction, the parameters and the CRC: 1 + 3 + 2 = 6.
		buffer[PKT.LENGTH_L.idx] = getLowByte(3+3);
		buffer[PKT.LENGTH_H.idx] = getHighByte(3+3);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_WRITE);
		int idx=0;
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(addr);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(addr);
		// Only the low 8 bits of data are sent.
		buffer[PKT.PARAMETER.idx+idx++] = (byte) (data);
		
		// The CRC covers every byte before it: 7 + length - 2 = 11 bytes, offsets 0 to 10. It is
		// stored low byte first at offsets 11 and 12, and every builder below uses the same span.
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);
	
		return buffer;
		
	}
	
	
	public int writeWord(int id, int addr, int data) throws IOException {
		byte[] buffer = writeWordPacket(id, addr, data);
		return write(buffer);
	}
	
	public static byte[] writeWordPacket(int id, int addr, int data) {
		// 14 bytes with a length field of 1 + 4 + 2 = 7: framing, 2 address bytes, 2 data bytes
		// and the CRC.
		byte[] buffer = new byte[3+2+9];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (id);
		buffer[PKT.LENGTH_L.idx] = getLowByte(4+3);
		buffer[PKT.LENGTH_H.idx] = getHighByte(4+3);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_WRITE);
		int idx=0;
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(addr);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(addr);
		// Little-endian: data 0x0201 is sent as 01 02, and bits above 15 are dropped.
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(data);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(data);
		
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);
	
		return buffer;
		
	}
	
	
	public int writeDWord(int id, int addr, int data) throws IOException {
		byte[] buffer = writeDWordPacket(id, addr, data);
		return write(buffer);
	}
	
	public static byte[] writeDWordPacket(int id, int addr, int data) {
		// 16 bytes with a length field of 9: the instruction, 2 address bytes, 4 data bytes and 2
		// CRC bytes.
		byte[] buffer = new byte[3+2+11];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (id);
		buffer[PKT.LENGTH_L.idx] = getLowByte(6+3);
		buffer[PKT.LENGTH_H.idx] = getHighByte(6+3);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_WRITE);
		int idx=0;
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(addr);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(addr);
		// Sent lowest byte first: 0x12345678 goes out as 78 56 34 12.
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(getLowWord(data));
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(getLowWord(data));
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(getHighWord(data));
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(getHighWord(data));
		
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);
	
		return buffer;
		
		
	}
	
	
	
	/**
	 * Each value is sent as a 2-byte word, so several values fill consecutive words starting at
	 * addr.
	 */
	public int write(int id, int addr, int... data) throws IOException {
		byte[] buffer = writePacket(id, addr, data);
		return write(buffer);
	}

	public static byte[] writePacket(int id, int addr, int... data) {
		// 12 fixed bytes plus two per value; for example, two values give 16 bytes.
		byte[] buffer = new byte[3 + 2 + 7 + data.length * 2];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (id);
		buffer[PKT.INSTRUCTION.idx] = (byte) INST_WRITE;
		
		int idx=0;
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(addr);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(addr);
		
		for (int d : data) {
			buffer[PKT.PARAMETER.idx+idx++] = getLowByte(d);
			buffer[PKT.PARAMETER.idx+idx++] = getHighByte(d);
		}
		// The length is set after the loop because idx then counts the parameters. write(1, 30,
		// 512, 100) writes 1E 00 00 02 64 00, so idx is 6 and the length is 9.
		buffer[PKT.LENGTH_L.idx] = getLowByte(0x03+idx);
		buffer[PKT.LENGTH_H.idx] = getHighByte(0x03+idx);
		// The CRC span is read from the length bytes, so the length must be written before this
		// line.
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);
		
		return buffer;
		
	}

	/**
	 * @param buffer packet to send
	 * @throws IOException 
	 * 
	 * If there is an error in the input stream, -1 occurs and is returned for Error Code.
	 */
	public synchronized int write(byte[] buffer) throws IOException {
		// Stays -1 when nothing was sent, when status checking is off, or when no matching reply
		// arrives.
		int ErrorCode = -1;

		if (mConnection != null && mConnection.isWriteAble()) {
			// Drops stale bytes so the status read below starts at this command's reply. Without
			// status checking, input is left untouched.
			if (mNeedStatus) this.clearInputStream();
			
			mConnection.write(buffer);
			// The send waits this delay even when no reply is expected.
			sleep(mDelay);
			
			
			if (mNeedStatus) {
				ErrorCode = getCheckErrorCode(buffer);
			}
		}
		return ErrorCode;
	}

	/**
	 * Waits another delay and reads up to one empty status packet. It returns the byte at
	 * PARAMETER when the framing, ID and instruction match; a mismatch, no input or a short reply
	 * gives -1.
	 */
	private int getCheckErrorCode(byte[] buffer) throws IOException {
		int ErrorCode = -1;
		// WAIT
		sleep(mDelay);
		int[] data = this.readInputStream(DEFAULT_STATUS_PACKET_LENGTH);
		try{
			// The ID is compared as bytes because the request buffer holds a signed byte, so IDs
			// above 127 still match.
			if (data != null 
				&& data[PKT.HEADER0.idx] == 0xFF
				&& data[PKT.HEADER1.idx] == 0xFF
				&& data[PKT.HEADER2.idx] == 0xFD
				&& data[PKT.RESERVED.idx] == 0x00
				&& (byte)data[PKT.ID.idx] == buffer[PKT.ID.idx]
				&& data[PKT.INSTRUCTION.idx] == INST_STATUS) {
				ErrorCode = data[PKT.PARAMETER.idx];
			}
		} catch (IndexOutOfBoundsException ie) {
			// A reply shorter than the offsets read lands here and leaves -1.
			ie.printStackTrace();
		}
		return ErrorCode;
	}

	public void sendRC100Value(int value) throws IOException {
		byte[] buffer = sendRC100ValuePacket(value);
		// The returned code is discarded.
		write(buffer);
	}

	public static byte[] sendRC100ValuePacket(int value) {
		// Six bytes: two fixed lead bytes, then the low byte of value and its bitwise complement,
		// then the high byte and its complement. For example, value 0x0102 gives FF 55 02 FD 01
		// FE.
		byte[] buffer = new byte[2 + 1 + 1 + 2]; 
		buffer[0] = (byte) 0xFF;
		buffer[1] = (byte) 0x55;
		buffer[2] = (byte) (value & 0xFF);
		buffer[3] = (byte) ~buffer[2];
		buffer[4] = (byte) (value >> 8);
		buffer[5] = (byte) ~buffer[4];
		return buffer;
	}
	
	public void sendRC100Value(char value) throws IOException {
		// Sends the character as one raw byte with no framing or checksum; chars above 0xFF keep
		// only their low 8 bits.
		byte[] buffer = new byte[1];
		buffer[0] = (byte) value;
		write(buffer);
	}
	
	public int readByte(int id, int addr) throws IOException {
		// Returns -1 when read gives null or an empty array, because indexing it then throws into
		// the catch.
		int b; // -1
		int[] data = read(id, addr, 1);
		try {
			b = data[0]; 
		} catch (Exception e) {
			b = -1;
		}
		return b;
	}
	
	public int readWord(int id, int addr) throws IOException {
		int w; // -1
		int[] data = read(id, addr, 2);
		try {
			// Little-endian: data {0x34, 0x12} gives 0x1234 = 4660. A null or one-byte result
			// gives -1.
			w = (data[0] | (data[1] << 8)); 
		} catch (Exception e) {
			w = -1;
		}
		return w;
	}
	
	public long readDword(int id, int addr) throws IOException {
		long d; // -1
		int[] data = read(id, addr, 4);
		try {
			// Assembled little-endian from four bytes; fewer than four bytes, or none, give -1.
			d = (data[0] | (data[1] << 8) | (data[2] << 16) | (data[3] << 24)); 
		} catch (Exception e) {
			d = -1;
		}
		return d;
	}

	/**
	 * Returns the reply's data bytes, or null when there is no connection, no reply, a mismatched
	 * header, ID or instruction, or a nonzero error byte.
	 */
	public synchronized int[] read(int id, int addr, int cntRead) throws IOException {
		int[] returnValue = null;

		// For example, cntRead 2 expects 13 bytes, and reading stops once that many have arrived.
		int readInputStreamLength = DEFAULT_STATUS_PACKET_LENGTH + cntRead;
		
		if (mConnection != null && mConnection.isWriteAble()) {
			byte[] buffer = readPacket(id, addr, cntRead);
			// Clearing before the write puts the reply at offset 0, which is where the checks
			// below look.
			clearInputStream();
			mConnection.write(buffer);
			sleep(mDelay);
			int[] data = this.readInputStream(readInputStreamLength);
			
			try{
				if (data != null 
						&& data[PKT.HEADER0.idx] == 0xFF
						&& data[PKT.HEADER1.idx] == 0xFF
						&& data[PKT.HEADER2.idx] == 0xFD
						&& data[PKT.RESERVED.idx] == 0x00
						&& data[PKT.ID.idx] == id
						&& data[PKT.INSTRUCTION.idx] == INST_STATUS
						&& data[PKT.PARAMETER.idx] == 0x00) {
					// The length field counts the instruction, the error byte, the data and 2 CRC
					// bytes, hence the 4. A length of 6 yields 2 data bytes, taken from offsets 9
					// and 10.
					int len = (data[PKT.LENGTH_L.idx] | (data[PKT.LENGTH_H.idx] << 8)) - 4; // -4 (4 bytes)
					returnValue = new int[len];
					for (int idx=0; idx < len; idx++) {
						returnValue[idx] = data[PKT.PARAMETER.idx + 1 + idx];
					}
				}
			} catch (IndexOutOfBoundsException ie) {
				// A reply shorter than its own length field ends here, and null is returned.
				ie.printStackTrace();
			}
		}
		return returnValue;
	}

	
	public static byte[] readPacket(int id, int addr, int cntRead) {
		// Always 14 bytes with a length of 7; the parameters are 2 address bytes and 2 count
		// bytes.
		byte[] buffer = new byte[3 + 2 + 9];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (id);
		buffer[PKT.LENGTH_L.idx] = getLowByte(7);
		buffer[PKT.LENGTH_H.idx] = getHighByte(7);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_READ);
		int idx=0;
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(addr);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(addr);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(cntRead);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(cntRead);
		
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);
		return buffer;
		
	}
	
	/**
	 * No reply is read, so input is not cleared and no error code is returned.
	 */
	public synchronized void bulkWrite(BulkWriteParam... bulkWriteParams) throws IOException {
		if (mConnection != null && mConnection.isWriteAble()) {
			byte[] buffer = bulkWritePacket(bulkWriteParams);
			mConnection.write(buffer); //SendPacket
			sleep(mDelay);
		}
	}
	
	public static byte[] bulkWritePacket(BulkWriteParam... bulkWriteParams) {
		// 10 covers the 8 framing bytes and the 2 CRC bytes; each entry then adds 5 bytes plus its
		// data.
		int cntBuff = 10;
		
		for (BulkWriteParam bulkWriteParam : bulkWriteParams) {
			cntBuff += 5 + bulkWriteParam.data.length; //(id:1) + (address:2) + (length:2) + (data:n)
		}
		
		byte[] buffer = new byte[cntBuff];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		// 0xFE is used as the ID for every bulk and sync packet built here.
		buffer[PKT.ID.idx] = (byte) (0xFE);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_BULK_WRITE);
		
		int idx=0;
		for (BulkWriteParam bulkWriteParam : bulkWriteParams) {
			buffer[PKT.PARAMETER.idx+idx++] = (byte) (bulkWriteParam.id);
			buffer[PKT.PARAMETER.idx+idx++] = getLowByte(bulkWriteParam.address);
			buffer[PKT.PARAMETER.idx+idx++] = getHighByte(bulkWriteParam.address);
			
			buffer[PKT.PARAMETER.idx+idx++] = getLowByte(bulkWriteParam.data.length);
			buffer[PKT.PARAMETER.idx+idx++] = getHighByte(bulkWriteParam.data.length);
			for (int data : bulkWriteParam.data) {
				// Each data value is cast to a byte, so only its low 8 bits go out; the 2-byte
				// length field counts data values.
				buffer[PKT.PARAMETER.idx+idx++] = (byte) data;
			}
		}
		// For example, entries with 2 and 4 data values make idx 7 + 9 = 16, a length of 19 and a
		// 26-byte buffer.
		buffer[PKT.LENGTH_L.idx] = getLowByte(0x03+idx);
		buffer[PKT.LENGTH_H.idx] = getHighByte(0x03+idx);
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);

		return buffer;
	}

	/**
	 * Returns one StatusPacketParam per well-formed, error-free reply found in the input, in
	 * arrival order, or null if there is none.
	 */
	public synchronized StatusPacketParam[] bulkRead(BulkReadParam... bulkReadParams) throws IOException {
		StatusPacketParam[] returnValue = null;
		// bulkReadPacket adds to this shared static counter, so it is reset here, before the
		// packet is built, or it would keep growing from earlier calls.
		readInputStreamLength = 0;
		ArrayList<StatusPacketParam> statusPacketParam = null;
		if (mConnection != null && mConnection.isWriteAble()) {
			byte[] buffer = bulkReadPacket(bulkReadParams);
			// The expected length is counted for this call alone, because every instance shares
			// the static counter and a bulkRead on another bus may reset or add to it meanwhile.
			int readInputStreamLength = 0;
			for (BulkReadParam bulkReadParam : bulkReadParams) {
				readInputStreamLength += DEFAULT_STATUS_PACKET_LENGTH + bulkReadParam.lengthToRead;
			}
			clearInputStream();
			mConnection.write(buffer);
			sleep(mDelay);
			// Reading stops once the summed length has arrived; for example, entries reading 4 and
			// 2 bytes expect 15 + 13 = 28.
			int[] data = readInputStream(readInputStreamLength);

			if (data != null) {
				// READING RETURN PACKET
				for (int cntRE = 0; cntRE < data.length; cntRE++) {
					try{
						// Looks for a header at every offset, so replies are found even with extra
						// bytes between them. The reply ID is taken as found and is not compared
						// with the request.
						if (data[PKT.HEADER0.idx + cntRE] == 0xFF
								&& data[PKT.HEADER1.idx+ cntRE] == 0xFF
								&& data[PKT.HEADER2.idx + cntRE] == 0xFD							
								&& data[PKT.RESERVED.idx + cntRE] == 0x00
								&& data[PKT.INSTRUCTION.idx + cntRE] == INST_STATUS
								&& data[PKT.PARAMETER.idx+cntRE] == 0x00) {
							
							if ( statusPacketParam == null) {
								statusPacketParam = new ArrayList<StatusPacketParam>();
							}
							
							// Same length arithmetic as read: the length minus the instruction,
							// the error byte and the CRC.
							int len = (data[PKT.LENGTH_L.idx + cntRE] | (data[PKT.LENGTH_H.idx + cntRE] << 8)) - 4; // -4 (4 bytes)
							int[] dat = new int[len];
							for (int j = 0; j < len; j++) {
								dat[j] = data[PKT.PARAMETER.idx + 1 + cntRE + j];
							}
							StatusPacketParam sp = new StatusPacketParam(data[PKT.ID.idx + cntRE], dat);
							statusPacketParam.add(sp);
							
							// Skips the rest of this reply: 10 + len here plus the loop's ++ moves
							// 11 + len, the reply's full size, for example 15 bytes for 4 data
							// bytes.
							cntRE = cntRE + 8 + len + 2;
						}
					} catch (IndexOutOfBoundsException ie) {
						// Near the end of the buffer the header checks run past it. The exception
						// is logged, and scanning goes on at the next offset.
						ie.printStackTrace();
					}
				}
				if (statusPacketParam != null) {
					returnValue = new StatusPacketParam[statusPacketParam.size()];
					for (int i = 0; i < returnValue.length; i++)
						returnValue[i] = statusPacketParam.get(i);
				}
			}
		}
		return returnValue;
	}
	
	public static byte[] bulkReadPacket(BulkReadParam... bulkReadParams) {
		
		// Five bytes per entry (id, address and length) after 10 bytes of framing and CRC.
		byte[] buffer = new byte[10 + bulkReadParams.length * 5];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (0xFE);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_BULK_READ);
		
		int idx=0;
		for (BulkReadParam bulkReadParam : bulkReadParams) {
			buffer[PKT.PARAMETER.idx+idx++] = (byte) (bulkReadParam.id);
			buffer[PKT.PARAMETER.idx+idx++] = getLowByte(bulkReadParam.address);
			buffer[PKT.PARAMETER.idx+idx++] = getHighByte(bulkReadParam.address);
			buffer[PKT.PARAMETER.idx+idx++] = getLowByte(bulkReadParam.lengthToRead);
			buffer[PKT.PARAMETER.idx+idx++] = getHighByte(bulkReadParam.lengthToRead);
			
			// 11 status bytes plus the requested length are added per device to the shared static
			// counter; only bulkRead resets it.
			readInputStreamLength += DEFAULT_STATUS_PACKET_LENGTH + bulkReadParam.lengthToRead;
		}
		buffer[PKT.LENGTH_L.idx] = getLowByte(0x03+idx);
		buffer[PKT.LENGTH_H.idx] = getHighByte(0x03+idx);
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);

		return buffer;
	}
	

	/**
	 * Like bulkWrite, sends without reading a reply.
	 */
	public synchronized void syncWrite(int address, SyncWriteParam... syncWriteParams) throws IOException {
		if (mConnection != null && mConnection.isWriteAble()) {
			byte[] buffer = syncWritePacket(address, syncWriteParams);
			mConnection.write(buffer);
			sleep(mDelay);
		}
	}

	public static byte[] syncWritePacket(int address, SyncWriteParam... syncWriteParams) {
		// 10 bytes of framing and CRC plus the shared address and length fields, then each
		// device's id and data.
		int cntBuff = 10;
		cntBuff += 2 /*address*/ + 2 /*length*/;
		
		for (SyncWriteParam syncWriteParam : syncWriteParams) {
			cntBuff += 1 + syncWriteParam.data.length; //(id:1) + (data:n)
		}
		
		byte[] buffer = new byte[cntBuff];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (0xFE);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_SYNC_WRITE);
		
		int idx=0;
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(address);
		// The address high byte and both length bytes are written at fixed offsets, and the += 3
		// below moves idx to 4 so the loop starts after them.
		buffer[PKT.PARAMETER.idx+1] = getHighByte(address);
		
		// The length comes from the first entry only, so syncWriteParams must be non-empty and its
		// entries are expected to carry equal data lengths.
		buffer[PKT.PARAMETER.idx+2] = getLowByte(syncWriteParams[0].data.length);
		buffer[PKT.PARAMETER.idx+3] = getHighByte(syncWriteParams[0].data.length);
		idx+=3;
		
		for (SyncWriteParam syncWriteParam : syncWriteParams) {
			buffer[PKT.PARAMETER.idx+idx++] = (byte) (syncWriteParam.id);
			for (int data : syncWriteParam.data) {
				// Data values are cast to bytes, keeping only their low 8 bits.
				buffer[PKT.PARAMETER.idx+idx++] = (byte) (data);
			}	
		}
		buffer[PKT.LENGTH_L.idx] = getLowByte(0x03+idx);
		buffer[PKT.LENGTH_H.idx] = getHighByte(0x03+idx);
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);

		return buffer;
	}
	
	/**
	 * Asks every listed ID for cntRead bytes from address in one packet, then parses the replies
	 * the same way bulkRead does.
	 */
	public synchronized StatusPacketParam[] syncRead(final int address, final int cntRead, final int... ids) throws IOException {
		StatusPacketParam[] returnValue = null;
		ArrayList<StatusPacketParam> statusPacketParam = null;
		if (mConnection != null && mConnection.isWriteAble()) {
			byte[] buffer = syncReadPacket(address, cntRead, ids);
			clearInputStream();
			mConnection.write(buffer);
			sleep(mDelay);
			// For example, 3 ids reading 4 bytes each expect (11 + 4) * 3 = 45 bytes.
			int readInputStreamLength = (DEFAULT_STATUS_PACKET_LENGTH + cntRead) * ids.length;
			int[] data = readInputStream(readInputStreamLength);

			if (data != null) {
				// READING RETURN PACKET
				for (int cntRE = 0; cntRE < data.length; cntRE++) {
					try{
						if (data[PKT.HEADER0.idx + cntRE] == 0xFF
								&& data[PKT.HEADER1.idx+ cntRE] == 0xFF
								&& data[PKT.HEADER2.idx + cntRE] == 0xFD							
								&& data[PKT.RESERVED.idx + cntRE] == 0x00
								&& data[PKT.INSTRUCTION.idx + cntRE] == INST_STATUS
								&& data[PKT.PARAMETER.idx+cntRE] == 0x00) {
							
							if ( statusPacketParam == null) {
								statusPacketParam = new ArrayList<StatusPacketParam>();
							}
							
							int len = (data[PKT.LENGTH_L.idx + cntRE] | (data[PKT.LENGTH_H.idx + cntRE] << 8)) - 4; // -4 (4 bytes)
							int[] dat = new int[len];
							for (int j = 0; j < len; j++) {
								dat[j] = data[PKT.PARAMETER.idx + 1 + cntRE + j];
							}
							StatusPacketParam sp = new StatusPacketParam(data[PKT.ID.idx + cntRE], dat);
							statusPacketParam.add(sp);
							
							cntRE = cntRE + 8 + len + 2;
						}
					} catch (IndexOutOfBoundsException ie) {
						ie.printStackTrace();
					}
				}
				if (statusPacketParam != null) {
					returnValue = new StatusPacketParam[statusPacketParam.size()];
					for (int i = 0; i < returnValue.length; i++)
						returnValue[i] = statusPacketParam.get(i);
				}
			}
		}
		return returnValue;
	}
	
	public static byte[] syncReadPacket(final int address, final int cntRead, final int... ids) {
		
		// 14 fixed bytes, 4 of them address and count, plus one byte per ID.
		byte[] buffer = new byte[10 + 4 + ids.length];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (0xFE);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_SYNC_READ);
		
		int idx=0;
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(address);
		buffer[PKT.PARAMETER.idx+1] = getHighByte(address);
		buffer[PKT.PARAMETER.idx+2] = getLowByte(cntRead);
		buffer[PKT.PARAMETER.idx+3] = getHighByte(cntRead);
		
		// idx was 1 after the low address byte; adding 3 moves it past the three bytes written at
		// fixed offsets.
		idx+=3;		
		
		for(int id : ids) {  
			buffer[PKT.PARAMETER.idx+idx++] = (byte) (id);
		}
		buffer[PKT.LENGTH_L.idx] = getLowByte(0x03+idx);
		buffer[PKT.LENGTH_H.idx] = getHighByte(0x03+idx);
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);

		return buffer;
	}
	
	/**
	 * Returns -1 without sending unless the start address is exactly 4 bytes. Otherwise it works
	 * like write(byte[]), with one extra delay after the status check.
	 */
	public synchronized int writeStream(final int id, final byte[] startAddr4Byte, final byte[] datas) throws IOException {
		int ErrorCode = -1;
		
		if (mConnection != null && mConnection.isWriteAble() && startAddr4Byte != null && startAddr4Byte.length == 4) {
			byte[] buffer = writeStreamPacket(id, startAddr4Byte, datas);
			if (mNeedStatus) {
				clearInputStream();
			}
			mConnection.write(buffer);
			sleep(mDelay);
			
			if (mNeedStatus) {
				ErrorCode = getCheckErrorCode(buffer);
				sleep(mDelay);
			}
		}
		return ErrorCode;
	}
	
	/**
	 * The start address is copied as given, 4 bytes in the caller's order, followed by each data
	 * byte; the length of datas sets the buffer size.
	 */
	public static byte[] writeStreamPacket(final int id, final byte[] startAddr4byte, final byte[] datas) {
		int cntBuff = 10;
		cntBuff += 4;
		cntBuff += datas.length;//(val:n)		
		
		byte[] buffer = new byte[cntBuff];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (id);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_WRITE_STREAM);
		
		int idx=0;
		buffer[PKT.PARAMETER.idx+idx++] = startAddr4byte[0];
		buffer[PKT.PARAMETER.idx+idx++] = startAddr4byte[1];
		buffer[PKT.PARAMETER.idx+idx++] = startAddr4byte[2];
		buffer[PKT.PARAMETER.idx+idx++] = startAddr4byte[3];
		
		for (byte data : datas) {
			buffer[PKT.PARAMETER.idx+idx++] = data;
		}
		
		// For example, 4 address bytes and 10 data bytes make idx 14 and the length 17.
		buffer[PKT.LENGTH_L.idx] = getLowByte(0x03+idx);
		buffer[PKT.LENGTH_H.idx] = getHighByte(0x03+idx);
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);
		
		return buffer;
	}
	
	/**
	 * Unlike read, returns raw bytes, or null when there is no reply or the header or ID does not
	 * match.
	 */
	public synchronized byte[] readStream(final int id, final byte[] startAddr4Byte, final int cntRead) throws IOException {
		byte[] returnValue = null;

		// Expects 11 framing bytes plus cntRead, and stops reading once that many arrive.
		int readInputStreamLength = DEFAULT_STATUS_PACKET_LENGTH + cntRead;
		
		if (mConnection != null && mConnection.isWriteAble()) {
			byte[] buffer = readStreamPacket(id, startAddr4Byte, cntRead);
			clearInputStream();
			mConnection.write(buffer);
			sleep(mDelay);
			int[] data = this.readInputStream(readInputStreamLength);
			
			try{
				if (data != null 
						&& data[PKT.HEADER0.idx] == 0xFF
						&& data[PKT.HEADER1.idx] == 0xFF
						&& data[PKT.HEADER2.idx] == 0xFD
						&& data[PKT.RESERVED.idx] == 0x00
						&& data[PKT.ID.idx] == id) {

					// Only the header and the ID are checked; the whole reply, framing included, is
					// returned as bytes.
					returnValue = new byte[data.length];
					for (int idx=0; idx < data.length; idx++) {
						returnValue[idx] = (byte) data[idx];
					}
				}
			} catch (IndexOutOfBoundsException ie) {
				ie.printStackTrace();
			}
		}
		return returnValue;
	}
	
	/**
	 * Always 16 bytes with a length of 9: 4 address bytes and a 2-byte count.
	 */
	public static byte[] readStreamPacket(final int id, final byte[] startAddr4byte, final int cntRead) {
		int cntBuff = 10;
		cntBuff += 4;
		cntBuff += 2; //(val:2)
		
		byte[] buffer = new byte[cntBuff];
		buffer[PKT.HEADER0.idx] = (byte) 0xFF;
		buffer[PKT.HEADER1.idx] = (byte) 0xFF;
		buffer[PKT.HEADER2.idx] = (byte) 0xFD;
		buffer[PKT.RESERVED.idx] = (byte) 0x00;
		buffer[PKT.ID.idx] = (byte) (id);
		buffer[PKT.INSTRUCTION.idx] = (byte) (INST_READ_STREAM);
		
		int idx=0;		
		buffer[PKT.PARAMETER.idx+idx++] = startAddr4byte[0];
		buffer[PKT.PARAMETER.idx+idx++] = startAddr4byte[1];
		buffer[PKT.PARAMETER.idx+idx++] = startAddr4byte[2];
		buffer[PKT.PARAMETER.idx+idx++] = startAddr4byte[3];	
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(cntRead);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(cntRead);
		buffer[PKT.LENGTH_L.idx] = getLowByte(0x03+idx);
		buffer[PKT.LENGTH_H.idx] = getHighByte(0x03+idx);
		
		int crc = CRC16.update_crc(0, buffer, PKT.LENGTH_H.idx+1+makeWord(buffer[PKT.LENGTH_L.idx], buffer[PKT.LENGTH_H.idx])-2);
		buffer[PKT.PARAMETER.idx+idx++] = getLowByte(crc);
		buffer[PKT.PARAMETER.idx+idx++] = getHighByte(crc);
		return buffer;
	}
	
	/**
	 * Reads and discards whatever is waiting, repeating while more arrives, for at most about
	 * mTimeOut milliseconds.
	 */
	public void clearInputStream() throws IOException {
		if (mConnection != null) {
			int len = 0;			
			if ((len = mConnection.available()) > 0) {
				long ms = System.currentTimeMillis();
				while (len > 0 && (System.currentTimeMillis() - ms) <= mTimeOut) {
					// The bytes are read only to remove them from the input; the array is not
					// kept.
					int[] buffer = new int[len];
					for(int i = 0; i < len; i++){
						buffer[i] = mConnection.read();
					}
					// Gives late bytes of an earlier reply up to 200 ms to arrive; sleep returns
					// as soon as one is available.
					sleep(200);
					len = mConnection.available();
				}
			}
		}
	}

	/**
	 * Requires a connection and has no timeout. It keeps reading while each delay brings more
	 * bytes, and returns null when nothing was waiting.
	 */
	public int[] readInputStream() throws IOException {
		ArrayList<Integer> buffer = new ArrayList<Integer>();
		int cntRead = mConnection.available();
		int[] returnValue = null;

		while (cntRead > 0) {
			for(int i = 0; i < cntRead; i++){
				buffer.add(mConnection.read());
			}
			sleep(mDelay);
			cntRead = mConnection.available();
		}	
		
		if (buffer.size() > 0) {
			returnValue = new int[buffer.size()];
			for(int i = 0; i<buffer.size(); i++)
				returnValue[i] = buffer.get(i);
			return returnValue;
		}
		return returnValue;
	}
	
	/**
	 * Returns null when nothing is waiting at the first check, which is why callers pause with
	 * sleep before calling it.
	 */
	public int[] readInputStream(final int cntRead) throws IOException {
		int[] returnValue = null;
		if (mConnection != null) {
			ArrayList<Integer> buffer = new ArrayList<Integer>();
			int len = mConnection.available();
			long ms = System.currentTimeMillis();
			
			// The loop also ends when a delay passes with no new input, or when mTimeOut has
			// elapsed since the start.
			while (len > 0 && (System.currentTimeMillis() - ms) <= mTimeOut) {
				for(int i = 0; i < len; i++){
					buffer.add(mConnection.read());
				}
				// Stops once at least cntRead bytes are buffered, but may return more, since each
				// pass reads every available byte. A cntRead of 0 or less disables this check.
				if (cntRead > 0 && cntRead <= buffer.size()) {
					break;
				}
				sleep(mDelay);
				len = mConnection.available();
			}
			
			if (buffer.size() > 0) {
				returnValue = new int[buffer.size()];
				for(int i = 0; i<buffer.size(); i++)
					returnValue[i] = buffer.get(i);
			}
		}
		
		return returnValue;
	}

	/**
	 * Busy-waits until the time has passed or input is available.
	 * @param time value of Time (Millisecond)
	 */
	private void sleep(int time) throws IOException {
		// With no connection it returns at once.
		if (mConnection != null) {
			long s = System.currentTimeMillis();
			// Spins rather than sleeping the thread. It ends as soon as input is available, so a
			// reply is read as soon as its first bytes arrive, and the read loops wait for the
			// rest.
			while ((System.currentTimeMillis() - s) < time && mConnection.available() <= 0) {
			}
		}
	}
	
	public boolean isTxBusy( ) {
		// Reports false when no connection is set.
		return (mConnection == null) ? false : mConnection.isTxBusy();
	}
	
	public Connection getConnection() {
		return this.mConnection;
	}
	
	public void close() {
			// Failures while closing are logged and swallowed, and mConnection keeps its
			// reference.
			if (mConnection != null) {
				try {
					mConnection.close();
				} catch (Exception e) {
					
					e.printStackTrace();
				}

			}
	}
	
	/**
	 * Logs the buffer twice, once as uppercase hex and once as unsigned decimals.
	 */
	private void log(byte[] buffer) {
		String buf = "";
		for (byte b : buffer) {
			buf += String.format("%02x", b&0xFF).toUpperCase() + " ";
		}
		Log.i("DXL", "" + buf);
		
		int[] bufferInt = new int[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			bufferInt[i] = buffer[i]&0xFF;
		}		
		Log.i("DXL", "" + Arrays.toString(bufferInt));
	}
	
	private void log(int[] buffer) {
		Log.i("DXL", "" + Arrays.toString(buffer));
	}
}
