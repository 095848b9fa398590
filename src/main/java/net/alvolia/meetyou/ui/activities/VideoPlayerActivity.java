/*
 * Plays a video whose path or URI string arrives in the "path" extra, finishing at once if none
 * was given. The view gets a MediaController, the player restarts on completion so the clip loops,
 * and the view is made visible and started 200 ms after setup through a posted Runnable.
 * goToVideoPlayerActivity builds the Intent with that same extra key.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import net.alvolia.meetyou.R;

/**
 * 视频播放
 *
 */

public class VideoPlayerActivity extends SwipeBackActivity {

    private VideoView videoView;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        readVideoPath();
        initFindView();
        play();
    }

    private void readVideoPath() {
        videoPath = getIntent().getStringExtra("path");
    }

    private void initFindView() {
        videoView = (VideoView) findViewById(R.id.act_videoplayer_vv);
    }

    private void play() {
        // Without a path there is nothing to parse, so the activity closes instead of showing an
        // empty player.
        if( videoPath == null )
        {
            finish();
        }
        else {
            Uri uri = Uri.parse(videoPath);
            MediaController mc = new MediaController(this);
            videoView.setMediaController(mc);
            videoView.setVideoURI(uri);
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarting on completion makes playback loop until the user leaves.
                    mp.start();
                }
            });
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.start();
                }
            },200);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public static void goToVideoPlayerActivity(Context context, String path)
    {
        Intent i = new Intent(context, VideoPlayerActivity.class);
        // The key must match the one readVideoPath reads.
        i.putExtra("path", path);
        context.startActivity(i);
    }
}
