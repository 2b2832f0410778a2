/*
 * Keeps one AudioRecord open from start() to stop(). Each getAmplitude() call reads one blocking
 * buffer and returns its peak. getAmplitude() needs start() first, and a later start() builds a
 * new recorder.
 */
package com.valdavex.soundmeter;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone (8000 Hz, mono, 16 bit) while started.
 */
public class SoundMeter {
    private static final int SAMPLE_RATE = 8000;
    private AudioRecord mRecorder = null;
    private short[] mBuffer;

    public void start() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // getMinBufferSize counts bytes and each 16-bit sample takes two, so halving gives the
        // minimum size in samples.
        mBuffer = new short[size / 2];
        mRecorder.startRecording();
    }

    public void stop() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Reads a buffer of samples and returns the largest absolute one, 0..32767.
     */
    public double getAmplitude() {
        // A negative error code skips the loop and yields 0. If start() has not run, or stop()
        // has, mRecorder is null and this throws NullPointerException.
        int read = mRecorder.read(mBuffer, 0, mBuffer.length);
        int max = 0;
        for (int k = 0; k < read; k++) {
            max = Math.max(max, Math.abs(mBuffer[k]));
        }
        // Math.abs on a short works in int, so -32768 gives 32768; the cap brings that back to
        // 32767.
        return Math.min(max, 32767);
    }
}
