/*
 * Captures 16-bit mono PCM from an Android AudioRecord on a background thread and hands it to a
 * listener in 20 ms frames. start() sizes the buffers, creates the recorder from the current rate
 * and source, and launches run(). run() loops while the running flag is set: its first initialized
 * pass starts recording and each later pass reads one frame. A recorder that falls out of the
 * initialized state is replaced. stop() clears the flag, waits for the thread, then stops and
 * releases the recorder.
 */
package com.prinotra.iot.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class MicrophoneInput implements Runnable {
    private final MicrophoneInputListener mListener;

    AudioRecord mRecorder;
    private Thread mThread;
    private volatile boolean mRunning;
    private boolean mRecording;

    int mSampleRate = 8000;
    int mAudioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    final int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    final int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Holds sampleRate / 50 samples, which is 20 ms of audio; at 8000 Hz that is 160 samples.
     */
    short[] buffer20ms;
    int buffer1000msSize;

    int mTotalSamples = 0;

    public MicrophoneInput(MicrophoneInputListener listener) {
        mListener = listener;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setAudioSource(int audioSource) {
        mAudioSource = audioSource;
    }

    /**
     * Sample rate and audio source must be set before this call, since the buffers and recorder
     * are built from them here. A call while already running does nothing.
     */
    public void start() {
        if (!mRunning) {
            buffer20ms = new short[mSampleRate / 50];
            buffer1000msSize = bufferSize(mSampleRate, mChannelConfig, mAudioFormat);
            mRecorder = new AudioRecord(mAudioSource, mSampleRate, mChannelConfig,
                    mAudioFormat, buffer1000msSize);
            // Set before the thread starts so the first loop test in run() sees true.
            mRunning = true;
            mThread = new Thread(this);
            try {
                mThread.start();
            } catch (IllegalThreadStateException e) {
                e.toString();
            }
        }
    }

    public void stop() {
        try {
            if (mRunning) {
                // The thread is ended before the recorder is stopped, so run() never touches the
                // released recorder; a recorder that never initialized, whose stop() throws, is
                // released too.
                mRunning = false;
                mThread.interrupt();
                mThread.join();
                mRecording = false;
                try {
                    mRecorder.stop();
                } finally {
                    mRecorder.release();
                }
            }
        } catch (Exception e) {
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    private long mLastTime;

    public void run() {
        while (mRunning) {
            long t = System.currentTimeMillis();
            // 0.5초마다 AudioRecord 상태를 확인하고, 초기화되지 않았으면 다시 생성
            if (t - mLastTime > 500) {
                mLastTime = t;
                // A recorder that is not initialized is released and rebuilt. mLastTime starts at
                // 0, so this check also runs on the very first pass.
                if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                    mRecorder.release();
                    mRecorder = new AudioRecord(mAudioSource, mSampleRate, mChannelConfig,
                            mAudioFormat, buffer1000msSize);
                }
            }
            if (mRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                try {
                    if (mRecording) {
                        // The same buffer is reused for every frame, so the listener must copy
                        // data it keeps. A read that fails (negative) or gets nothing passes no
                        // frame on.
                        int samplesRead = mRecorder.read(buffer20ms, 0, buffer20ms.length);
                        if (samplesRead > 0) {
                            mTotalSamples += samplesRead;
                            mListener.processAudioFrame(buffer20ms);
                        }
                    } else {
                        // This pass only starts recording; frames are read from the next pass on.
                        mRecorder.startRecording();
                        mRecording = true;
                    }
                } catch (Exception e) {
                    Log.e("ROBOTIS", e.toString());
                }
            }
        }
    }

    /**
     * Counts samples handed to the listener; it is added to on the recording thread, and
     * setTotalSamples can reset it.
     */
    public int totalSamples() {
        return mTotalSamples;
    }

    public void setTotalSamples(int totalSamples) {
        mTotalSamples = totalSamples;
    }

    private int bufferSize(int sampleRateInHz, int channelConfig, int audioFormat) {
        int buffSize =
                AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        // Raises the platform minimum to at least sampleRate bytes, e.g. 8000 bytes at 8000 Hz,
        // which is half a second of 16-bit mono.
        if (buffSize < sampleRateInHz) buffSize = sampleRateInHz;
        return buffSize;
    }
}
