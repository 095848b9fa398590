package net.alvolia.meetyou.video.camera;

/**
 * Stand-in for the small-video recorder's base class: only the listener types callers name. No
 * recorder exists here, so nothing calls them.
 */
public class MediaRecorderBase {

    public interface OnErrorListener {
        void onVideoError(int what, int extra);

        void onAudioError(int what, String message);
    }

    public interface OnEncodeListener {
        void onEncodeStart();

        void onEncodeProgress(int progress);

        void onEncodeComplete();

        void onEncodeError();
    }
}
