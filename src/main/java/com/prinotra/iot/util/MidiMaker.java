/*
 * Produces the bytes of a short MIDI file that plays one note on a chosen instrument. The static
 * block builds a fixed template once, holding a header chunk and two track chunks. createMidiByte
 * writes the instrument and note into that template and converts its int values to bytes.
 */
package com.prinotra.iot.util;

import java.io.IOException;

public class MidiMaker {

    public static final int OCTAVE_COUNT = 10;
    /**
     * Twelve pitch names, one per semitone step of an octave, in the order the note number counts
     * them.
     */
    public static final String[] PITCHES = { "c", "c#", "d", "d#", "e", "f", "f#",
            "g", "g#", "a", "a#", "b" };
    public static final String[] PITCHES_DES = { "c\t(do)", "c#\t(do#)",
            "d\t(re)", "d#\t(re#)", "e\t(mi)", "f\t(pa)", "f#\t(pa#)",
            "g\t(sol)", "g#\t(sol#)", "a\t(ra)", "a#\t(ra#)", "b\t(si)" };

    public static final int[] DUMMY_BYTES;

    static {
        DUMMY_BYTES = new int[78];
        DUMMY_BYTES[0] = 0x4D; // Chunk ID
        DUMMY_BYTES[1] = 0x54;
        DUMMY_BYTES[2] = 0x68;
        DUMMY_BYTES[3] = 0x64;
        DUMMY_BYTES[7] = 0x06;
        DUMMY_BYTES[9] = 0x01;
        DUMMY_BYTES[11] = 0x02;
        DUMMY_BYTES[13] = 0xC0;
        DUMMY_BYTES[14] = 0x4D; // Chunk ID
        DUMMY_BYTES[15] = 0x54;
        DUMMY_BYTES[16] = 0x72;
        DUMMY_BYTES[17] = 0x6B;
        DUMMY_BYTES[21] = 0x0E;
        DUMMY_BYTES[23] = 0xFF;
        DUMMY_BYTES[24] = 0x03;
        DUMMY_BYTES[25] = 0x02;
        DUMMY_BYTES[26] = 0x61; // a
        DUMMY_BYTES[27] = 0x31; // 1
        DUMMY_BYTES[29] = 0xFF;
        DUMMY_BYTES[30] = 0x01;
        DUMMY_BYTES[33] = 0xFF;
        DUMMY_BYTES[34] = 0x2F; // 트랙 끝
        DUMMY_BYTES[36] = 0x4D; // Chunk ID
        DUMMY_BYTES[37] = 0x54;
        DUMMY_BYTES[38] = 0x72;
        DUMMY_BYTES[39] = 0x6B;
        DUMMY_BYTES[43] = 0x22;
        DUMMY_BYTES[45] = 0xFF;
        DUMMY_BYTES[46] = 0x21;
        DUMMY_BYTES[47] = 0x01;
        DUMMY_BYTES[50] = 0xFF;
        DUMMY_BYTES[51] = 0x03;
        DUMMY_BYTES[52] = 0x02;
        DUMMY_BYTES[53] = 0x61; // a
        DUMMY_BYTES[54] = 0x31; // 1
        DUMMY_BYTES[56] = 0xC4; // 프로그램 체인지 (다음 바이트가 악기 번호)
        DUMMY_BYTES[59] = 0xB4;
        DUMMY_BYTES[60] = 0x07; // CC 번호
        DUMMY_BYTES[61] = 0x7F; // CC의 양
        DUMMY_BYTES[63] = 0xB4;
        DUMMY_BYTES[64] = 0x0A; // CC 번호
        DUMMY_BYTES[65] = 0x40; // CC의 양
        DUMMY_BYTES[67] = 0x94;
        DUMMY_BYTES[68] = 0x39; // 노트 번호
        DUMMY_BYTES[69] = 0x7F; // velocity
        DUMMY_BYTES[70] = 0x5E;
        DUMMY_BYTES[71] = 0x94;
        DUMMY_BYTES[72] = 0x39; // 노트 번호
        DUMMY_BYTES[75] = 0xFF;
        DUMMY_BYTES[76] = 0x2F; // 트랙 끝
    }

    public static byte[] createMidiByte(int patch, int octave, int scale) throws IOException {
        int[] dummy_data = DUMMY_BYTES;
        byte[] packet = new byte[dummy_data.length];

        // The note number is 12 * octave + scale - 1, with scale counted from 1; octave 4, scale
        // 10 gives 48 + 9 = 57.
        int pitch = PITCHES.length * octave + (scale - 1);

        // These writes go into the shared DUMMY_BYTES array itself, so its note and instrument
        // bytes keep the values of the latest call.
        dummy_data[68] = pitch; // note
        dummy_data[72] = pitch;
        // The instrument byte follows the program change at index 56; patch is 1-based, so patch 1
        // is written as 0.
        dummy_data[57] = (patch - 1);

        for (int i = 0; i < dummy_data.length; i++) {
            // The cast keeps the low 8 bits, so template values above 0x7F, such as 0xC0, become
            // negative bytes with the same bit pattern.
            packet[i] = (byte) dummy_data[i];
        }

        return packet;
    }
}
