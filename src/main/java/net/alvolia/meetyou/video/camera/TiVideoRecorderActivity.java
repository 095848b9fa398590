/*
 * Shows a screen saying video recording is unavailable, with buttons to import a local video or
 * cancel. The screen is built in code rather than from a layout. When a result arrives under
 * request code 500 with a "path" extra, it is forwarded to the caller and the screen closes.
 */
package net.alvolia.meetyou.video.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.alvolia.meetyou.ui.activities.LocalVideoListActivity;
import net.alvolia.meetyou.video.camera.model.MediaRecorderConfig;

/**
 * Stand-in for the small-video recorder screen. Recording needs the camera and a native encoder,
 * which are not here, so the screen says so and offers importing a local video instead. A chosen
 * video goes back to the caller as "video_uri" (its path) with "type" 7.
 */
public class TiVideoRecorderActivity extends Activity {

    /**
     * Used both to start this screen from the caller and to recognize the result delivered back to
     * this screen.
     */
    private static final int REQUEST_VIDEO = 500;
    private static final int TYPE_VIDEO = 7;

    /**
     * The caller receives the outcome in its own onActivityResult under REQUEST_VIDEO.
     */
    public static void goSmallVideoRecorder(Activity activity, String overActivityName, MediaRecorderConfig config) {
        Intent intent = new Intent(activity, TiVideoRecorderActivity.class);
        activity.startActivityForResult(intent, REQUEST_VIDEO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Padding is 16 dp converted to pixels, for example 32 px at density 2.
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setText("当前设备不支持视频录制");
        message.setTextColor(Color.BLACK);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, 0, 0, padding);
        root.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button importButton = new Button(this);
        importButton.setText("导入本地视频");
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the local video list on top of this screen, which stays open.
                LocalVideoListActivity.goToLocalVideoListActivity(TiVideoRecorderActivity.this);
            }
        });
        root.addView(importButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancelButton = new Button(this);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller sees RESULT_CANCELED with no data.
                finish();
            }
        });
        root.addView(cancelButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancelled or path-less one, is ignored, and the screen
        // stays open so the user can try again or cancel.
        if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK && data != null && data.hasExtra("path")) {
            Intent result = new Intent();
            result.putExtra("video_uri", data.getStringExtra("path"));
            result.putExtra("type", TYPE_VIDEO);
            // The caller reads "video_uri" for the path, and "type" 7 marks it as a video.
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
