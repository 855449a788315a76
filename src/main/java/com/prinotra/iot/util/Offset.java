/*
 * Packs 26 joint offsets into a fixed 512-byte block with a name field, fixed header bytes and a
 * checksum. It also converts between an int and a BitSet of its set bits.
 */
package com.prinotra.iot.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.BitSet;

public class Offset {
    static final int MAX_JOINT_NUM = 26;

    public static byte[] makeOffsetStream(int[] offsets)
            throws UnsupportedEncodingException {
        byte[] offset_stream = new byte[512];

        for (int i = 0; i < offset_stream.length; i++) {
            offset_stream[i] = 0x00;
        }

        String name = "Offset";
        byte[] name_bytes = URLDecoder.decode(name, "UTF-8").getBytes();
        int name_length = 14;
        for (int i = 0; i < name_length; i++) {
            if (i < name_bytes.length) {
                offset_stream[i] = name_bytes[i];
            } else {
                offset_stream[i] = 0x00;
            }
        }
        offset_stream[15] = (byte) 0x01;
        offset_stream[16] = (byte) 0x0A;
        offset_stream[20] = (byte) 0x02;
        offset_stream[22] = (byte) 0x20;
        offset_stream[24] = (byte) 0x20;
        offset_stream[25] = (byte) 0x00;
        offset_stream[26] = (byte) 0x00;

        for (int i = 0; i < 26; i++) {
            offset_stream[i + 32] = 0x55;
        }
        offset_stream[63] = 0x55;

        // Three 64-byte blocks start at 0x40, 0x80 and 0xC0. The first two give every joint the
        // little-endian value 0x0200, the third holds the caller's offsets, and each block's last
        // two bytes are 0. Bytes from 0x100 on stay 0.
        for (int j = 0; j < 3; j++) {
            if (j == 2) {
                for (int i = 0; i < MAX_JOINT_NUM; i++) {
                    // offsets needs at least 26 entries, and only the low 16 bits of each are
                    // kept, so -1 is stored as 0xFF, 0xFF.
                    int us_offset = offsets[i];
                    int offset_l = (us_offset & 0x00FF);
                    int offset_h = (us_offset & 0xFF00) >> 8;

                    offset_stream[(j * 0x40) + 0x40 + (i * 2)] = (byte) offset_l;
                    offset_stream[(j * 0x40) + 0x40 + (i * 2) + 1] = (byte) offset_h;
                }
            } else {
                for (int i = 0; i < MAX_JOINT_NUM; i++) {
                    offset_stream[(j * 0x40) + 0x40 + (i * 2)] = 0x00;
                    offset_stream[(j * 0x40) + 0x40 + (i * 2) + 1] = 0x02;
                }
            }
            offset_stream[(j * 0x40) + 0x40 + 62] = 0x00;
            offset_stream[(j * 0x40) + 0x40 + 63] = 0x00;
        }

        byte bytesum = 0x00;

        // Byte 31 is still 0 while summing, and the sum wraps at 8 bits. Storing 0xFF minus the
        // sum makes all 512 bytes add up to 0xFF; for example, a sum of 0x10 gives a checksum of
        // 0xEF.
        for (int i = 0; i < offset_stream.length; i++) {
            bytesum += offset_stream[i];
        }

        byte offset_checksum = (byte) (0xFF - bytesum);
        offset_stream[31] = offset_checksum;

        return offset_stream;
    }

    public static BitSet convert(int value) {
        BitSet bitset = new BitSet();
        int cursor = 0;

        while (value != 0) {
            if (value % 2 != 0) {
                bitset.set(cursor);
            }
            ++cursor;
            // The unsigned shift lets negative values end after at most 32 steps; 6 gives bits 1
            // and 2.
            value >>>= 1;
        }

        return bitset;
    }

    public static int convert(BitSet bits) {
        int value = 0;

        // Rebuilds the int from the bits below length(), so bits 1 and 2 give 6; bit 31 sets the
        // sign.
        for (int i = 0; i < bits.length(); ++i) {
            value += bits.get(i) ? (1 << i) : 0;
        }

        return value;
    }

}
