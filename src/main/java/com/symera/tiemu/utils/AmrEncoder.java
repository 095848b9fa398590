/*
 * Records one voice message at a time on a new thread per start. stop only clears _running; the
 * thread then finishes its current frame and releases the recorder and the native codec. After
 * that it sends any leftover frames, calls onEnd, and only then marks itself released, so a new
 * start is accepted. All callbacks run on that recording thread, not the caller's.
 */
package com.symera.tiemu.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;

/**
 * Records one AMR-NB voice message at a time: 8000 Hz mono PCM from the microphone (AudioRecord)
 * is encoded by the native codec into 32-byte frames of 20 ms. Every ten frames go to the
 * callback with the time recorded and the level in dB; after stop the rest follows, then onEnd.
 */
public class AmrEncoder {

    private static AmrEncoder instance;
    private volatile boolean _running = false;
    /**
     * True while no recording thread is alive; start and isRelease read it.
     */
    private volatile boolean _released = true;

    static {
        System.loadLibrary("amr-codec");
    }

    public interface Callback {
        void onEncoded(byte[] amrChunk, long elapsedMillis, int dbLevel);

        void onEnd();
    }

    public static synchronized AmrEncoder getInstance() {
        if (instance == null) {
            instance = new AmrEncoder();
        }
        return instance;
    }

    private native void init();

    private native void exit();

    private native int encode(short[] pcmdata, byte[] amrdata);

    public synchronized void start(final Callback callback) {
        // A start while the previous thread is still running is ignored, including its callback.
        if (!_released) {
            return;
        }
        _released = false;
        _running = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int frequency = 8000;
                int minbuffersize = AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The 3200-byte floor is 1600 16-bit samples, that is 200 ms of audio at 8000 Hz.
                AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minbuffersize, 32 * 10 * 10));
                // The native codec is set up before any encode and shut down by exit() after the
                // loop.
                init();
                // 160 samples at 8000 Hz make one 20 ms frame.
                short[] pcm = new short[160];
                byte[] frame = new byte[32];
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                long frames = 0;
                double energy = 0;
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                    record.startRecording();
                    while (_running) {
                        int n = 0;
                        while (n < pcm.length) {
                            int read = record.read(pcm, n, pcm.length - n);
                            // A read of zero or an error code stops filling the frame.
                            if (read <= 0) {
                                break;
                            }
                            n += read;
                        }
                        // A short frame is dropped and recording ends, as after stop.
                        if (n < pcm.length) {
                            break;
                        }
                        for (short s : pcm) {
                            // Sums the squared samples for the level; the largest square, 32768 *
                            // 32768, still fits in an int.
                            energy += s * s;
                        }
                        int length = encode(pcm, frame);
                        if (length > 0) {
                            chunk.write(frame, 0, length);
                        }
                        frames++;
                        if (frames % 10 == 0) {
                            // Example: after the 10th frame the time is 200 ms and the level is
                            // the mean square over 1600 samples.
                            callback.onEncoded(chunk.toByteArray(), frames * 20, level(energy / (160 * 10)));
                            chunk.reset();
                            energy = 0;
                        }
                    }
                    record.stop();
                }
                record.release();
                exit();
                if (chunk.size() > 0) {
                    // Example: stopping after 23 frames sends the last 3 frames' bytes with 460 ms
                    // and a mean over 480 samples.
                    callback.onEncoded(chunk.toByteArray(), frames * 20, level(energy / (160 * (frames % 10))));
                }
                // Called even when the recorder never initialized, after an empty recording.
                callback.onEnd();
                // Set last, so isRelease becomes true only after onEnd has returned.
                _released = true;
            }
        });
        t.start();
    }

    private static int level(double meanSquare) {
        // Decibels of the mean square, floored at 0. Example: a mean square of 1,000,000 gives 60.
        return meanSquare < 1 ? 0 : (int) (10 * Math.log10(meanSquare));
    }

    public void stop() {
        _running = false;
    }

    public boolean isRelease() {
        return _released;
    }
}
