package com.symera.tiemu.utils;

/**
 * Stand-in for the AMR-NB voice recorder, whose native codec is not here. It records nothing:
 * start reports onEnd at once, and the recorder is always released.
 */
public class AmrEncoder {

    private static AmrEncoder instance;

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

    public void start(Callback callback) {
        if (callback != null) {
            callback.onEnd();
        }
    }

    public void stop() {
    }

    public boolean isRelease() {
        return true;
    }
}
