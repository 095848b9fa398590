/*
 * Plays an AMR voice file by decoding it natively and streaming PCM to an AudioTrack. The static
 * play method reads the file into 320-byte clips on a new shared instance, then the instance's
 * play method starts a thread. That thread decodes each 32-byte frame into 160 PCM samples and
 * writes them at 8 kHz mono 16-bit. A play call while a player exists stops it and reports
 * completion instead of starting. replay ends the thread's loop so that it decodes again from the
 * first clip; otherwise the thread clears the instance and calls the completion callback.
 */
package com.symera.tiemu.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.brilerix.ticommon.tiutil.TiCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class AmrDecoder {

    /**
     * The current player, shared by every static method under the class lock; it is compared with
     * the finishing thread's own instance before being cleared.
     */
    private static AmrDecoder instance;
    private static String playingPath;
    private ArrayList<byte[]> voiceArray = new ArrayList<byte[]>();
    /**
     * Cleared by stop or restart; the decode thread checks it before each clip and each frame, so
     * playback ends within one 20 ms frame.
     */
    volatile boolean _running = false;
    private volatile boolean _restart = false;
    /**
     * Static, so a replay choice also applies to later players: true selects STREAM_MUSIC and
     * false selects STREAM_VOICE_CALL.
     */
    private static boolean _outplay = true;
    private final TiCallback<Boolean> _playOverCallback;

    private AmrDecoder(TiCallback<Boolean> playOverCallback) {
        _playOverCallback = playOverCallback;
    }

    static {
        System.loadLibrary("amr-codec");
    }

    /**
     * Returns whether a player existed, which lets play act as a toggle.
     */
    synchronized public static boolean stopPlay() {
        if (instance != null) {
            instance.stop();
            return true;
        }
        return false;
    }

    synchronized public static boolean checkPlaying(String filePath) {
        return instance != null && filePath.equals(playingPath);
    }

    synchronized public static void play(String filePath, final TiCallback<Boolean> playOverCallback) {

        if (AmrDecoder.stopPlay()) {
            playOverCallback.process(true);
        } else {

            instance = new AmrDecoder(playOverCallback);
            playingPath = filePath;

            File file = new File(filePath);
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[32 * 10];
                int len;
                while ((len = fis.read(buffer)) > 0) {
                    // Every clip holds only the count read() returned; a trailing partial
                    // 32-byte frame is not decoded.
                    byte[] result = new byte[len];
                    System.arraycopy(buffer, 0, result, 0, len);
                    instance.addClip(result);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs even if the file failed to open; with no clips the loop ends at once and the
            // callback fires after the 100 ms wait.
            instance.play();
        }
    }

    private native void init();

    private native void exit();

    private native int decode(byte[] rawdata, short[] pcmdata);

    static void initialize() {

    }

    public void play() {

        // 开始解码
        if (!_running) {
            _running = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {

                    // 初始化解码器
                    init();
                    int frequency = 8000;
                    int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
                    int encodingBitrate = AudioFormat.ENCODING_PCM_16BIT;
                    int minbuffersize = AudioTrack.getMinBufferSize(frequency, channelConfiguration, encodingBitrate);
                    // Keeps at least 40 frames of buffer, then rounds up to a 320-byte multiple.
                    // An exact multiple still gains 320: 1280 becomes 1600, and 1400 (remainder
                    // 120) also becomes 1600.
                    if (minbuffersize < 32 * 40) {
                        minbuffersize = 32 * 40;
                    }
                    minbuffersize += (32 * 10) - (minbuffersize % (32 * 10));
                    // One decoded frame is 160 samples, which is 20 ms at 8000 Hz.
                    short[] _pcmArray = new short[32 * 5];
                    AudioTrack _track = new AudioTrack(_outplay ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL, frequency, channelConfiguration, encodingBitrate, minbuffersize, AudioTrack.MODE_STREAM);
                    _track.play();

                    int index = 0;
                    while (_running && index < voiceArray.size()) {

                        byte[] buffer = voiceArray.get(index++);
                        if (buffer != null) {

                            byte[] ibuffer = new byte[32];

                            // A 320-byte clip yields 10 frames.
                            for (int i = 0; i < buffer.length / 32; i++) {
                                if (!_running)
                                    break;
                                System.arraycopy(buffer, i * 32, ibuffer, 0, 32);
                                // 解码
                                decode(ibuffer, _pcmArray);
                                _track.write(_pcmArray, 0, 32 * 5);
                            }
                        } else {
                            // A null entry acts as an end marker and stops the loop without
                            // playing later clips.
                            _running = false;
                            break;
                        }

                    }

                    try {
                        // 文件解码完毕,稍等片刻后再关闭.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    _track.stop();
                    _track.release();

                    exit();

                    // A restart runs play again from this thread, which re-initialises the decoder
                    // and starts a new thread at clip 0 with the current _outplay stream.
                    if (_restart) {
                        _restart = false;
                        play();
                    } else {
                        synchronized (AmrDecoder.class) {
                            // Clears the instance only if it is still this player, so a newer
                            // player started after stop is left running.
                            if (instance == AmrDecoder.this) {
                                AmrDecoder.stopPlay();
                            }
                        }
                        _playOverCallback.process(true);
                    }
                }
            });
            t.start();
        }
    }

    private void addClip(byte[] data) {
        voiceArray.add(data);
    }

    private void stop() {
        instance = null;
        _running = false;
    }

    private void restart() {
        _running = false;
        _restart = true;
    }

    /**
     * Has no effect on the stream of a running player until its thread restarts.
     */
    synchronized public static void replay(boolean outplay) {
        _outplay = outplay;
        if (instance != null) {
            instance.restart();
        }
    }
}
