/*
 * Holds recorder settings in an immutable object. A Buidler collects each value through chained
 * setters, and build copies them into final fields.
 */
package net.alvolia.meetyou.video.camera.model;

/**
 * Stand-in for the small-video recorder's settings, built with Buidler (the name callers use).
 * Times are in milliseconds.
 */
public class MediaRecorderConfig {

    /**
     * All fields are final and set once from the Buidler; any value never set on it stays false or
     * 0.
     */
    private final boolean doH264Compress;
    private final int smallVideoWidth;
    private final int smallVideoHeight;
    private final int recordTimeMax;
    private final int recordTimeMin;
    private final int maxFrameRate;
    private final int minFrameRate;
    private final int captureThumbnailsTime;

    /**
     * Copies the values, so changing the Buidler after build does not affect configs already
     * built.
     */
    private MediaRecorderConfig(Buidler buidler) {
        doH264Compress = buidler.doH264Compress;
        smallVideoWidth = buidler.smallVideoWidth;
        smallVideoHeight = buidler.smallVideoHeight;
        recordTimeMax = buidler.recordTimeMax;
        recordTimeMin = buidler.recordTimeMin;
        maxFrameRate = buidler.maxFrameRate;
        minFrameRate = buidler.minFrameRate;
        captureThumbnailsTime = buidler.captureThumbnailsTime;
    }

    public static class Buidler {
        private boolean doH264Compress;
        private int smallVideoWidth;
        private int smallVideoHeight;
        private int recordTimeMax;
        private int recordTimeMin;
        private int maxFrameRate;
        private int minFrameRate;
        private int captureThumbnailsTime;

        /**
         * Each setter stores its value and returns the same Buidler, so calls chain and a repeated
         * call keeps the last value.
         */
        public Buidler doH264Compress(boolean compress) {
            doH264Compress = compress;
            return this;
        }

        public Buidler smallVideoWidth(int width) {
            smallVideoWidth = width;
            return this;
        }

        public Buidler smallVideoHeight(int height) {
            smallVideoHeight = height;
            return this;
        }

        /**
         * Nothing checks recordTimeMax against recordTimeMin, or frame rates against each other;
         * any int is stored as given.
         */
        public Buidler recordTimeMax(int millis) {
            recordTimeMax = millis;
            return this;
        }

        public Buidler recordTimeMin(int millis) {
            recordTimeMin = millis;
            return this;
        }

        public Buidler maxFrameRate(int rate) {
            maxFrameRate = rate;
            return this;
        }

        public Buidler minFrameRate(int rate) {
            minFrameRate = rate;
            return this;
        }

        public Buidler captureThumbnailsTime(int time) {
            captureThumbnailsTime = time;
            return this;
        }

        /**
         * Can be called more than once; each call gives a new config from the current values.
         */
        public MediaRecorderConfig build() {
            return new MediaRecorderConfig(this);
        }
    }
}
