/*
 * Offers two red envelope buttons, each opening RedEnvelopeDetailsActivity with the extra
 * "random_common" set to "random" or "common"; the toolbar cancel icon closes this screen. The
 * activity itself is the click listener for all three views, and its single onClick branches on
 * the view id.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import net.alvolia.meetyou.R;

public class RedEnvelopeActivity extends AppCompatActivity
        implements View.OnClickListener{
    private Button randomButton;
    private Button commonButton;
    private ImageView cancelIcon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_envelope);

        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        randomButton = (Button) findViewById(R.id.btn_red_random);
        commonButton = (Button) findViewById(R.id.btn_red_common);
        cancelIcon = (ImageView) findViewById(R.id.toolbar_left_cancel);
    }

    private void initListener() {
        randomButton.setOnClickListener(this);
        commonButton.setOnClickListener(this);
        cancelIcon.setOnClickListener(this);
    }

    private void loadData() {

    }

    @Override
    public void onClick(View v) {
        // Each button builds a fresh Intent for RedEnvelopeDetailsActivity, differing only in the
        // "random_common" value. Ids other than the three handled here fall to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.toolbar_left_cancel:
                finish();
                break;
            case R.id.btn_red_random:
                Intent intent_random = new Intent(this,RedEnvelopeDetailsActivity.class);
                intent_random.putExtra("random_common", "random");
                startActivity(intent_random);
                break;
            case R.id.btn_red_common:
                Intent intent_common = new Intent(this, RedEnvelopeDetailsActivity.class);
                intent_common.putExtra("random_common", "common");
                startActivity(intent_common);
                    break;
            default:
                    break;
        }
    }
}
