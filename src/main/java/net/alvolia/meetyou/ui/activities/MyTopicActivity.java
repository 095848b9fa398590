/*
 * Menu with two entries that both open MySocialContentActivity: the real-name entry passes
 * TiSocialType.MYSOCIAL with title "我的朋友圈", and the anonymous entry passes MYANONYMOUSSOCIAL with
 * title "我的会问". Both send the type and title as the "socialType" and "title" extras.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.models.TiSocialType;

public class MyTopicActivity extends SwipeBackActivity implements View.OnClickListener {

    private TextView autonymText, anonymousText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_topic);
        initFindView();
        initListener();
        loadData();
    }

    /*
     * find所有view
     */
    private void initFindView() {
        autonymText = (TextView) findViewById(R.id.tv_autonym);
        anonymousText = (TextView) findViewById(R.id.tv_anonymous);
    }

    /*
     * 监听事件
     */
    private void initListener() {
        autonymText.setOnClickListener(this);
        anonymousText.setOnClickListener(this);
    }

    /*
     * 加载数据
     */
    private void loadData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_autonym:
                Intent i = new Intent(v.getContext(), MySocialContentActivity.class);
                // These extra keys must match the ones MySocialContentActivity reads; a missing
                // type there falls back to TiSocialType.SOCIAL.
                i.putExtra("socialType", TiSocialType.MYSOCIAL);
                i.putExtra("title", "我的朋友圈");
                v.getContext().startActivity(i);
                break;
            case R.id.tv_anonymous:
                Intent i1 = new Intent(v.getContext(), MySocialContentActivity.class);
                i1.putExtra("socialType", TiSocialType.MYANONYMOUSSOCIAL);
                i1.putExtra("title", "我的会问");
                v.getContext().startActivity(i1);
                break;
            default:
                break;
        }
    }
}
