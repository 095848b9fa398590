/*
 * Shows a loading progress bar that advances automatically to 100 and then, through the
 * progressGoFinish callback, shows a short toast, opens MainActivity and closes itself.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.controls.ProgressBar_Loading;

public class LoadingActivity extends AppCompatActivity {

    private ProgressBar_Loading progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leading_data);

        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        progressBar = (ProgressBar_Loading) findViewById(R.id.pb_yleadingdata_load);
    }

    private void initListener() {

    }

    private void loadData() {
        // The progress bar calls back once it reaches the target value given here.
        progressBar.setProgressAutoMove(100, new progressGoFinish() {
            @Override
            public void OnProgressGoFinish() {
                // Posting to the main thread lets the callback start the next activity and show
                // the toast even if it is called from a background thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoadingActivity.this, "finishing... ", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
                        startActivity(intent);
                        LoadingActivity.this.finish();
                    }
                });

            }
        });

    }

    /**
     * Callback type that the progress bar uses to report that it has reached its target value.
     */
    public interface progressGoFinish {
        void OnProgressGoFinish();
    }
}
