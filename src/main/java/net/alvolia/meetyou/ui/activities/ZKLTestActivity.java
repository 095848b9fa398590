/*
 * Shows three buttons that open the social posting screens. One opens the content screen in text
 * mode, one opens the event screen, and one opens a photo picker that allows several images. The
 * picked paths are then passed to the content screen in picture mode, and REQUEST_CAMERA_CODE
 * links the picker launch to its result.
 */
package net.alvolia.meetyou.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;

import java.util.ArrayList;

import net.alvolia.meetyou.R;

public class ZKLTestActivity extends AppCompatActivity implements View.OnClickListener{

    private Button btn_one;
    private Button btn_two;
    private Button btn_three;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the picker's reply.
     */
    private static final int REQUEST_CAMERA_CODE = 0x00;

    /**
     * Rebuilt on each press of the second button.
     */
    private PhotoPickerIntent intent;
    /**
     * Paths returned by the picker; overwritten by each successful pick before being handed on.
     */
    private ArrayList<String> imagePaths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zkltest);

        btn_two = (Button) findViewById(R.id.btn_two);
        btn_two.setOnClickListener(this);
        btn_one = (Button) findViewById(R.id.btn_one);
        btn_one.setOnClickListener(this);
        btn_three = (Button) findViewById(R.id.btn_three);
        btn_three.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_one:
                Intent intent_one = new Intent(this, SocialPostContentActivity.class);
                // The "text_event_pic" extra selects the content screen's mode: "text" here, "pic"
                // after a photo pick.
                intent_one.putExtra("text_event_pic", "text");
                startActivity(intent_one);
                break;
            case R.id.btn_two:
                intent = new PhotoPickerIntent(ZKLTestActivity.this);
                intent.setSelectModel(SelectModel.MULTI);
                intent.setShowCarema(true); // 是否显示拍照
                intent.setMaxTotal(9); // 最多选择照片数量
                startActivityForResult(intent, REQUEST_CAMERA_CODE);
                break;
            case R.id.btn_three:
                Intent intent_three = new Intent(this,SocialPostEventActivity.class);
                startActivity(intent_three);
                break;
        }



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks fall through, so nothing is started.
        if(resultCode== Activity.RESULT_OK){
            switch (requestCode){
                case REQUEST_CAMERA_CODE:
                    // The picker returns the chosen file paths under the "select_result" key.
                    imagePaths = data.getStringArrayListExtra("select_result");
                    Log.d("AAA","=============== "+imagePaths.get(0));

                    Intent intent_two = new Intent(this, SocialPostContentActivity.class);
                    intent_two.putExtra("text_event_pic", "pic");
                    // The whole list is forwarded, so the content screen gets every picked image,
                    // up to the nine allowed.
                    intent_two.putStringArrayListExtra("imagePaths", imagePaths);
                    startActivity(intent_two);
                    break;
            }
        }
    }

    private void refreshAdapter(ArrayList<String> paths){
    }

}
