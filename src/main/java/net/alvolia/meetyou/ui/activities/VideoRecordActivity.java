/*
 * Sits between the chat screen and the small-video recorder. The first onResume configures the
 * camera SDK and launches TiVideoRecorderActivity, passing this class name; a later instance
 * started with a "video_uri" extra stores that path in static fields and finishes. The next
 * onResume that finds a pending video returns the path under "path" with RESULT_OK and finishes.
 * The static fields are what carry the recorded path from one instance to another.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.brilerix.im.ui.activity.ChatActivity;

import java.io.File;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.application.HuiyouApplication;
import net.alvolia.meetyou.utils.Consts;
import net.alvolia.meetyou.video.camera.MediaRecorderBase;
import net.alvolia.meetyou.video.camera.TiVideoRecorderActivity;
import net.alvolia.meetyou.video.camera.VCamera;
import net.alvolia.meetyou.video.camera.model.MediaRecorderConfig;

public class VideoRecordActivity extends Activity {

    /**
     * Static so a path set by one instance is seen by another instance's onResume; pendingVideo is
     * cleared once the result is set, so the path is returned only once.
     */
    private static String path;
    private static boolean pendingVideo;
    /**
     * Per instance: after the recorder has been launched, a resume without a pending video
     * finishes instead of opening the recorder again.
     */
    private boolean recorderLaunched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video_record);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingVideo && path != null) {
            pendingVideo = false;
            Intent i = new Intent(this, ChatActivity.class);
            i.putExtra("path", path);
            setResult(RESULT_OK, i);
            finish();
        } else if (getIntent().hasExtra("video_uri")) {
            path = getIntent().getStringExtra("video_uri");
            pendingVideo = true;
            finish();
        }
        else if (recorderLaunched)
        {
            finish();
        }
        else
        {
            recorderLaunched = true;
            initVideoCamera();
            // The builder sets 480x360 output, recordTimeMax 6000, a frame rate between 8 and 20,
            // and recordTimeMin 1.5f * 1000, which is 1500 in the same units as the maximum.
            MediaRecorderConfig config = new MediaRecorderConfig.Buidler().doH264Compress(true)
                    .smallVideoWidth(480)
                    .smallVideoHeight(360)
                    .recordTimeMax(6000)
                    .maxFrameRate(20)
                    .minFrameRate(8)
                    .captureThumbnailsTime(1)
                    .recordTimeMin((int) ( 1.5f * 1000 ))
                    .build();
            TiVideoRecorderActivity.goSmallVideoRecorder(VideoRecordActivity.this, getClass().getName(), config);
        }
    }

    private void initVideoCamera() {
        // The cache path, a videorecord folder under the user chat path, is set before
        // VCamera.initialize.
        File f = new File(Consts.getUserChatPath("/videorecord/"));
        VCamera.setVideoCachePath(f.getAbsolutePath());
        // 开启调试模式
        VCamera.setDebugMode(true);
        // 初始化拍摄SDK
        VCamera.initialize(HuiyouApplication.getInstance());
    }

    private MediaRecorderBase.OnErrorListener errorListener = new MediaRecorderBase.OnErrorListener() {
        @Override
        public void onVideoError(int what, int extra) {

        }

        @Override
        public void onAudioError(int what, String message) {

        }
    };

    private MediaRecorderBase.OnEncodeListener encodeListener = new MediaRecorderBase.OnEncodeListener() {
        @Override
        public void onEncodeStart() {

        }

        @Override
        public void onEncodeProgress(int progress) {

        }

        @Override
        public void onEncodeComplete() {

        }

        @Override
        public void onEncodeError() {

        }
    };
}
