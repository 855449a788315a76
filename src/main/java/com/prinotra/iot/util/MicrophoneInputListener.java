/*
 * Receives each block of 16-bit samples that MicrophoneInput reads.
 */
package com.prinotra.iot.util;

public interface MicrophoneInputListener {
    void processAudioFrame(short[] audioFrame);
}
