/*
 * Builds one status reply packet in the layout shown below, filling its parameter bytes from a
 * control table's current values and ending it with a CRC16. The caller passes the ID, start
 * address, parameter byte count and error code, and gets back the finished byte array.
 */
package com.prinotra.iot.util;

import com.prinotra.iot.db.ControlTable;
import com.prinotra.sdk.connection.CRC16;
import com.prinotra.sdk.connection.Dynamixel;

/**
 * 확장형 다이나믹셀 생성을 위한 패킷 구조 정의
 *
 * 0xFF, 0xFF, 0xFD, 0x00, ID, Len_L, Len_H, Instruction, Err, Param 1, ... , Param N, CRC_L, CRC_H
 */
public class DynamixelSmart {

    public static byte[] readStatusPacket(int id, int startAddress, ControlTable controltable, int length, int error) { 
        int idx;
        // The array holds 11 fixed bytes (three header bytes, reserved, ID, two length bytes,
        // instruction, error, two CRC bytes) plus length parameter bytes. The length field counts
        // instruction, error, parameters and CRC, so it is 5 here and becomes 6 or 8 for 2 or 4
        // parameters.
        byte[] txpacket = new byte[11+length];

        txpacket[Dynamixel.PKT.HEADER0.idx] = (byte)0xFF; 		// Header[0]
        txpacket[Dynamixel.PKT.HEADER1.idx] = (byte)0xFF; 		// Header[1]
        txpacket[Dynamixel.PKT.HEADER2.idx] = (byte)0xFD;		// Header[2]
        txpacket[Dynamixel.PKT.RESERVED.idx] = 0x00; 			// Reserved
        txpacket[Dynamixel.PKT.ID.idx] = (byte)id; 			// ID
        txpacket[Dynamixel.PKT.LENGTH_L.idx] = (byte)0x05; 		// Length_L
        txpacket[Dynamixel.PKT.LENGTH_H.idx] = 0x00; 			// Length_H
        txpacket[Dynamixel.PKT.INSTRUCTION.idx] = (byte)Dynamixel.INST_STATUS; 	// Instruction
        txpacket[Dynamixel.PKT.PARAMETER.idx] = (byte)error; 	// Error

        // Parameter 1...N
        idx = Dynamixel.PKT.PARAMETER.idx + 1;
        if (length == 2) {
            txpacket[Dynamixel.PKT.LENGTH_L.idx] = (byte)(6);
            // If only the next address is missing, one 16-bit currentValue at startAddress is
            // split across both bytes; otherwise each address supplies its own low byte.
            if (controltable.getData(startAddress) != null && controltable.getData(startAddress + 1) == null) {
                txpacket[idx++] = Dynamixel.getLowByte( controltable.getData(startAddress).currentValue );
                txpacket[idx++] = Dynamixel.getHighByte( controltable.getData(startAddress).currentValue );
            } else {
                // Each byte is the low 8 bits of an address's currentValue, or 0 where the table
                // has no entry. The post-increment moves to the next address only when the current
                // one had data.
                txpacket[idx++] = (byte)(controltable.getData(startAddress) != null ? controltable.getData(startAddress++).currentValue : 0);
                txpacket[idx++] = (byte)(controltable.getData(startAddress) != null ? controltable.getData(startAddress).currentValue : 0);
            }
        } else if (length == 4) {
            txpacket[Dynamixel.PKT.LENGTH_L.idx] = (byte)(8);
            txpacket[idx++] = (byte)(controltable.getData(startAddress) != null ? controltable.getData(startAddress++).currentValue : 0);
            txpacket[idx++] = (byte)(controltable.getData(startAddress) != null ? controltable.getData(startAddress++).currentValue : 0);
            txpacket[idx++] = (byte)(controltable.getData(startAddress) != null ? controltable.getData(startAddress++).currentValue : 0);
            txpacket[idx++] = (byte)(controltable.getData(startAddress) != null ? controltable.getData(startAddress).currentValue : 0);

        } else {
            // Any other length sends a single parameter byte and keeps the length field at 5.
            txpacket[idx++] = (byte)(controltable.getData(startAddress) != null ? controltable.getData(startAddress).currentValue : 0);
        }

        // The CRC covers every byte before it: the length value, plus the bytes up to and
        // including Length_H, minus the two CRC bytes. With the layout above and two parameters,
        // that is 6 + 7 - 2 = 11 bytes.
        int sum = CRC16.update_crc(0, txpacket, Dynamixel.makeWord(txpacket[Dynamixel.PKT.LENGTH_L.idx],
                txpacket[Dynamixel.PKT.LENGTH_H.idx])+Dynamixel.PKT.LENGTH_H.idx+1-2);

        txpacket[idx++] = Dynamixel.getLowByte(sum);
        txpacket[idx++] = Dynamixel.getHighByte(sum);

        return txpacket;
    }
}
