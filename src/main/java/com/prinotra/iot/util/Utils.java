package com.prinotra.iot.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.BitSet;

public class Utils {

	/**
	 * "a.tskx" gives "a"; a name without a dot is returned as it is.
	 */
	public static String stripExtension(String fileName) {
		// The last dot anywhere counts: "a.b/c" gives "a", and ".x" gives "".
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	/**
	 * Bit i of the set is bit i of the value.
	 */
	public static BitSet convert(long value) {
		// convert(5) sets bits 0 and 2; a negative value also sets bit 63.
		return BitSet.valueOf(new long[] { value });
	}

	/**
	 * True when the microphone can be opened and starts recording now, that is, no one else holds it.
	 */
	public static boolean getMicrophoneAvailable(Context context) {
		int sampleRate = 8000;
		AudioRecord recorder = null;
		try {
			// A bad buffer size throws and a busy microphone fails to initialize or record, all
			// giving false. finally releases the recorder on every path.
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				return false;
			}
			recorder.startRecording();
			boolean available = recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
			recorder.stop();
			return available;
		} catch (Exception e) {
			return false;
		} finally {
			if (recorder != null) {
				recorder.release();
			}
		}
	}
}
